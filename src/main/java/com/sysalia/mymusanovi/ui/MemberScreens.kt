/*
 * The member space. JoinScreen shows the member login until it succeeds, and again whenever a
 * loaded page comes back with its notice (the session has expired); then EspaceMembreApp, which
 * holds the space's state and draws the page chosen in its menu: alerts, cards (one alone, or stat
 * cards together), tables, links and each card's forms through MemberFormBlock. Forms that the
 * site shows in a modal open here in a dialog, recognised by their fields. The field orders and
 * labels below name the password and payment forms' fields.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.sysalia.mymusanovi.data.MemberCard
import com.sysalia.mymusanovi.data.MemberField
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MemberNav
import com.sysalia.mymusanovi.data.MemberPage
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.ui.theme.Ink
import com.sysalia.mymusanovi.ui.theme.Line
import com.sysalia.mymusanovi.ui.theme.Muted
import com.sysalia.mymusanovi.ui.theme.Teal
import kotlinx.coroutines.launch

/** Texte des actions secondaires de l'espace adhérent. */
internal val MemberInk = Ink

/** Champs montrés du changement de mot de passe, dans cet ordre. */
internal val passwordFieldOrder = listOf("ancien_mdp", "nouveau_mdp", "confirmer_mdp")
/**
 * Keys match passwordFieldOrder; when passed as fieldLabels to MemberFormBlock, a field missing
 * here falls back to the form's own label.
 */
internal val passwordLabels = mapOf(
    "ancien_mdp" to "Mot de passe actuel",
    "nouveau_mdp" to "Nouveau mot de passe",
    "confirmer_mdp" to "Confirmer le mot de passe",
)

/** Champs montrés du paiement ; montant_total est affiché à part, en montant. */
internal val paymentFieldOrder = listOf("montant", "mode_paiement", "reference", "preuve")
/**
 * Same rule as passwordLabels: any payment field not named here keeps the site's label.
 */
internal val paymentLabels = mapOf(
    "montant" to "Montant versé",
    "mode_paiement" to "Mode de paiement",
    "reference" to "Référence de la transaction",
    "preuve" to "Preuve de paiement",
)

/** "1 250,50 $" donne 125050 centimes ; null sans nombre lisible. */
internal fun parseAmount(text: String): Long? =
    text.filter { it.isDigit() || it == '.' || it == ',' }.replace(',', '.')
        .toBigDecimalOrNull()?.movePointRight(2)?.toLong()

/**
 * The login and the member space share one EspaceMembreApp, so its page state is what JoinScreen
 * reads to decide which of the two to show.
 */
@Composable
fun JoinScreen(api: MusanoviApi, home: () -> Unit, nav: NavHostController) {
    val context = LocalContext.current
    // A private preferences file; its "nom" entry prefills the name below and ticks rememberMe
    // when it is non-empty.
    val prefs = remember { context.getSharedPreferences("membre", Context.MODE_PRIVATE) }
    val scope = rememberCoroutineScope()
    val app = remember { EspaceMembreApp(api) }
    val signedIn = remember { mutableStateOf(false) }
    // A page that comes back with its notice means the session expired: back to the login.
    val notice = app.page.value?.notice
    // Both conditions are needed: once signed in, a page carrying a notice switches this screen
    // back to the login branch.
    if (signedIn.value && notice == null) {
        app({ nav.popBackStack() }, home)
    } else {
        // These states live only in the login branch, so they are created anew each time it
        // returns: the password comes back empty.
        val name = remember { mutableStateOf(prefs.getString("nom", "").orEmpty()) }
        val password = remember { mutableStateOf("") }
        val rememberMe = remember { mutableStateOf(name.value.isNotEmpty()) }
        // The notice is read only when the branch first appears, so after an expiry the login
        // opens with that notice as its error.
        val error = remember { mutableStateOf(notice) }
        val loading = remember { mutableStateOf(false) }
        // The page is cleared before signedIn turns true, because the old page still holds its
        // notice and the check above would otherwise send the user straight back to the login.
        val onSuccess = { app.page.value = null; signedIn.value = true }
        PageScaffold("Espace adhérent", { nav.popBackStack() }) { padding ->
            ScrollPage(padding) {
                SoftCard { MemberLoginFormContent(scope, api, prefs, onSuccess, name, password, rememberMe, error, loading) }
            }
        }
    }
}

