/*
 * Three composable screens each own the full state of one form (contact, complaints, appointment)
 * in remembered Compose state and place a form composable inside a titled, scrolling page. Contact
 * fields go down as their current value plus a setter lambda, and the complaint and appointment
 * forms get the MutableState holders themselves, so the form composables hold no state and every
 * edit recomposes the screen that owns it. Each screen also passes its api, a coroutine
 * scope bound to its composition, and loading and result values that the form can set.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.data.Site
import com.sysalia.mymusanovi.ui.theme.Teal
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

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
    val titre = remember { mutableStateOf("") }
    val nom = remember { mutableStateOf("") }
    val numero = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    // Prefilled with today's date as ISO text (yyyy-MM-dd); because it is remembered, it is
    // computed once and does not change while the screen stays open.
    val date = remember { mutableStateOf(LocalDate.now().toString()) }
    val explication = remember { mutableStateOf("") }
    val captcha = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ApiMessage?>(null) }
    val scope = rememberCoroutineScope()
    PageScaffold("Plaintes & Suggestions", onBack) {
        ScrollPage(it) {
            // The form reads and writes the screen's states directly.
            with(ComplaintsColumnContent(scope, api, titre, nom, numero, email, date, explication, captcha, result, loading)) { Content() }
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
    val name = remember { mutableStateOf("") }
    val email = remember { mutableStateOf("") }
    val phone = remember { mutableStateOf("") }
    val memberId = remember { mutableStateOf("") }
    // The selection holds the whole Pair, starting on the placeholder whose key is "".
    val department = remember { mutableStateOf(departments.first()) }
    // Unlike the complaints screen, this date starts empty.
    val date = remember { mutableStateOf("") }
    val profile = remember { mutableStateOf(profiles.first()) }
    val message = remember { mutableStateOf("") }
    // These flags say whether each dropdown is expanded; the screen owns them so the form can open
    // and close the menus.
    val deptOpen = remember { mutableStateOf(false) }
    val profileOpen = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ApiMessage?>(null) }
    val scope = rememberCoroutineScope()
    PageScaffold("Rendez-vous", onBack) {
        ScrollPage(it) {
            AppointmentScreenContent(
                scope,
                api,
                name,
                email,
                phone,
                memberId,
                deptOpen,
                department,
                departments,
                date,
                profileOpen,
                profile,
                profiles,
                message,
                result,
                loading,
            )
        }
    }
}

/**
 * The contact form: the mutual's coordinates (tapping the number or the e-mail address starts a call
 * or an e-mail through context), the five fields, the site's answer and the send button. Every value
 * lives in ContactScreen; this only reads them and calls their setters.
 */
@Composable
private fun ContactForm(
    scope: CoroutineScope,
    api: MusanoviApi,
    context: Context,
    noms: String, setNoms: (String) -> Unit,
    mail: String, setMail: (String) -> Unit,
    objet: String, setObjet: (String) -> Unit,
    msg: String, setMsg: (String) -> Unit,
    captcha: String, setCaptcha: (String) -> Unit,
    result: ApiMessage?, setResult: (ApiMessage?) -> Unit,
    loading: Boolean, setLoading: (Boolean) -> Unit,
) {
    SoftCard {
        Text(Site.ADDRESS, style = MaterialTheme.typography.bodyMedium)
        Text(Site.PHONE_DISPLAY, Modifier.clickable { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Site.PHONE}"))) }, color = Teal)
        Text(Site.EMAIL, Modifier.clickable { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Site.EMAIL}"))) }, color = Teal)
    }
    Field(noms, setNoms, "Noms *", "Nom et Prénom")
    Field(mail, setMail, "Email *", "email@example.com")
    Field(objet, setObjet, "Objet *")
    Field(msg, setMsg, "Message *", minLines = 4)
    Text("Vérification anti-robot : Combien font 1 + 5 ?", style = MaterialTheme.typography.bodyMedium)
    Field(captcha, setCaptcha, "Votre réponse")
    result?.let { StatusBanner(it.message, it.ok) }
    PrimaryButton("Envoyer le message", loading = loading) {
        // Every field is required; the captcha answer itself is checked by the site.
        if (listOf(noms, mail, objet, msg, captcha).any { it.isBlank() }) {
            setResult(ApiMessage(false, "Veuillez remplir tous les champs obligatoires."))
            return@PrimaryButton
        }
        scope.launch {
            setLoading(true)
            setResult(runCatching { api.contact(noms, mail, objet, msg, captcha) }.getOrElse { ApiMessage(false, it.message ?: "Impossible de joindre le serveur.") })
            setLoading(false)
        }
    }
}
