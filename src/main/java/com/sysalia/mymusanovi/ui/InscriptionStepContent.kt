/*
 * Shows one step of a multi-step registration form inside a column, picked by `draft.step`. Steps
 * 1 and 2 (location and sector) are drawn inline here, steps 3 to 7 go to dedicated step
 * composables, step 8 is the declaration, and any other value goes to `AgentStep`. The pickers,
 * permission launcher, api, scope and the two `MutableState` holders are only passed down.
 * `loading` and `result` are shared between the agent step, the declaration banner and the step
 * buttons. InscriptionScreen, which owns all of these, and the step composables live here too.
 */
package com.sysalia.mymusanovi.ui

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.MyLocation
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.data.Site
import com.sysalia.mymusanovi.ui.theme.Line
import com.sysalia.mymusanovi.ui.theme.Muted
import com.sysalia.mymusanovi.ui.theme.Teal
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Draws into the caller's `ColumnScope`: a class on a composable function type gets no bridge
 * the Compose runtime can call, so it is invoked from a content block. It keeps no state of its
 * own: every change goes into `draft` or the two `MutableState` holders.
 */
private class InscriptionStepContent(
    private val draft: InscriptionDraft,
    private val piecePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val attestPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val bordereauPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val api: MusanoviApi,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val coroutineScope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val result: MutableState<ApiMessage?>
) {
    @Composable
    operator fun invoke(columnScope: ColumnScope) {
        // Negative values and values above 8 fall to the `else` branch, which renders `AgentStep`
        // without the missing-fields list or the step buttons.
        when (draft.step) {
            0 -> {
                Text("Comment souhaitez-vous procéder ?", style = MaterialTheme.typography.titleLarge)
                SoftCard { OnlineFormOption(draft) }
                SoftCard { PaperFormOption(context) }
                SoftCard { AgentHelpOption(draft) }
            }

            1 -> {
                Text("I. Localisation", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Cliquez sur le bouton ci-dessous pour détecter votre ville automatiquement via votre position GPS.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Location detection runs from this row, which receives the permission launcher,
                // api, scope and loading flag.
                IconActionRow { DetectCityAction(context, permission, api, draft, coroutineScope, loading) }
                // The banner counts as positive only when `eligible` is exactly true, so both a
                // null and a false value show it as not ok.
                if (draft.geoMessage.isNotBlank()) StatusBanner(draft.geoMessage, draft.eligible == true)
                // `eligible` is a nullable Boolean, and comparing with false keeps a null value
                // from showing the refusal. For example, before detection `eligible` is null, so
                // neither this text nor the address fields below appear.
                if (draft.eligible == false) Text(
                    "Désolé, nos paquets ne sont pas encore ouverts pour la ville de ${draft.city}. Seules les villes de Kinshasa, Goma et Beni sont actuellement éligibles aux souscriptions.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (draft.eligible == true) {
                    Text(
                        "${draft.city} · ${draft.commune} · ${draft.province}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Field(draft.quartier, { draft.quartier = it }, "Quartier / groupement")
                    Field(draft.avenue, { draft.avenue = it }, "Avenue et numéro")
                }
            }

            2 -> {
                Text("II. Identification du type d'adhérent", style = MaterialTheme.typography.titleLarge)
                // The sector is stored as a plain string. "Individuel" writes "famille", so any
                // code that reads `draft.sector` must match these exact literals.
                SectorChoice(
                    "Secteur formel",
                    "Entreprise, ONG, Fonction publique",
                    draft.sector == "formel"
                ) { draft.sector = "formel" }
                SectorChoice(
                    "Secteur informel",
                    "Commerçant, artisan, agriculteur…",
                    draft.sector == "informel"
                ) { draft.sector = "informel" }
                SectorChoice(
                    "Individuel",
                    "Inscription à titre personnel ou familial",
                    draft.sector == "famille"
                ) { draft.sector = "famille" }
            }

            3 -> IdentityStep(draft)
            4 -> SpecificStep(draft)
            5 -> DependantsStep(draft)
            6 -> DocumentsStep(draft, piecePicker, photoPicker, attestPicker)
            7 -> PaymentStep(draft, bordereauPicker)
            8 -> {
                Text("Déclaration", style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = draft.honneur, onCheckedChange = { draft.honneur = it })
                    Text("Je certifie l'exactitude des informations fournies.", style = MaterialTheme.typography.bodyMedium)
                }
                // A null `result` hides the banner. A non-null one shows its message, coloured by
                // `ok`.
                result.value?.let { StatusBanner(it.message, it.ok) }
            }

            else -> AgentStep(draft, api, loading.value, result.value, { loading.value = it }, { result.value = it })
        }
        // Step 0 is excluded because its cards drive the choice on their own, and steps outside
        // 0..8 render `AgentStep` with its own loading and result callbacks.
        if (draft.step in 1..8) {
            // Computed once per composition, so the list shown to the user and the one given to
            // the buttons always match.
            val missing = missingFields(draft)
            MissingFields(missing)
            StepButtonRow { StepButtonContent(draft, missing, coroutineScope, context, api, loading, result) }
        }
    }

}

/**
 * The inscription page: one draft, the four document pickers, the location permission request,
 * and the loading and result states every step shares. Its only way out is home.
 */
@Composable
fun InscriptionScreen(api: MusanoviApi, home: () -> Unit) {
    val context = LocalContext.current
    val draft = remember { InscriptionDraft() }
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val result = remember { mutableStateOf<ApiMessage?>(null) }
    // A cancelled pick gives null, which keeps the document chosen before.
    val piecePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> draft.piece = uri } }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> draft.photo = uri } }
    val attestPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> draft.attestation = uri } }
    val bordereauPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { it?.let { uri -> draft.bordereau = uri } }
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { grants ->
        // Either precision is enough to find the city.
        if (grants.values.any { it }) scope.launch { locateCity(context, api, draft, loading) }
        else draft.geoMessage = "Permission de localisation refusée : impossible de détecter votre ville."
    }
    PageScaffold("Inscription en ligne", home) {
        ScrollPage(it) { InscriptionStepContent(draft, piecePicker, photoPicker, attestPicker, bordereauPicker, api, context, permission, scope, loading, result)(this) }
    }
}