/** Route « adherent » : la même connexion membre sous un autre nom. */
@Composable
fun AdherentLoginScreen(api: MusanoviApi, nav: NavHostController) = JoinScreen(api, { nav.openPublicHome() }, nav)

/** État et écran de l'espace adhérent connecté ; les fenêtres et les envois lisent ses états. */
internal class EspaceMembreApp(val api: MusanoviApi) {
    // Changing slug, or reload below, restarts the load at LaunchedEffect in invoke.
    val slug = mutableStateOf("accueil")
    // null while loading or after a failure; a loaded page's notice is what JoinScreen checks.
    val page = mutableStateOf<MemberPage?>(null)
    val error = mutableStateOf<String?>(null)
    // Dialog flags; at most one dialog is drawn, the first true one in the when after dialogForm
    // is read.
    val dependantOpen = mutableStateOf(false)
    val paymentOpen = mutableStateOf(false)
    val bonOpen = mutableStateOf(false)
    val passwordOpen = mutableStateOf(false)
    val locationOpen = mutableStateOf(false)
    // The form the open dialog shows; a card's button sets it before raising that dialog's flag.
    private val dialogForm = mutableStateOf<MemberForm?>(null)
    private val menuOpen = mutableStateOf(false)
    // Bumped by "Réessayer" to rerun the load for the same slug.
    private val reload = mutableIntStateOf(0)

    /** The dialog a site form opens, known by its fields; null when the form stays in its card. */
    private fun dialogFlag(form: MemberForm): MutableState<Boolean>? {
        // The first match wins: a form with both montant_total and beneficiaire_type opens the
        // payment dialog, and a form with lien_parente and id_dependant stays in its card.
        val names = form.fields.map { it.name }
        return when {
            "montant_total" in names -> paymentOpen
            "beneficiaire_type" in names -> bonOpen
            "nouveau_mdp" in names -> passwordOpen
            "latitude" in names -> locationOpen
            "lien_parente" in names && "id_dependant" !in names -> dependantOpen
            else -> null
        }
    }

