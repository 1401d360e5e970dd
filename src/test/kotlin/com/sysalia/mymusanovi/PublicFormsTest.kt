/*
 * The three site forms of the Plus menu: each is first refused for an empty required field (nothing
 * reaches the site), then sent and kept by the site stand-in.
 */
package com.sysalia.mymusanovi

import org.junit.Assert.assertEquals
import org.junit.Test

class PublicFormsTest : AppTest() {
    /**
     * Every required field except the subject is filled, so the first send must be refused, and
     * the one added field then lets it through.
     */
    @Test fun contactRefusedThenSent() {
        val before = stub.contacts.size
        plus("Contact")
        listOf("Noms *" to "Aline M.", "Email *" to "aline@example.com", "Message *" to "Bonjour", "Votre réponse" to "6").forEach { (f, v) -> type(f, v) }
        press("Envoyer le message")
        see("Veuillez remplir tous les champs obligatoires.")
        type("Objet *", "Carte")
        press("Envoyer le message")
        see("Merci — Votre message a bien été envoyé.")
        // Exactly one contact must have been stored, and it must carry the subject added after the
        // refusal.
        assertEquals(before + 1, stub.contacts.size)
        assertEquals("Carte", stub.contacts.last()["objet"])
    }

    @Test fun complaintRefusedThenSent() {
        val before = stub.complaints.size
        plus("Plaintes & Suggestions")
        listOf("Nom du plaignant *" to "Aline M.", "Numéro (+243) *" to "991234567", "Email *" to "aline@example.com", "Explication détaillée *" to "Soins refusés.", "Votre réponse" to "6")
            .forEach { (f, v) -> type(f, v) }
        press("Enregistrer et envoyer les notifications")
        see("Veuillez remplir tous les champs obligatoires.")
        assertEquals(before, stub.complaints.size)
        type("Titre de la plainte *", "Prise en charge")
        press("Enregistrer et envoyer les notifications")
        see("Votre plainte a été enregistrée avec succès.")
        assertEquals("Prise en charge", stub.complaints.last()["titre_plainte"])
    }

    /**
     * The date is left empty first. The stored request holds the site's keys ("cotisations",
     * "particulier"), not the labels picked on screen.
     */
    @Test fun appointmentRefusedThenSentWithKeys() {
        val before = stub.appointments.size
        plus("Rendez-vous administratif")
        listOf("Nom complet du demandeur / affilié *" to "Aline M.", "Adresse email *" to "aline@example.com", "Numéro de téléphone *" to "991234567").forEach { (f, v) -> type(f, v) }
        pick("Service ou département souhaité *", "Suivi des Cotisations & Paiements")
        pick("Je suis *", "Un Particulier (Famille / Individuel)")
        press("Confirmer la demande de rendez-vous")
        see("Veuillez renseigner les champs obligatoires.")
        assertEquals(before, stub.appointments.size)
        type("Date *", "2025-07-01")
        press("Confirmer la demande de rendez-vous")
        see("Votre demande de rendez-vous administratif a bien été envoyée. Merci !")
        assertEquals(listOf("cotisations", "particulier", "2025-07-01"), stub.appointments.last().let { listOf(it["department"], it["profile"], it["date"]) })
    }

    /** Opens the dropdown labelled label and chooses option. */
    private fun pick(label: String, option: String) {
        tap(label)
        press(option)
    }
}
