/*
 * Holds every field of a multi-step inscription form as Compose snapshot state, so composables
 * reading a field recompose when it is written. step is an integer index starting at 0, and its
 * meaning lies with the screens that read it. Text inputs are kept as strings, numbers and
 * coordinates included, while documents and the payment slip are nullable Uris that stay null
 * until set.
 */
package com.sysalia.mymusanovi.ui

import android.net.Uri
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class InscriptionDraft {
    var step by mutableIntStateOf(0)

    // Géolocalisation
    var city by mutableStateOf(""); var commune by mutableStateOf("")
    var province by mutableStateOf(""); var quartier by mutableStateOf("")
    var avenue by mutableStateOf(""); var lat by mutableStateOf("")
    /**
     * eligible starts as null, so "not yet known" stays distinct from false until a value is
     * assigned.
     */
    var lng by mutableStateOf(""); var eligible by mutableStateOf<Boolean?>(null)
    var geoMessage by mutableStateOf(""); var sector by mutableStateOf("")

    // Adhérent
    var nom by mutableStateOf(""); var postnom by mutableStateOf("")
    /**
     * genre starts as "M" and etatCivil as "Célibataire", so these fields are never empty on a new
     * draft.
     */
    var prenom by mutableStateOf(""); var genre by mutableStateOf("M")
    var naissance by mutableStateOf(""); var nationalite by mutableStateOf("")
    var etatCivil by mutableStateOf("Célibataire"); var telephone by mutableStateOf("")
    var whatsapp by mutableStateOf(""); var email by mutableStateOf("")
    var profession by mutableStateOf("")

    // Employeur / activité
    var nomOrganisation by mutableStateOf(""); var rccm by mutableStateOf("")
    var fonction by mutableStateOf(""); var adresseEmployeur by mutableStateOf("")
    var nbEmployes by mutableStateOf(""); var nbDependantsFormel by mutableStateOf("")
    var paquetFormel by mutableStateOf(""); var typeActivite by mutableStateOf("")
    var activiteAutre by mutableStateOf(""); var lieuActivite by mutableStateOf("")
    var corporation by mutableStateOf(""); var paquetInformel by mutableStateOf("")
    var dateAdhesion by mutableStateOf(""); var paquetFamille by mutableStateOf("")

    // Dépendants
    var dependants = mutableStateOf<List<Dependant>>(emptyList())

    // Documents
    var piece by mutableStateOf<Uri?>(null); var photo by mutableStateOf<Uri?>(null)
    var attestation by mutableStateOf<Uri?>(null)

    // Paiement
    var paiement by mutableStateOf(""); var operateur by mutableStateOf("")
    var numeroPaiement by mutableStateOf(""); var reference by mutableStateOf("")
    var banque by mutableStateOf(""); var compte by mutableStateOf("")
    var bordereau by mutableStateOf<Uri?>(null)

    var matricule by mutableStateOf(""); var departement by mutableStateOf("")
    /**
     * honneur starts false and holds whatever the screens assign.
     */
    var honneur by mutableStateOf(false); var agentNom by mutableStateOf("")
    var agentTel by mutableStateOf(""); var agentVille by mutableStateOf("")
    /**
     * agentMoment starts as "Immediatement".
     */
    var agentMoment by mutableStateOf("Immediatement")
}