    @Composable
    operator fun invoke(onBack: () -> Unit, home: () -> Unit) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        // Keyed on slug and reload: a new key cancels the running load and starts another, and
        // page and error are cleared first so LoadingBox shows meanwhile.
        LaunchedEffect(slug.value, reload.intValue) {
            page.value = null
            error.value = null
            runCatching { api.loadMember(slug.value) }
                .onSuccess { page.value = it }
                .onFailure { error.value = it.message ?: "Impossible de charger la page." }
        }
        PageScaffold("Espace adhérent", onBack) { padding ->
            ScrollPage(padding) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    TextButton({ menuOpen.value = !menuOpen.value }) {
                        Icon(Icons.Outlined.Menu, null, tint = Teal)
                        Text(" Menu", color = Teal)
                    }
                    Spacer(Modifier.weight(1f))
                    // Logout runs in this screen's scope; logoutMember is given home, the public
                    // home route.
                    TextButton({ scope.launch { logoutMember(api, home) } }) { Text("Déconnexion", color = MemberInk) }
                }
                if (menuOpen.value) SoftCard {
                    // groupBy keeps groups and items in first-seen order; a blank group gets no
                    // heading.
                    MemberNav.items.groupBy { it.group }.forEach { (group, items) ->
                        if (group.isNotBlank()) SectionLabel(group)
                        items.forEach { item ->
                            Text(
                                item.label,
                                Modifier.fillMaxWidth().clickable { menuOpen.value = false; slug.value = item.slug }.padding(vertical = 6.dp),
                                color = if (item.slug == slug.value) Teal else MemberInk,
                            )
                        }
                    }
                }
                val shown = page.value
                val problem = error.value
                when {
                    // A loaded page wins over an error; when both are set, the error shows as a
                    // red banner above the page.
                    shown != null -> {
                        Text(shown.title, style = MaterialTheme.typography.headlineSmall)
                        problem?.let { StatusBanner(it, false) }
                        shown.alerts.forEach { StatusBanner(it, true) }
                        // memberBlocks merges consecutive stat cards into one block, drawn two per
                        // row.
                        memberBlocks(shown.cards).forEach { block ->
                            when (block) {
                                is MemberBlock.Full -> SoftCard { CardContent(block.card) }
                                is MemberBlock.Stats -> block.cards.chunked(2).forEach { pair ->
                                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                                        pair.forEach { card ->
                                            SoftCard(Modifier.weight(1f)) {
                                                Text(card.title, style = MaterialTheme.typography.bodySmall, color = Muted)
                                                Text(card.body, style = MaterialTheme.typography.titleMedium, color = Teal)
                                            }
                                        }
                                        // A lone last card gets a weighted spacer beside it, so it
                                        // stays half width instead of stretching.
                                        if (pair.size == 1) Spacer(Modifier.weight(1f))
                                    }
                                }
                            }
                        }
                    }
                    // Shown only with no page and an error; the retry bumps reload, which restarts
                    // the load.
                    problem != null -> EmptyBox("Page indisponible", problem, "Réessayer") { reload.intValue++ }
                    else -> LoadingBox()
                }
            }
        }
        // With no form chosen no dialog is drawn, even if a flag is true.
        val form = dialogForm.value ?: return
        when {
            dependantOpen.value -> MemberDialog(dependantOpen) {
                MemberSpaceDependantContent(form, scope, api, context, slug, page, error, dependantOpen)
            }
            paymentOpen.value -> MemberDialog(paymentOpen) { PaymentDialog(form) }
            passwordOpen.value -> MemberDialog(passwordOpen) { PasswordChangeDialog(form) }
            bonOpen.value -> MemberDialog(bonOpen) {
                // These choices are remembered inside the dialog, so closing it discards them and
                // a reopened dialog starts with no beneficiary chosen.
                val beneficiary = remember { mutableStateOf("") }
                val dependantId = remember { mutableStateOf<String?>(null) }
                // The holder's lines are the body of the card holding the form; the family is the
                // site's list of validated dependants, the dependant_id choices.
                val holderText = page.value?.cards?.firstOrNull { form in it.forms }?.body.orEmpty()
                // Options with a blank id are dropped, so only options carrying an id can be
                // picked.
                val family = form.fields.firstOrNull { it.name == "dependant_id" }?.options.orEmpty().filter { it.first.isNotBlank() }
                // The form appears for the holder at once, but for a dependant only after one is
                // picked.
                val ready = beneficiary.value == "titulaire" || dependantId.value != null
                BonRequestContent(holderText, family, ready, form, scope, api, context, beneficiary, dependantId, slug, page, error, bonOpen)()
            }
            locationOpen.value -> MemberDialog(locationOpen) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // The location form keeps its own field order and labels; Annuler below only
                    // clears locationOpen.
                    MemberFormBlock(form) { values, files, done ->
                        scope.launch { submitLocationMember(context, api, slug, form, values, files, page, error, locationOpen, done) }
                    }
                    TextButton({ locationOpen.value = false }, Modifier.fillMaxWidth()) { Text("Annuler", color = MemberInk) }
                }
            }
        }
    }

    @Composable
    private fun CardContent(card: MemberCard) {
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val uri = LocalUriHandler.current
        // A blank title is skipped, and the photo is drawn 96 dp, round and cropped.
        if (card.title.isNotBlank()) Text(card.title, style = MaterialTheme.typography.titleMedium)
        card.photoUrl?.let { AsyncImage(it, card.title, Modifier.size(96.dp).clip(CircleShape), contentScale = ContentScale.Crop) }
        card.alerts.forEach { StatusBanner(it, true) }
        // The body goes through FieldRows, so "Label : value" lines become two columns.
        if (card.body.isNotBlank()) FieldRows(card.body)
        card.tables.forEach { table ->
            table.rows.forEach { row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.photoUrl?.let { AsyncImage(it, null, Modifier.size(48.dp).clip(CircleShape), contentScale = ContentScale.Crop) }
                    // Blank cells are dropped and each remaining cell is prefixed by the header at
                    // its index; headers ["Nom", "Âge"] with cells ["X", "", "oui"] give "Nom :
                    // X", then "oui" alone, as no third header exists.
                    Column(Modifier.weight(1f)) {
                        // Each cell under its column header, as "Header : cell".
                        FieldRows(
                            row.cells.mapIndexedNotNull { i, cell ->
                                cell.takeIf { it.isNotBlank() }?.let { table.headers.getOrNull(i)?.takeIf(String::isNotBlank)?.let { h -> "$h : $it" } ?: it }
                            }.joinToString("\n"),
                        )
                        // The attached file opens through the URI handler, outside the app.
                        row.pieceUrl?.let { TextButton({ uri.openUri(it) }) { Text("Voir la pièce", color = Teal) } }
                    }
                }
                // A thin divider follows every row, the last one included.
                HorizontalDivider(color = Line)
            }
        }
        // The map link opens outside the app, like the links' urls below.
        card.mapUrl?.let { TextButton({ uri.openUri(it) }) { Text("Ouvrir la carte", color = Teal) } }
        // A slug opens that member page here; a url (document, upload) opens outside the app.
        card.links.forEach { link ->
            TextButton({ link.slug?.let { slug.value = it } ?: link.url?.let { uri.openUri(it) } }) { Text(link.label, color = Teal) }
        }
        card.forms.forEach { form ->
            val flag = dialogFlag(form)
            // A form that opens a dialog appears as a button labelled with the card title, or the
            // form's submit label when the title is blank.
            if (flag != null) {
                // dialogForm is set before the flag so the dialog, drawn at the end of invoke, has
                // its form the moment the flag turns true.
                PrimaryButton(card.title.ifBlank { form.submitLabel }) { dialogForm.value = form; flag.value = true }
            } else {
                // An in-card form posts through submitMemberWithSections, which also gets the
                // slug, page, error and every dialog flag.
                MemberFormBlock(form) { values, files, done ->
                    scope.launch {
                        submitMemberWithSections(context, api, slug, form, values, files, page, error, dependantOpen, paymentOpen, bonOpen, passwordOpen, locationOpen, done)
                    }
                }
            }
        }
    }
}

