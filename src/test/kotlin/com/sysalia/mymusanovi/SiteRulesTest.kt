/*
 * Tests two site rules without the app. Site chooses the informal packages from a city name, and
 * MusanoviApi maps the login JSON status to a message and a redirect, which differ for members and
 * pros. A throwaway local server answers each call with the body that call sets.
 */
package com.sysalia.mymusanovi

import com.sun.net.httpserver.HttpServer
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.data.Site
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class SiteRulesTest {
    @Test fun informalPackagesFollowTheCityName() {
        // The city is matched ignoring case and inside a longer name, so "Ville de GOMA" gives the
        // same list as "goma".
        val goma = Site.paquetsInformel("goma")
        assertEquals(goma, Site.paquetsInformel("Ville de GOMA"))
        assertEquals("Soins Privilégié (6 $ / mois)", goma[1].second)
        // Kinshasa is tried first, so a name holding two cities gets Kinshasa's four packages.
        assertEquals(listOf(4, 4, 3, 3), listOf("Kinshasa-Goma", "kinshasa", "goma", "Beni").map { Site.paquetsInformel(it).size })
        assertEquals("Soins de Base (3 $ / mois)", Site.paquetsInformel("BENI")[0].second)
        // A city with no packages gives an empty list.
        assertTrue(Site.paquetsInformel("Lubumbashi").isEmpty())
    }

    @Test fun loginStatusesForMembersAndPros() {
        // The handler's closure reads this variable, so each call sets the reply before the
        // request is made.
        var reply = ""
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            // The HTTP status is always 200; only the JSON "status" field carries the outcome.
            createContext("/") { ex -> val b = reply.toByteArray(); ex.sendResponseHeaders(200, b.size.toLong()); ex.responseBody.use { it.write(b) } }
            start()
        }
        // The api reads the setting once, when built; the site stand-in's value is put back at once.
        val before = System.getProperty("musanovi.server")
        System.setProperty("musanovi.server", "http://127.0.0.1:${server.address.port}")
        val api = MusanoviApi()
        if (before == null) System.clearProperty("musanovi.server") else System.setProperty("musanovi.server", before)
        fun login(body: String, member: Boolean): ApiMessage = runBlocking { reply = body; if (member) api.loginMember("a", "b") else api.loginPro("a", "b") }
        val home = "https://sysalia.com/SecteurInformel/AdherentSoft/accueil.php"
        // Member status 200 succeeds with the member home as redirect, and the string "208" leads
        // to the same home.
        assertEquals(ApiMessage(true, "Connexion réussie.", home), login("""{"status":200}""", true))
        assertEquals(home, login("""{"status":"208"}""", true).redirect)
        assertEquals(ApiMessage(false, "Compte inconnu"), login("""{"status":404,"message":"Compte inconnu"}""", true))
        // A status outside the accepted ones gives the unexpected-answer message.
        assertEquals(ApiMessage(false, "Réponse inattendue du serveur."), login("""{"status":201}""", true))
        // For pros the dashboard depends on the status: 208 leads to Antennes, 200 to Admin.
        assertEquals("https://sysalia.com/SysaliaDash/Antennes/accueil", login("""{"status":208}""", false).redirect)
        assertEquals("https://sysalia.com/SysaliaDash/Admin/accueil", login("""{"status":200}""", false).redirect)
        // Other pro statuses fail with the server's own message.
        assertEquals(ApiMessage(false, "Mot de passe incorrect"), login("""{"status":404,"message":"Mot de passe incorrect"}""", false))
        assertEquals(ApiMessage(false, "Statut 209"), login("""{"status":209,"message":"Statut 209"}""", false))
        // A body that is not JSON makes the login throw.
        assertTrue(runCatching { login("<html>Erreur</html>", false) }.isFailure)
        server.stop(0)
    }
}
