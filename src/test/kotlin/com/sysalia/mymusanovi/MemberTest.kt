/*
 * The member space from MainActivity against the site stand-in: login, pages from the menu, the
 * dialogs' forms reaching the site, logout and an expired session.
 */
package com.sysalia.mymusanovi

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import org.junit.Assert.assertEquals
import org.junit.Test

class MemberTest : AppTest() {
    private fun member(name: String) = stub.data.getJSONArray("members").let { a -> (0 until a.length()).map(a::getJSONObject).first { it.getString("nom") == name } }

    /**
     * Fills and submits the member login form from the home screen without waiting for or checking
     * the outcome, so callers follow with see.
     */
    private fun login(name: String, password: String) {
        tap("Espace adhérent")
        type("Nom de l'adhérent", name)
        type("Mot de passe", password)
        tap("Connexion")
    }

    /** Replaces the text of the open dialog's field labelled label. */
    private fun fill(label: String, value: String) {
        // The label must be on screen first. The lookup then keeps only editable nodes inside a
        // dialog, so a same-labelled field on the page behind is never replaced, and onFirst takes
        // the first of several matches.
        see(label)
        app.onAllNodes(hasSetTextAction() and hasText(label) and hasAnyAncestor(isDialog())).onFirst().performTextReplacement(value)
    }

    /** Opens the select showing prompt and picks option in its menu. */
    private fun choose(prompt: String, option: String) {
        // Tapping the prompt opens the menu. The option is searched only inside popups, so the
        // same text elsewhere on screen is not clicked, and waitForIdle lets the choice settle
        // before the next step.
        tap(prompt)
        app.onAllNodes(hasText(option) and hasAnyAncestor(isPopup())).onFirst().performClick()
        app.waitForIdle()
    }

    /**
     * A wrong password comes first, so the error message and the retry button are tested before a
     * successful login.
     */
    @Test fun memberSignsInAddsADependantAndSignsOut() {
        login("Masika", "secret")
        see("Nom ou mot de passe incorrect.")
        retype("Mot de passe", "0990001122")
        tap("Réessayer")
        see("Esther Kavira Masika")
        tap("Menu", part = true)
        tap("Mes informations")
        press("Ajouter un dépendant")
        fill("Prénom", "Amani")
        fill("Nom", "Masika")
        fill("Date de naissance", "2020-09-01")
        choose("Sélectionnez le sexe", "Féminin")
        choose("Choisir le lien", "Fille")
        // Once the dialog is confirmed, the dependant's full name must appear in the member's
        // page.
        tap("Ajouter")
        see("Amani Masika")
        tap("Déconnexion")
        see("Bienvenue dans My Musanovi")
    }

    @Test fun careVoucherRequestAndPasswordChangeReachTheSite() {
        login("Bahati", "0810004455")
        tap("Menu", part = true)
        tap("Bons de soin")
        press("Nouvelle demande de bon de soin")
        // Clicks the first selectable node of the dialog, which this screen's order makes the
        // holder choice.
        app.onAllNodes(isSelectable() and hasAnyAncestor(isDialog())).onFirst().performClick() // Titulaire
        choose("Choisir une FOSA", "CS Virunga")
        fill("Motif", "Fièvre")
        tap("Envoyer la demande")
        see("Votre demande de bon de soin a été envoyée.")
        val bons = member("Bahati").getJSONArray("bons")
        // The newest voucher, the last in the array, must hold the chosen FOSA and the
        // beneficiary. Joining them with a space lets one assertion cover both.
        assertEquals("CS Virunga Claude Furaha Bahati", bons.getJSONObject(bons.length() - 1).let { "${it["fosa"]} ${it["beneficiaire"]}" })
        tap("Menu", part = true)
        tap("Profil")
        press("Changer le mot de passe")
        fill("Mot de passe actuel", "0810004455")
        fill("Nouveau mot de passe", "furaha2025")
        fill("Confirmer le mot de passe", "furaha2025")
        tap("Modifier")
        see("Mot de passe modifié avec succès.")
        assertEquals("furaha2025", member("Bahati").getString("password"))
    }

    @Test fun expiredSessionReturnsToTheLogin() {
        login("Masika", "0990001122")
        see("Esther Kavira Masika")
        stub.sessions.clear()
        tap("Menu", part = true)
        tap("Profil")
        see("La session a expiré. Reconnectez-vous.")
        see("Se connecter à votre espace")
    }
}