/** Fenêtre d'un formulaire ; la fermer remet son état à false. */
@Composable
private fun MemberDialog(open: MutableState<Boolean>, content: @Composable () -> Unit) {
    // Any dismissal, a tap outside or back, clears the flag, which removes the dialog and its
    // remembered state.
    Dialog(onDismissRequest = { open.value = false }) {
        Surface(shape = RoundedCornerShape(24.dp), color = Color.White, content = content)
    }
}

/** A short card (a title and one line, nothing else) is a stat card. */
private fun MemberCard.isStat() = title.isNotBlank() && body.isNotBlank() && '\n' !in body && body.length <= 40 &&
    alerts.isEmpty() && tables.isEmpty() && forms.isEmpty() && links.isEmpty() && mapUrl == null && photoUrl == null

/** Stat cards that follow each other make one block. */
private fun memberBlocks(cards: List<MemberCard>): List<MemberBlock> = cards.fold(mutableListOf<MemberBlock>()) { blocks, card ->
    val last = blocks.lastOrNull()
    // Folds cards into blocks: [stat A, stat B, card C, stat D] gives [Stats(A, B), Full(C),
    // Stats(D)].
    when {
        !card.isStat() -> blocks += MemberBlock.Full(card)
        // The last Stats block is replaced by a new one with the card appended; a Full card in
        // between starts a new run.
        last is MemberBlock.Stats -> blocks[blocks.lastIndex] = MemberBlock.Stats(last.cards + card)
        else -> blocks += MemberBlock.Stats(listOf(card))
    }
    // fold needs the list returned as its next accumulator.
    blocks
}