private val locationPermissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

/**
 * Reads the freshest position the device's providers hold, names its city through api.geocode,
 * decides eligibility from the cities Site serves and sends the position with api.saveLocation.
 * A missing position or a failed look-up leaves its reason in geoMessage.
 */
@SuppressLint("MissingPermission")
private suspend fun locateCity(context: Context, api: MusanoviApi, draft: InscriptionDraft, loading: MutableState<Boolean>) {
    loading.value = true
    runCatching {
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        val fix = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxByOrNull { it.time } ?: error("no fix")
        // Nominatim's address: city or town, county or suburb, state.
        val address = api.geocode(fix.latitude, fix.longitude).getJSONObject("address")
        draft.city = address.optString("city").ifBlank { address.optString("town") }
        draft.commune = address.optString("county").ifBlank { address.optString("suburb") }
        draft.province = address.optString("state")
        draft.lat = fix.latitude.toString(); draft.lng = fix.longitude.toString()
        // The same substring rule as Site.paquetsInformel, so "Ville de Goma" counts as Goma.
        draft.eligible = Site.villesAutorisees.any { it in draft.city.lowercase() }
        draft.geoMessage = if (draft.eligible == true) "Ville détectée : ${draft.city}. Votre ville est éligible." else "Ville détectée : ${draft.city.ifBlank { "inconnue" }}."
        api.saveLocation(JSONObject().put("lat", fix.latitude).put("lng", fix.longitude).put("city", draft.city).put("commune", draft.commune).put("province", draft.province))
    }.onFailure { draft.geoMessage = "Impossible de détecter votre position. Activez la localisation et réessayez." }
    loading.value = false
}

