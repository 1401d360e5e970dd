/*
 * Three composable screens each own the full state of one form (contact, complaints, appointment)
 * in remembered Compose state and place a form composable inside a titled, scrolling page. Each
 * field goes down as its current value plus a setter lambda, so the form composables hold no state
 * and every edit recomposes the screen that owns it. Each screen also passes its api, a coroutine
 * scope bound to its composition, and loading and result values that the form can set.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import java.time.LocalDate

@Composable
fun ContactScreen(api: MusanoviApi, onBack: () -> Unit) {
    // Read from the composition; only ContactForm receives a context, the other two forms do not.
    val context = LocalContext.current
    var noms by remember { mutableStateOf("") }
    var mail by remember { mutableStateOf("") }
    var objet by remember { mutableStateOf("") }
    var msg by remember { mutableStateOf("") }
    var captcha by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    // Starts null, and only the form changes it through the setter passed below.
    var result by remember { mutableStateOf<ApiMessage?>(null) }
    // The scope is cancelled when this screen leaves the composition, so any request the form
    // launches in it stops with the screen.
    val scope = rememberCoroutineScope()

    PageScaffold("Contact", onBack) {
        ScrollPage(it) {
            ContactForm(
                scope,
                api,
                context,
                noms, { noms = it },
                mail, { mail = it },
                objet, { objet = it },
                msg, { msg = it },
                captcha, { captcha = it },
                result, { result = it },
                loading, { loading = it },
            )
        }
    }
}

@Composable
fun ComplaintsScreen(api: MusanoviApi, onBack: () -> Unit) {
    var titre by remember { mutableStateOf("") }
    var nom by remember { mutableStateOf("") }
    var numero by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    // Prefilled with today's date as ISO text (yyyy-MM-dd); because it is remembered, it is
    // computed once and does not change while the screen stays open.
    var date by remember { mutableStateOf(LocalDate.now().toString()) }
    var explication by remember { mutableStateOf("") }
    var captcha by remember { mutableStateOf("") }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ApiMessage?>(null) }
    val scope = rememberCoroutineScope()
    PageScaffold("Plaintes & Suggestions", onBack) {
        ScrollPage(it) {
            ComplaintsForm(
                scope,
                api,
                titre, { titre = it },
                nom, { nom = it },
                numero, { numero = it },
                email, { email = it },
                date, { date = it },
                explication, { explication = it },
                captcha, { captcha = it },
                result, { result = it },
                loading, { loading = it },
            )
        }
    }
}

@Composable
fun AppointmentScreen(api: MusanoviApi, onBack: () -> Unit) {
    // Each pair maps a key to its French label, and the first entry, with an empty key, is the
    // placeholder prompt. The list is rebuilt on every recomposition, but the selected Pair is
    // compared by value, so it still matches an entry.
    val departments = listOf(
        "" to "Sélectionnez un motif ou service administratif",
        "adhesions" to "Nouvelle Adhésion & Informations Tarifs",
        "cotisations" to "Suivi des Cotisations & Paiements",
        "prise-en-charge" to "Accords de Prise en Charge Hospitalière",
        "remboursements" to "Dossiers de Remboursements de Soins",
        "partenariats" to "Gestion des Prestataires & Réseau Médical",
        "direction" to "Direction Générale / Autre Demande",
    )
    val profiles = listOf(
        "" to "Vous êtes ?",
        "particulier" to "Un Particulier (Famille / Individuel)",
        "entreprise" to "Une Entreprise / Un Groupe",
        "prestataire" to "Un Prestataire de soins (Hôpital, Pharmacie, Centre)",
    )
    var name by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var memberId by remember { mutableStateOf("") }
    // The selection holds the whole Pair, starting on the placeholder whose key is "".
    var department by remember { mutableStateOf(departments.first()) }
    // Unlike the complaints screen, this date starts empty.
    var date by remember { mutableStateOf("") }
    var profile by remember { mutableStateOf(profiles.first()) }
    var message by remember { mutableStateOf("") }
    // These flags say whether each dropdown is expanded; the screen owns them so the form can open
    // and close the menus.
    var deptOpen by remember { mutableStateOf(false) }
    var profileOpen by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var result by remember { mutableStateOf<ApiMessage?>(null) }
    val scope = rememberCoroutineScope()
    PageScaffold("Rendez-vous", onBack) {
        ScrollPage(it) {
            AppointmentForm(
                scope,
                api,
                name, { name = it },
                email, { email = it },
                phone, { phone = it },
                memberId, { memberId = it },
                deptOpen, { deptOpen = it },
                department, { department = it },
                departments,
                date, { date = it },
                profileOpen, { profileOpen = it },
                profile, { profile = it },
                profiles,
                message, { message = it },
                result, { result = it },
                loading, { loading = it },
            )
        }
    }
}