/** Lignes « Libellé : valeur », le libellé discret à gauche ; les autres lignes telles quelles. */
@Composable
internal fun FieldRows(text: String) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // Blank lines are dropped; only " : " with spaces makes a label row, so "12:30" stays
        // plain text.
        text.lines().filter { it.isNotBlank() }.forEach { line ->
            if (" : " in line) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    // substringBefore and substringAfter split at the first " : ", so "A : B : C"
                    // gives label "A" and value "B : C"; both halves get equal width.
                    Text(line.substringBefore(" : "), Modifier.weight(1f), style = MaterialTheme.typography.bodySmall, color = Muted)
                    Text(line.substringAfter(" : "), Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
                }
            } else {
                Text(line, style = MaterialTheme.typography.bodyMedium)
            }
        }
    }
}

/**
 * A site form replayed: each shown field by its type; hidden, read-only and fixed fields are sent
 * as they are. fieldOrder picks the shown fields and their order; onSubmit gets the values, the
 * chosen files and done, called once the sending is over.
 */
@Composable
internal fun MemberFormBlock(
    form: MemberForm,
    fieldOrder: List<String>? = null,
    fieldLabels: Map<String, String> = emptyMap(),
    showTitle: Boolean = true,
    fixedValues: Map<String, String> = emptyMap(),
    submitLabel: String? = null,
    showSuccess: Boolean = true,
    successText: String? = null,
    amountCents: Long? = null,
    onSubmit: (Map<String, String>, Map<String, Uri>, () -> Unit) -> Unit,
) {
    // Keyed on form, so a different form starts fresh; every field, hidden ones included, begins
    // with its site value, which is what gets sent unless edited.
    val values = remember(form) { mutableStateMapOf<String, String>().apply { form.fields.forEach { put(it.name, it.value) } } }
    val files = remember(form) { mutableStateMapOf<String, Uri>() }
    val sending = remember(form) { mutableStateOf(false) }
    val sent = remember(form) { mutableStateOf(false) }
    // The "Champs obligatoires" message, or null when nothing is missing.
    val missing = remember(form) { mutableStateOf<String?>(null) }
    // One picker for every file field; picking names the field the chosen file goes to.
    val picking = remember { mutableStateOf("") }
    // A cancelled pick returns null and keeps any file already chosen for that field.
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) files[picking.value] = uri }
    // Names in fieldOrder absent from the form are skipped, and fields left out are not shown but
    // still sent from values; hidden and fixed fields are never shown.
    val shown = (fieldOrder?.mapNotNull { name -> form.fields.firstOrNull { it.name == name } } ?: form.fields)
        .filter { it.type != "hidden" && it.name !in fixedValues }
    // fieldLabels overrides the site label for the names it holds.
    val label = { f: MemberField -> fieldLabels[f.name] ?: f.label }
    Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
        if (showTitle && form.titleHint.isNotBlank()) Text(form.titleHint, style = MaterialTheme.typography.titleMedium)
        if (form.intro.isNotBlank()) Text(form.intro, style = MaterialTheme.typography.bodySmall, color = Muted)
        // Cents split into units and two-digit cents: 125050 shows "Montant total : 1250,50 $".
        amountCents?.let { FieldRows("Montant total : %d,%02d $".format(it / 100, it % 100)) }
        shown.forEach { f -> MemberFieldInput(f, label(f), values, files) { picking.value = f.name; picker.launch("*/*") } }
        missing.value?.let { StatusBanner(it, false) }
        if (showSuccess && sent.value) StatusBanner(successText ?: "Formulaire envoyé.", true)
        PrimaryButton(submitLabel ?: form.submitLabel.ifBlank { "Envoyer" }, loading = sending.value) {
            // Only shown, required, editable fields are checked: a file field must have a picked
            // file, any other a non-blank value.
            val empty = shown.filter { f ->
                f.required && !f.readOnly && if (f.type == "file") f.name !in files else values[f.name].isNullOrBlank()
            }
            // Labels join with ", ", for example "Champs obligatoires : Montant versé, Mode de
            // paiement"; an empty list clears the banner.
            missing.value = empty.takeIf { it.isNotEmpty() }?.joinToString(prefix = "Champs obligatoires : ") { label(it) }
            if (empty.isNotEmpty()) return@PrimaryButton
            sending.value = true
            // The success banner hides while a new send runs.
            sent.value = false
            // As a browser does: file fields go as files, unticked boxes are not sent.
            val body = form.fields.filter { it.type != "file" && !(it.type == "checkbox" && values[it.name].isNullOrEmpty()) }
                .associate { it.name to values[it.name].orEmpty() } + fixedValues
            // The button keeps spinning until onSubmit calls done, which ends sending and shows
            // the success banner.
            onSubmit(body, files.toMap()) { sending.value = false; sent.value = true }
        }
    }
}

