/*
 * The public pages as a user reaches them from the launcher: home and its actions, the offers, the
 * news against the site stand-in, and the Plus menu's pages.
 */
package com.sysalia.mymusanovi

import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class PublicPagesTest : AppTest() {
    /**
     * Inscription and the member space each open their screen, and back returns home. Each contact
     * channel reopens the assistance dialog, since choosing one closes it, and must start an
     * intent whose data is that channel's URI.
     */
    @Test fun homeOpensInscriptionMemberSpaceAndAssistance() {
        tap("S'inscrire")
        see("Comment souhaitez-vous procéder ?")
        back()
        tap("Espace adhérent")
        see("Se connecter à votre espace")
        back()
        listOf("Appeler" to "tel:+243000000000", "WhatsApp" to "https://wa.me/+243000000000", "E-mail" to "mailto:info@company.example").forEach { (choice, uri) ->
            tap("Assistance")
            tap(choice)
            // The choice is the assertion message, so a failure names the channel.
            assertEquals(choice, uri, started().dataString)
            assertTrue(gone("Comment souhaitez-vous nous joindre ?"))
        }
    }

    /**
     * Choosing Beni replaces the individual offer's price, while the family price stays shown.
     */
    @Test fun offersSwitchRegion() {
        tap("Offres")
        see("10 $ / mois")
        tap("Beni")
        see("7 $ / mois")
        assertTrue(gone("10 $ / mois"))
        see("20 $ / mois") // the family offer stays under every region
    }

    @Test fun newsListOpensArticleFromTheSite() {
        tap("Actus")
        see("Campagne de vaccination à Goma")
        assertTrue(gone("Journée portes ouvertes à Kinshasa")) // page 2
        press("Lire la suite")
        see("Du 12 au 20 mai, nos agents ont accompagné les familles vers les centres de vaccination partenaires.")
        see("Publié le 12/05/2025")
        press("Partager cet article")
        assertEquals(Intent.ACTION_CHOOSER, started().action)
    }

    @Test fun aboutShowsHistoryStatsAndPartners() {
        plus("Historique")
        see("Une mutuelle de santé au service des familles congolaises.")
        listOf("40+", "Solidarité", "Hôpital général partenaire").forEach { see(it) }
    }

    @Test fun servicesListCareWithFeatures() {
        plus("Services")
        see("Hospitalisation")
        see("• Accouchement")
    }

    /**
     * A document not yet available shows "Bientôt disponible"; pressing download opens the
     * available form in an ACTION_VIEW intent.
     */
    @Test fun downloadsOpenAvailableDocumentsOnly() {
        plus("Télécharger")
        see("Bientôt disponible")
        assertTrue(gone("Carte de soins pour Membres"))
        press("Télécharger")
        started().let { assertEquals(Intent.ACTION_VIEW, it.action); assertEquals("https://sysalia.com/docs/formulaire_unique.pdf", it.dataString) }
    }

    @Test fun mapLoadsTheOfficeEmbed() {
        plus("Cartographie")
        // The new destination composes once the nav back stack's flow has been collected.
        app.waitUntil(15_000) { webView() != null }
        val url = shadowOf(webView()).lastLoadedUrl
        // The loaded URL is the assertion message, so a failure shows what was loaded.
        assertTrue(url, url.startsWith("https://www.google.com/maps/embed"))
    }

    /**
     * Opening one shot hides the album title; going back shows the album and its other shots
     * again.
     */
    @Test fun galleryGridOpensOneShotAndBack() {
        plus("Galerie")
        tap("Remise des cartes de membre")
        see("Retour à l'album")
        assertTrue(gone("Album des activités"))
        tap("Retour à l'album")
        see("Album des activités")
        see("L'équipe de la mutuelle")
    }
}
