package com.sysalia.mymusanovi

import android.webkit.CookieManager
import androidx.lifecycle.LifecycleRegistry
import androidx.navigation.NavController
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ProSpaceTest : AppTest() {
    @Test fun proLoginOpensTheRoleDashboardWithItsSession() {
        // No screen links to "pro": the test opens the route on the app's NavController, which
        // the NavHost made an observer of the activity's lifecycle.
        see("Bienvenue dans My Musanovi")
        // observerMap is a private androidx field read through reflection; a different field name
        // or type makes this line throw.
        val observers = LifecycleRegistry::class.java.getDeclaredField("observerMap").apply { isAccessible = true }.get(app.activity.lifecycle) as Iterable<*>
        // For each observer, looks for a declared field of type NavController and reads it.
        // firstNotNullOf throws if no observer has one.
        val nav = observers.firstNotNullOf { (it as Map.Entry<*, *>).key!!.let { o -> o.javaClass.declaredFields.find { f -> f.type == NavController::class.java }?.apply { isAccessible = true }?.get(o) } }
        (nav as NavController).navigate("pro")
        type("Adresse email", "fosa@mutuelle.example"); type("Mot de passe", "faux"); tap("Connexion")
        see("Email ou mot de passe incorrect.")
        retype("Mot de passe", "fosa2025")
        tap("Réessayer")
        app.waitUntil(15_000) { webView() != null }
        val url = "https://sysalia.com/SysaliaDash/FOSA/accueil"
        assertEquals(url, shadowOf(webView()).lastLoadedUrl)
        val session = CookieManager.getInstance().getCookie(url).substringAfter("PHPSESSID=")
        assertEquals("fosa@mutuelle.example", stub.sessions[session]?.getString("email"))
    }
}