@Composable
private fun MemberFieldInput(f: MemberField, label: String, values: MutableMap<String, String>, files: Map<String, Uri>, pick: () -> Unit) {
    // Read from the shared map on each composition, so the input always shows the latest value.
    val value = values[f.name].orEmpty()
    val set = { v: String -> values[f.name] = v }
    // A read-only field becomes a "label : value" row with no input, and keeps its value in the
    // map for sending.
    if (f.readOnly) return FieldRows("$label : $value")
    when (f.type) {
        "textarea" -> Field(value, set, label, f.placeholder, minLines = 3)
        "select" -> {
            // Remembered per field, so each select opens and closes on its own.
            val expanded = remember { mutableStateOf(false) }
            Text(label, style = MaterialTheme.typography.bodySmall, color = Muted)
            Box {
                OutlinedButton({ expanded.value = true }, Modifier.fillMaxWidth()) {
                    // Shows the text of the option whose value matches, else the placeholder, else
                    // "Choisir".
                    Text(f.options.firstOrNull { it.first == value }?.second ?: f.placeholder.ifBlank { "Choisir" }, color = MemberInk)
                }
                DropdownMenu(expanded.value, { expanded.value = false }) {
                    f.options.forEach { (v, text) -> DropdownMenuItem({ Text(text) }, { set(v); expanded.value = false }) }
                }
            }
        }
        "radio" -> {
            Text(label, style = MaterialTheme.typography.bodySmall, color = Muted)
            f.options.forEach { (v, text) ->
                Row(verticalAlignment = Alignment.CenterVertically) { RadioButton(value == v, { set(v) }); Text(text) }
            }
        }
        // A ticked box sends its own value, or "on" as a browser does.
        "checkbox" -> Row(verticalAlignment = Alignment.CenterVertically) {
            // Ticked whenever the stored value is non-empty, so a checkbox whose form value is
            // non-empty starts ticked; unticking stores "".
            Checkbox(value.isNotEmpty(), { set(if (it) f.value.ifBlank { "on" } else "") })
            Text(label)
        }
        "file" -> OutlinedButton(pick, Modifier.fillMaxWidth()) { Text(files[f.name]?.lastPathSegment ?: label, color = MemberInk) }
        else -> Field(
            value, set, label, f.placeholder.ifBlank { if (f.type == "date") "AAAA-MM-JJ" else "" },
            password = f.type == "password",
            keyboardType = when (f.type) {
                "email" -> KeyboardType.Email
                "number" -> KeyboardType.Number
                "tel" -> KeyboardType.Phone
                else -> KeyboardType.Text
            },
        )
    }
}