@Composable
private fun OnlineFormOption(draft: InscriptionDraft) {
    Text("Remplir le formulaire en ligne", style = MaterialTheme.typography.titleMedium)
    Text("Localisation, identité, documents et paiement, étape par étape.", style = MaterialTheme.typography.bodyMedium)
    PrimaryButton("Commencer en ligne") { draft.step = 1 }
}

@Composable
private fun PaperFormOption(context: Context) {
    Text("Formulaire papier", style = MaterialTheme.typography.titleMedium)
    Text("Téléchargez le formulaire unique, remplissez-le et déposez-le dans nos bureaux.", style = MaterialTheme.typography.bodyMedium)
    PrimaryButton("Télécharger le formulaire") { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Site.PDF_FORM))) }
}

@Composable
private fun AgentHelpOption(draft: InscriptionDraft) {
    Text("Se faire aider par un agent", style = MaterialTheme.typography.titleMedium)
    Text("Un agent vous contacte pour remplir l'inscription avec vous.", style = MaterialTheme.typography.bodyMedium)
    // Any step outside 0..8 shows AgentStep.
    PrimaryButton("Demander un agent") { draft.step = 9 }
}

@Composable
private fun DetectCityAction(
    context: Context,
    permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    api: MusanoviApi,
    draft: InscriptionDraft,
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
) {
    IconAction(Icons.Outlined.MyLocation, if (loading.value) "Détection…" else "Détecter ma ville", size = 56.dp) {
        // A permission already held starts the look-up at once; otherwise the permission answer does.
        if (locationPermissions.any { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }) scope.launch { locateCity(context, api, draft, loading) }
        else permission.launch(locationPermissions)
    }
}

@Composable
private fun SectorChoice(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(Color.White)
            .border(if (selected) 2.dp else 1.dp, if (selected) Teal else Line, RoundedCornerShape(18.dp))
            .clickable(onClick = onClick).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected, onClick)
        Column {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Muted)
        }
    }
}

