package com.sysalia.mymusanovi

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class InscriptionTest : AppTest() {
    /** Opens the online form and detects the city from a device position at lat, lon. */
    private fun locate(lat: Double, lon: Double) {
        tap("S'inscrire"); tap("Commencer en ligne")
        // The grant and the fix are set before the detection tap, so both are in place when the
        // app asks for a position.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val fix = Location(LocationManager.GPS_PROVIDER).apply { latitude = lat; longitude = lon; time = System.currentTimeMillis() }
        shadowOf(app.activity.getSystemService(LocationManager::class.java)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix)
        tap("Détecter ma ville")
    }

    private fun next() = app.onAllNodes(hasText("Suivant")).onFirst()

    /** Answers the document picker the button opens with a file named name. */
    private fun pick(button: String, name: String) {
        tap(button)
        // The temp file only supplies a temp directory: resolveSibling names a file exactly as
        // wanted there. Its content is its own name, so the sent bytes can be checked against it
        // later.
        val file = File.createTempFile("doc", ".png").resolveSibling(name).apply { writeText(name); deleteOnExit() }
        // Takes the intent the tap started for a result and answers it with RESULT_OK and the
        // file's Uri, as a document picker would.
        shadowOf(app.activity).run { receiveResult(nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file))) }
        see(name)
    }

    @Test fun gomaInscriptionIsSentWithItsFiles() {
        // This position is expected to resolve to Goma, which both the on-screen message and the
        // stub's recorded city confirm.
        locate(-1.68, 29.22)
        see("Ville détectée : Goma. Votre ville est éligible.")
        assertEquals("Goma", stub.locations.last()["city"])
        see("À compléter : Quartier, Avenue")
        // Suivant stays disabled while the two fields listed as missing are empty, and enables
        // once both are typed.
        next().assertIsNotEnabled()
        type("Quartier / groupement", "Katindo"); type("Avenue et numéro", "Av. du Lac 12")
        next().assertIsEnabled(); tap("Suivant")
        tap("Secteur informel"); tap("Suivant")
        type("Nom", "Kasongo"); type("Prénom", "Amani"); type("Date de naissance", "1990-04-02"); type("Téléphone", "+243990000001"); tap("Suivant")
        tap("Commerce"); tap("Soins Privilégié (6 $ / mois)"); tap("Suivant")
        tap("Ajouter un dépendant"); type("Nom", "Kasongo"); type("Prénom", "Neema"); tap("Suivant")
        pick("Choisir : Pièce d'identité", "piece.png"); pick("Choisir : Photo d'identité", "photo.png"); tap("Suivant")
        tap("Mobile Money"); type("Opérateur", "M-Pesa"); type("Numéro de paiement", "0990000001"); tap("Suivant")
        // The only toggleable node on the last step is ticked before sending; it arrives as
        // honneur "true".
        app.onNode(isToggleable()).performClick(); tap("Envoyer")
        see("Inscription enregistrée", part = true)
        val (fields, files) = stub.inscriptions.last()
        // Samples one value from each step, including the dependant's nested key
        // dependants[0][prenom].
        assertEquals(
            listOf("Goma", "Nord-Kivu", "Katindo", "informel", "Amani", "Soins Privilégié", "M-Pesa", "Neema", "true"),
            listOf("city", "province", "quartier", "sector", "prenom", "paquetInformel", "operateur", "dependants[0][prenom]", "honneur").map { fields[it] },
        )
        // The files arrive keyed in the order they were picked, and the photo's bytes equal its
        // name as written by pick.
        assertEquals(listOf("piece", "photo"), files.keys.toList())
        assertEquals("photo.png", String(files.getValue("photo").second))
    }

    @Test fun aCityOutsideTheServedOnesIsRefused() {
        // This position is expected to give Lubumbashi, a city that is refused: the address fields
        // never appear and Suivant stays disabled.
        locate(-11.66, 27.48)
        see("Désolé, nos paquets ne sont pas encore ouverts pour la ville de Lubumbashi", part = true)
        assertTrue(gone("Quartier / groupement"))
        next().assertIsNotEnabled()
    }

    @Test fun agentRequestReachesTheSite() {
        tap("S'inscrire"); tap("Demander un agent")
        type("Nom complet", "Amani Kasongo"); type("Téléphone", "+243990000002"); type("Ville", "Beni"); tap("Plus tard")
        tap("Envoyer la demande")
        see("Un agent vous contactera très bientôt.")
        // The whole map is compared, so any extra or renamed field in the agent request fails the
        // test.
        assertEquals(mapOf("nom" to "Amani Kasongo", "telephone" to "+243990000002", "ville" to "Beni", "moment" to "Plus tard"), stub.agents.last())
    }
}