/** One radio row per option; each pair is (value kept in the draft, text shown). */
@Composable
private fun RadioChoice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.titleSmall)
    options.forEach { (value, text) ->
        Row(Modifier.fillMaxWidth().clickable { onSelect(value) }, verticalAlignment = Alignment.CenterVertically) {
            RadioButton(selected == value, { onSelect(value) })
            Text(text, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun IdentityStep(draft: InscriptionDraft) {
    Text("III. Identité de l'adhérent", style = MaterialTheme.typography.titleLarge)
    Field(draft.nom, { draft.nom = it }, "Nom")
    Field(draft.postnom, { draft.postnom = it }, "Postnom")
    Field(draft.prenom, { draft.prenom = it }, "Prénom")
    RadioChoice("Genre", listOf("M" to "Masculin", "F" to "Féminin"), draft.genre) { draft.genre = it }
    Field(draft.naissance, { draft.naissance = it }, "Date de naissance", "AAAA-MM-JJ")
    Field(draft.nationalite, { draft.nationalite = it }, "Nationalité")
    RadioChoice(
        "État civil",
        listOf("Célibataire", "Marié(e)", "Divorcé(e)", "Veuf(ve)").map { it to it },
        draft.etatCivil,
    ) { draft.etatCivil = it }
    Field(draft.telephone, { draft.telephone = it }, "Téléphone", keyboardType = KeyboardType.Phone)
    Field(draft.whatsapp, { draft.whatsapp = it }, "WhatsApp", keyboardType = KeyboardType.Phone)
    Field(draft.email, { draft.email = it }, "Adresse email", keyboardType = KeyboardType.Email)
    Field(draft.profession, { draft.profession = it }, "Profession")
}

@Composable
private fun SpecificStep(draft: InscriptionDraft) {
    // The sector literals are the ones step 2 writes.
    when (draft.sector) {
        "formel" -> {
            Text("IV. Employeur", style = MaterialTheme.typography.titleLarge)
            Field(draft.nomOrganisation, { draft.nomOrganisation = it }, "Nom de l'organisation")
            Field(draft.rccm, { draft.rccm = it }, "RCCM / identification")
            Field(draft.fonction, { draft.fonction = it }, "Fonction")
            Field(draft.adresseEmployeur, { draft.adresseEmployeur = it }, "Adresse de l'employeur")
            Field(draft.nbEmployes, { draft.nbEmployes = it }, "Nombre d'employés", keyboardType = KeyboardType.Number)
            Field(draft.nbDependantsFormel, { draft.nbDependantsFormel = it }, "Nombre de dépendants", keyboardType = KeyboardType.Number)
            Field(draft.paquetFormel, { draft.paquetFormel = it }, "Paquet souhaité")
        }
        "informel" -> {
            Text("IV. Activité", style = MaterialTheme.typography.titleLarge)
            RadioChoice(
                "Type d'activité",
                listOf("Commerce", "Artisanat", "Agriculture", "Autre").map { it to it },
                draft.typeActivite,
            ) { draft.typeActivite = it }
            if (draft.typeActivite == "Autre") Field(draft.activiteAutre, { draft.activiteAutre = it }, "Précisez l'activité")
            Field(draft.lieuActivite, { draft.lieuActivite = it }, "Lieu d'activité")
            Field(draft.corporation, { draft.corporation = it }, "Corporation / association")
            RadioChoice("Paquets proposés à ${draft.city}", Site.paquetsInformel(draft.city), draft.paquetInformel) { draft.paquetInformel = it }
            Field(draft.dateAdhesion, { draft.dateAdhesion = it }, "Date d'adhésion souhaitée", "AAAA-MM-JJ")
        }
        else -> {
            Text("IV. Paquet familial", style = MaterialTheme.typography.titleLarge)
            Field(draft.paquetFamille, { draft.paquetFamille = it }, "Paquet familial souhaité")
        }
    }
}

@Composable
private fun DependantsStep(draft: InscriptionDraft) {
    Text("V. Dépendants", style = MaterialTheme.typography.titleLarge)
    Text("Ajoutez les personnes à votre charge, ou passez cette étape.", style = MaterialTheme.typography.bodyMedium)
    draft.dependants.value.forEachIndexed { index, dependant ->
        SoftCard {
            Text("Dépendant ${index + 1}", style = MaterialTheme.typography.titleSmall)
            Field(dependant.nom, { dependant.nom = it }, "Nom")
            Field(dependant.postnom, { dependant.postnom = it }, "Postnom")
            Field(dependant.prenom, { dependant.prenom = it }, "Prénom")
            Field(dependant.naissance, { dependant.naissance = it }, "Date de naissance", "AAAA-MM-JJ")
            Field(dependant.lien, { dependant.lien = it }, "Lien de parenté")
            TextButton({ draft.dependants.value -= dependant }) { Text("Retirer ce dépendant") }
        }
    }
    OutlinedButton({ draft.dependants.value += Dependant() }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("Ajouter un dépendant") }
}

@Composable
private fun DocumentsStep(
    draft: InscriptionDraft,
    piecePicker: ManagedActivityResultLauncher<String, Uri?>,
    photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    attestPicker: ManagedActivityResultLauncher<String, Uri?>,
) {
    Text("VI. Documents", style = MaterialTheme.typography.titleLarge)
    DocumentPick("Pièce d'identité", draft.piece, piecePicker)
    DocumentPick("Photo d'identité", draft.photo, photoPicker)
    DocumentPick("Attestation", draft.attestation, attestPicker)
}

/** A document's card: its label, the chosen file's name and the button that opens the picker. */
@Composable
private fun DocumentPick(label: String, uri: Uri?, picker: ManagedActivityResultLauncher<String, Uri?>) {
    SoftCard {
        Text(label, style = MaterialTheme.typography.titleSmall)
        Text(uri?.lastPathSegment ?: "Aucun fichier choisi", style = MaterialTheme.typography.bodySmall, color = Muted)
        OutlinedButton({ picker.launch("*/*") }, Modifier.fillMaxWidth(), shape = RoundedCornerShape(14.dp)) { Text("Choisir : $label") }
    }
}

@Composable
private fun PaymentStep(draft: InscriptionDraft, bordereauPicker: ManagedActivityResultLauncher<String, Uri?>) {
    Text("VII. Paiement", style = MaterialTheme.typography.titleLarge)
    RadioChoice("Mode de paiement", listOf("Mobile Money" to "Mobile Money", "Banque" to "Versement bancaire"), draft.paiement) { draft.paiement = it }
    if (draft.paiement == "Mobile Money") {
        Field(draft.operateur, { draft.operateur = it }, "Opérateur", "M-Pesa, Orange Money, Airtel Money")
        Field(draft.numeroPaiement, { draft.numeroPaiement = it }, "Numéro de paiement", keyboardType = KeyboardType.Phone)
    }
    if (draft.paiement == "Banque") {
        Field(draft.banque, { draft.banque = it }, "Banque")
        Field(draft.compte, { draft.compte = it }, "Numéro de compte")
        DocumentPick("Bordereau de versement", draft.bordereau, bordereauPicker)
    }
    if (draft.paiement.isNotBlank()) Field(draft.reference, { draft.reference = it }, "Référence de la transaction")
}

/** The required fields still empty on the current step, by their labels. */
private fun missingFields(draft: InscriptionDraft): List<String> {
    val required: List<Pair<String, Any?>> = when (draft.step) {
        1 -> listOf("Ville éligible" to draft.eligible?.takeIf { it }, "Quartier" to draft.quartier, "Avenue" to draft.avenue)
        2 -> listOf("Type d'adhérent" to draft.sector)
        3 -> listOf("Nom" to draft.nom, "Prénom" to draft.prenom, "Date de naissance" to draft.naissance, "Téléphone" to draft.telephone)
        4 -> when (draft.sector) {
            "formel" -> listOf("Organisation" to draft.nomOrganisation, "Fonction" to draft.fonction, "Paquet" to draft.paquetFormel)
            "informel" -> listOf("Type d'activité" to draft.typeActivite, "Paquet" to draft.paquetInformel)
            else -> listOf("Paquet familial" to draft.paquetFamille)
        }
        5 -> draft.dependants.value.flatMapIndexed { i, d -> listOf("Nom du dépendant ${i + 1}" to d.nom, "Prénom du dépendant ${i + 1}" to d.prenom) }
        6 -> listOf("Pièce d'identité" to draft.piece, "Photo d'identité" to draft.photo)
        7 -> listOf("Mode de paiement" to draft.paiement) + when (draft.paiement) {
            "Mobile Money" -> listOf("Opérateur" to draft.operateur, "Numéro de paiement" to draft.numeroPaiement)
            "Banque" -> listOf("Banque" to draft.banque, "Bordereau" to draft.bordereau)
            else -> emptyList()
        }
        8 -> listOf("Déclaration sur l'honneur" to draft.honneur.takeIf { it })
        else -> emptyList()
    }
    // A choice or a document is missing while null, a text while blank.
    return required.filter { (_, value) -> value == null || value.toString().isBlank() }.map { it.first }
}

@Composable
private fun MissingFields(missing: List<String>) {
    if (missing.isNotEmpty()) Text("À compléter : ${missing.joinToString()}", style = MaterialTheme.typography.bodySmall, color = Muted)
}

@Composable
private fun StepButtonRow(content: @Composable RowScope.() -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically, content = content)
}

/** Back, then next while steps remain or, on the declaration, the send of the whole draft. */
@Composable
private fun RowScope.StepButtonContent(
    draft: InscriptionDraft,
    missing: List<String>,
    scope: CoroutineScope,
    context: Context,
    api: MusanoviApi,
    loading: MutableState<Boolean>,
    result: MutableState<ApiMessage?>,
) {
    OutlinedButton({ draft.step -= 1 }, Modifier.weight(1f), shape = RoundedCornerShape(14.dp)) { Text("Précédent") }
    if (draft.step < 8) PrimaryButton("Suivant", Modifier.weight(1f), enabled = missing.isEmpty()) { draft.step += 1 }
    else PrimaryButton("Envoyer", Modifier.weight(1f), loading = loading.value, enabled = missing.isEmpty()) {
        // Every field goes under its draft name; dependants as dependants[i][field], as PHP reads arrays.
        val fields = with(draft) {
            listOf(
                "city" to city, "commune" to commune, "province" to province, "quartier" to quartier,
                "avenue" to avenue, "lat" to lat, "lng" to lng, "sector" to sector,
                "nom" to nom, "postnom" to postnom, "prenom" to prenom, "genre" to genre,
                "naissance" to naissance, "nationalite" to nationalite, "etatCivil" to etatCivil,
                "telephone" to telephone, "whatsapp" to whatsapp, "email" to email, "profession" to profession,
                "nomOrganisation" to nomOrganisation, "rccm" to rccm, "fonction" to fonction,
                "adresseEmployeur" to adresseEmployeur, "nbEmployes" to nbEmployes,
                "nbDependantsFormel" to nbDependantsFormel, "paquetFormel" to paquetFormel,
                "typeActivite" to typeActivite, "activiteAutre" to activiteAutre, "lieuActivite" to lieuActivite,
                "corporation" to corporation, "paquetInformel" to paquetInformel, "dateAdhesion" to dateAdhesion,
                "paquetFamille" to paquetFamille, "paiement" to paiement, "operateur" to operateur,
                "numeroPaiement" to numeroPaiement, "reference" to reference, "banque" to banque,
                "compte" to compte, "matricule" to matricule, "departement" to departement,
                "honneur" to honneur.toString(),
            ) + dependants.value.flatMapIndexed { i, d ->
                listOf("nom" to d.nom, "postnom" to d.postnom, "prenom" to d.prenom, "naissance" to d.naissance, "lien" to d.lien)
                    .map { (key, value) -> "dependants[$i][$key]" to value }
            }
        }
        val files = listOf("piece" to draft.piece, "photo" to draft.photo, "attestation" to draft.attestation, "bordereau" to draft.bordereau)
            .mapNotNull { (name, uri) -> uri?.let { Triple(name, it, context.contentResolver.getType(it) ?: "application/octet-stream") } }
        scope.launch {
            loading.value = true
            result.value = runCatching { api.submitInscription(context, fields, files) }
                .getOrElse { ApiMessage(false, it.message ?: "Impossible de joindre le serveur.") }
            loading.value = false
        }
    }
}

@Composable
private fun AgentStep(
    draft: InscriptionDraft,
    api: MusanoviApi,
    loading: Boolean,
    result: ApiMessage?,
    setLoading: (Boolean) -> Unit,
    setResult: (ApiMessage?) -> Unit,
) {
    val scope = rememberCoroutineScope()
    Text("Assistance d'un agent", style = MaterialTheme.typography.titleLarge)
    Text("Laissez vos coordonnées : un agent vous aide à remplir votre inscription.", style = MaterialTheme.typography.bodyMedium)
    Field(draft.agentNom, { draft.agentNom = it }, "Nom complet")
    Field(draft.agentTel, { draft.agentTel = it }, "Téléphone", keyboardType = KeyboardType.Phone)
    Field(draft.agentVille, { draft.agentVille = it }, "Ville")
    RadioChoice("Quand souhaitez-vous être contacté ?", listOf("Immediatement" to "Immédiatement", "Plus tard" to "Plus tard"), draft.agentMoment) { draft.agentMoment = it }
    result?.let { StatusBanner(it.message, it.ok) }
    PrimaryButton("Envoyer la demande", loading = loading) {
        val payload = JSONObject().put("nom", draft.agentNom).put("telephone", draft.agentTel).put("ville", draft.agentVille).put("moment", draft.agentMoment)
        scope.launch {
            setLoading(true)
            setResult(runCatching { api.saveAgent(payload) }.getOrElse { ApiMessage(false, it.message ?: "Impossible de joindre le serveur.") })
            setLoading(false)
        }
    }
}
