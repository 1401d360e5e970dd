/*
 * Classifies lines, labels, cards and tables from member pages by matching keywords. It detects
 * paid-in-full notices, payment-summary lines, profile cards and billing summaries, decides which
 * member fields to hide, and strips a button column from tables. Each check trims the text,
 * lowercases it with Locale.ROOT and folds some accented letters, so accented and plain spellings
 * match the same ASCII keywords. A label is the text before " : ", so a line without that
 * separator is judged whole. The functions keep no state and need no call order.
 */
package com.sysalia.mymusanovi.data

import java.util.Locale
import org.json.JSONArray
import org.jsoup.Jsoup
import org.jsoup.nodes.Element

private fun pageShowsPaidInFull(
    alerts: List<String>,
    cards: List<MemberCard>
): Boolean {
    // Page alerts are checked first; cards are scanned only when none matches, looking at each
    // card's alerts and then its body.
    if (alerts.any(::isPaidInFullText)) return true
    return cards.any {
        it.alerts.any(::isPaidInFullText) ||
            isPaidInFullText(it.body)
    }
}

private fun isPaidInFullText(text: String): Boolean {
    val folded = text.foldText()
    // Substring matching on truncated stems means both "réglé" and "réglée" hit; "100%" counts
    // only if "cotisation" appears in the same text.
    return folded.contains("integralement regl") ||
        folded.contains("integralement pay") ||
        (folded.contains("100%") && folded.contains("cotisation"))
}

private fun isPaymentSynthesisLine(line: String): Boolean {
    val key = line.substringBefore(" : ").foldText()
    // Name lines always pass. Otherwise the key must mention cotisation, cumul or soumission and
    // none of the excluded words, e.g. "Cotisation mensuelle" passes but "Tarif cotisation" fails.
    // A blank key gives false.
    return key.isNotBlank() && (
        key.startsWith("nom complet") ||
            key == "nom" ||
            (
                !key.contains("plafond") &&
                    !key.contains("tarif") &&
                    !key.contains("personne") &&
                    !key.contains("formule") &&
                    !key.contains("offre") &&
                    (key.contains("cotisation") ||
                        key.contains("cumul") ||
                        key.contains("soumission"))
                )
        )
}

private fun isProfileInfoCard(card: MemberCard): Boolean {
    // A card with any form is never treated as a profile card, even when its title matches.
    if (card.forms.isNotEmpty()) return false
    val title = card.title.foldText()
    if (title.contains("information") && title.contains("coordon")) {
        return true
    }
    // Fallback when the title does not match: the body needs at least one personal label and at
    // least one contact label, e.g. "Nom : X" plus "Téléphone : Y".
    val labels = card.body
        .lineSequence()
        .map { it.substringBefore(" : ").foldText() }
        .toList()
    val hasPersonal = labels.any(::isProfilePersonalLabel)
    val hasContact = labels.any(::isProfileContactLabel)
    return hasPersonal && hasContact
}

private fun isProfilePersonalLine(line: String): Boolean =
    isProfilePersonalLabel(line.substringBefore(" : ").foldText())

private fun isProfileContactLine(line: String): Boolean =
    isProfileContactLabel(line.substringBefore(" : ").foldText())

private fun isProfilePersonalLabel(label: String): Boolean =
    label == "nom" ||
        label.startsWith("postnom") ||
        label.startsWith("prenom") ||
        label.startsWith("sexe") ||
        label.startsWith("genre") ||
        label.contains("naissance")

private fun isProfileContactLabel(label: String): Boolean =
    label.contains("telephone") ||
        label.contains("mail") ||
        label.contains("avenue") ||
        label.contains("quartier") ||
        label.contains("groupement") ||
        label.contains("urgence") ||
        label.startsWith("adresse")

/**
 * Only these letters are folded, so a keyword written with another accent never matches its plain
 * form; the curly apostrophe becomes a straight one.
 */
private fun String.foldText(): String = trim()
    .lowercase(Locale.ROOT)
    .replace('\u00e9', 'e')
    .replace('\u00e8', 'e')
    .replace('\u00ea', 'e')
    .replace('\u00e0', 'a')
    .replace('\u00f9', 'u')
    .replace('\u00f4', 'o')
    .replace('\u00fb', 'u')
    .replace('\u2019', '\'')

private fun isBillingSummary(line: String): Boolean {
    // This folding skips 'à', 'ù' and the apostrophe, unlike foldText.
    val lower = line.trim().lowercase(Locale.ROOT)
        .replace('\u00e9', 'e')
        .replace('\u00e8', 'e')
        .replace('\u00ea', 'e')
        .replace('\u00fb', 'u')
        .replace('\u00f4', 'o')
    return lower.contains("personnes facturable") ||
        lower.contains("tarif mensuel") ||
        lower.contains("total mensuel") ||
        lower.contains("cout total annuel")
}

private fun withoutButtonColumn(
    table: MemberTable,
    button: String
): MemberTable {
    // A column is removable if its header is "Preuve", or if every cell is blank, "-" or the
    // button text and at least one cell is the button text. Short rows read missing cells as "".
    val removableColumns = table.headers.indices.map { index ->
        val header = table.headers[index].trim()
        val values = table.rows.map { row ->
            row.cells.getOrElse(index) { "" }.trim()
        }
        header.equals("Preuve", ignoreCase = true) ||
            (
                values.any { it.equals(button, ignoreCase = true) } &&
                    values.all { value ->
                        value.isBlank() ||
                            value == "-" ||
                            value.equals(button, ignoreCase = true)
                    }
            )
    }
    // When no column qualifies, button-text cells are blanked in place, so headers and cell
    // positions stay aligned.
    if (removableColumns.none { it }) {
        return table.copy(
            rows = table.rows.map { row ->
                row.copy(
                    cells = row.cells.map { cell ->
                        if (cell.equals(button, ignoreCase = true)) {
                            ""
                        } else {
                            cell
                        }
                    }
                )
            }
        )
    }
    return table.copy(
        headers = table.headers.filterIndexed { index, _ ->
            !removableColumns[index]
        },
        rows = table.rows.map { row ->
            row.copy(
                cells = row.cells.filterIndexed { index, _ ->
                    !removableColumns.getOrElse(index) { false }
                }
            )
        }
    )
}

private fun isHiddenPaieMemberField(label: String): Boolean {
    val key = label.trim()
        .lowercase(Locale.ROOT)
        .replace('\u00e9', 'e')
        .replace('\u00e8', 'e')
        .replace('\u00ea', 'e')
        .replace('\u00e0', 'a')
        .replace('\u00fb', 'u')
        .replace('\u2019', '\'')
    if (key.isBlank()) return false
    // Name and contribution labels stay visible even if a later keyword would match, e.g.
    // "Cotisation offre" is not hidden despite "offre".
    if (key.startsWith("nom complet") || key == "nom") return false
    if (
        key.contains("cotisation") ||
        key.contains("soumission") ||
        key.contains("cumul")
    ) return false
    return key.startsWith("genre") ||
        key.startsWith("sexe") ||
        key.contains("contact") ||
        key.contains("telephone") ||
        key.contains("email") ||
        key.contains("e-mail") ||
        key.contains("mail") ||
        key.startsWith("profession") ||
        key.contains("residence") ||
        key.contains("adresse") ||
        key == "ville" ||
        key.startsWith("ville ") ||
        key == "zone" ||
        key.startsWith("zone ") ||
        key.startsWith("matricule") ||
        key == "f" ||
        key.startsWith("prenom") ||
        key.startsWith("postnom") ||
        key.startsWith("statut") ||
        key.contains("paquet") ||
        key.contains("offre")
}

private fun isHiddenInfoField(label: String): Boolean {
    val key = label.trim()
        .lowercase(Locale.ROOT)
        .replace('\u00e9', 'e')
        .replace('\u00e8', 'e')
        .replace('\u00fb', 'u')
        .replace('\u00e0', 'a')
    // A narrower list than isHiddenPaieMemberField: mail fields are hidden only after "adresse",
    // and residence only as the prefix "lieu de residence".
    return key.startsWith("genre") ||
        key.startsWith("contact") ||
        key.contains("adresse mail") ||
        key.contains("adresse email") ||
        key.contains("adresse e-mail") ||
        key.startsWith("profession") ||
        key.startsWith("lieu de residence") ||
        key == "ville" ||
        key.startsWith("ville ") ||
        key == "zone" ||
        key.startsWith("zone ")
}

/*
 * Cleans and reshapes text taken from member pages before it is shown. The strip functions take
 * out hidden info and bon fields from single lines and from table columns. The avis checks spot
 * opinion-request cards and forms by phrase matching. Finance metric cards are recognised and
 * reduced to one "Label : amount" line. labeledFieldLines walks a jsoup card element in three
 * passes, over paragraphs, spans and label/value sibling pairs, and removes duplicate results at
 * the end.
 */


/**
 * Drops hidden info fields from a line. A " | "-separated line keeps only its visible
 * "Label : value" parts; null when nothing is left.
 */
private fun stripInfoField(line: String): String? {
    val trimmed = line.trim()
    if (trimmed.isEmpty()) return null
    // Only lines holding both " | " and " : " are treated as cell rows. Cells without " : " are
    // always kept, and a row whose cells are all dropped returns null.
    if (trimmed.contains(" | ") && trimmed.contains(" : ")) {
        val kept = trimmed.split("|").map { it.trim() }
            .filter { cell -> !(cell.contains(" : ") && isHiddenInfoField(cell.substringBefore(" : "))) }
        return kept.joinToString(" | ").takeIf { it.isNotBlank() }
    }
    if (trimmed.contains(" : ") && isHiddenInfoField(trimmed.substringBefore(" : "))) return null
    // Also catches unspaced forms such as "Label:" or a bare label, using the text before the
    // first colon.
    if (isHiddenInfoField(trimmed.substringBefore(":").trim())) return null
    return trimmed
}

/** A card whose title, body or forms ask for the member's opinion (an "avis"). */
private fun isAvisCard(card: MemberCard): Boolean {
    val blob = buildString {
        append(card.title).append('\n').append(card.body)
        card.forms.forEach { append('\n').append(it.titleHint).append('\n').append(it.intro) }
    }
    return isAvisText(blob)
}

private fun isAvisForm(form: MemberForm): Boolean =
    isAvisText(form.titleHint + "\n" + form.intro)

private fun isAvisText(value: String): Boolean {
    // Folding curly apostrophes and é/è lets "Votre avis nous intéresse" and "laissé d’avis" match
    // the plain phrases below. Other accents are left as they are.
    val text = value.lowercase()
        .replace('’', '\'').replace('‘', '\'')
        .replace('é', 'e').replace('è', 'e')
    return "avis sur les prises en charge" in text || "avis sur la prise en charge" in text ||
        "donner mon avis" in text || "votre avis nous interesse" in text || "laisse d'avis" in text
}

/** Bon fields that are hidden: statut, reste du…, details paquet…, cotisation annuelle…. */
private fun isHiddenBonField(label: String): Boolean {
    val text = label.trim().lowercase()
        .replace('û', 'u').replace('é', 'e').replace('è', 'e')
    // "Reste dû" folds to "reste du" and is hidden. "Statut" must match exactly, so "Statut
    // paiement" stays.
    return text == "statut" || text.startsWith("reste du") ||
        text.startsWith("details paquet") || text.startsWith("cotisation annuelle")
}

/** Drops hidden bon fields from a line; null when nothing is left. */
private fun stripBonField(line: String): String? {
    val trimmed = line.trim()
    if (trimmed.isEmpty()) return null
    // For example, "Montant : 10 $ | Statut : payé" becomes "Montant : 10 $".
    if (trimmed.contains(" | ") && trimmed.contains(" : ")) {
        val kept = trimmed.split("|").map { it.trim() }
            .filter { cell -> !(cell.contains(" : ") && isHiddenBonField(cell.substringBefore(" : "))) }
        return kept.joinToString(" | ").takeIf { it.isNotBlank() }
    }
    if (trimmed.contains(" : ") && isHiddenBonField(trimmed.substringBefore(" : "))) return null
    return trimmed
}

private fun stripBonTable(table: MemberTable): MemberTable? {
    // There is one drop flag per header. Row cells beyond the header count are kept, because
    // getOrNull gives null for them.
    val drop = table.headers.map { isHiddenBonField(it) }
    if (drop.none { it }) return table
    val headers = table.headers.filterIndexed { i, _ -> !drop[i] }
    val rows = table.rows.map { row ->
        row.copy(cells = row.cells.filterIndexed { i, _ -> drop.getOrNull(i) != true })
    }.filter { it.cells.any { cell -> cell.isNotBlank() } || it.photoUrl != null || it.pieceUrl != null }
    // Null only when both headers and rows end up empty. A table with headers but no rows is still
    // returned.
    if (headers.isEmpty() && rows.isEmpty()) return null
    return table.copy(headers = headers, rows = rows)
}

/**
 * A finance summary metric (validated, pending or rejected contributions); cards about the
 * amount left to pay or the history are not.
 */
private fun MemberCard.isFinanceMetric(): Boolean {
    // Only the title and the first body line are checked, so keywords further down the body do not
    // make a card a metric.
    val text = title + " " + (body.lineSequence().firstOrNull() ?: "")
    // The exclusions are tested first, so "Historique des cotisations validées" is not a metric.
    if (text.contains("reste à payer", ignoreCase = true) ||
        text.contains("historique", ignoreCase = true)
    ) return false
    return text.contains("cotisations valid", ignoreCase = true) ||
        text.contains("attente de validation", ignoreCase = true) ||
        (text.contains("tranche", ignoreCase = true) && text.contains("rejet", ignoreCase = true))
}

/** Builds a compact labeled summary ("Label : amount") for a finance metric card. */
private fun financeSummaryLine(card: MemberCard): String? {
    // First choice: the first "Label : value" line in the body.
    card.body.lineSequence().firstOrNull { it.contains(" : ") }?.let { line ->
        val label = line.substringBefore(" : ").trim()
        // The value is cut at " (", so "Total : 120 $ (3 tranches)" gives "Total : 120 $".
        val value = line.substringAfter(" : ").substringBefore(" (").trim()
        if (label.isNotBlank() && value.isNotBlank()) return "$label : $value"
    }
    // Fallback: derive a clean label from the title/body text and the "$" amount found in it.
    val blob = listOf(card.title, card.body).filter { it.isNotBlank() }.joinToString(" ")
    // The order matters: a blob that mentions both validated and rejected amounts gets the
    // validated label.
    val label = when {
        blob.contains("cotisations valid", ignoreCase = true) -> "Cotisations Validées"
        blob.contains("attente de validation", ignoreCase = true) -> "En Attente de Validation"
        blob.contains("rejet", ignoreCase = true) -> "Tranches Rejetées"
        else -> return null
    }
    // Matches a digit followed by digits, spaces, dots or commas and then "$", such as "1 250,00
    // $". With no amount the card gives no line.
    val amount = Regex("""\d[\d\s.,]*\s*\$""").find(blob)?.value?.trim() ?: return null
    return "$label : $amount"
}

/** True when the card has a title, body, alerts, tables, forms or a map. */
private fun MemberCard.hasContent(): Boolean =
    title.isNotBlank() || body.isNotBlank() || alerts.isNotEmpty() ||
        tables.isNotEmpty() || forms.isNotEmpty() || mapUrl != null

/**
 * Collects the card's own fields (not those of nested cards) as distinct "Label : value" lines.
 */
private fun labeledFieldLines(card: Element): List<String> {
    val lines = ArrayList<String>()

    // Own field paragraphs <p>: standalone ones, and label/value pairs — either the same text as
    // "Label : value", or a short label paired (with no " : " of its own) with a sibling <span>
    // value. A paired label with a blank value adds nothing.
    for (p in card.select("p")) {
        if (!isOwnField(card, p)) continue
        val label = clean(p.text())
        val sibling = p.nextElementSibling()
        // For example, <p>Email</p><span>a@b</span> becomes "Email : a@b". A <p> that already
        // holds " : ", or is 64 characters or longer, goes through splitLabeled instead.
        if (sibling != null && sibling.tagName() == "span" && isOwnField(card, sibling) &&
            !label.contains(" : ") && label.length < 64
        ) {
            val value = clean(sibling.text())
            if (value.isNotBlank()) lines.add("$label : $value")
        } else {
            lines.addAll(splitLabeled(label))
        }
    }

    // Own badge/field spans, except those right after a <p> (handled with it above).
    for (span in card.select("span, .badge")) {
        if (!isOwnField(card, span)) continue
        // This skip applies even when the first pass did not pair the span, for example when the
        // <p> before it already held " : ".
        if (span.previousElementSibling()?.tagName() == "p") continue
        lines.addAll(splitLabeled(clean(span.text())))
    }

    // Label on its own element, value in the next sibling, turned into "Label : value":
    //  • "Label:" then any value element      → <span>Email:</span><span class="txt-blue">…</span>
    //  • "Label" then a span / strong / small / heading value
    for (label in card.select("span, h6, p, small")) {
        if (!isOwnField(card, label)) continue
        val raw = clean(label.text())
        if (raw.isBlank() || !looksLikeLabel(raw)) continue
        val next = label.nextElementSibling()
        // A "Label:" element keeps its value only when the value is under 48 characters. A longer
        // value drops the whole pair.
        if (raw.endsWith(":")) {
            val name = raw.removeSuffix(":").trim()
            val value = if (next != null && isOwnField(card, next)) clean(next.text()) else ""
            if (name.isNotBlank() && name.length < 64 && value.isNotBlank() && value.length < 48) lines.add("$name : $value")
        } else if (raw.length <= 64 && !raw.contains(" : ") && next != null &&
            isOwnField(card, next) && next.tagName() in setOf("span", "strong", "small", "h5", "h4", "h3")
        ) {
            val value = clean(next.text())
            // A following span/small without its own " : " is appended to the value in parentheses.
            if (value.isNotBlank() && value != raw && value.length <= 160) {
                var full = value
                val extra = next.nextElementSibling()
                if (extra != null && isOwnField(card, extra) && extra.tagName() in setOf("span", "small") &&
                    " : " !in clean(extra.text())
                ) {
                    clean(extra.text()).takeIf { it.isNotBlank() && it.length < 80 }?.let { full = "$full ($it)" }
                }
                lines.add("$raw : $full")
            }
        }
    }

    // distinct keeps the first occurrence in pass order, so a pair found by more than one pass
    // appears once.
    return lines.distinct()
}

/** True when [element] is directly part of [card], not of a nested inner card, and not skipped. */
private fun isOwnField(card: Element, element: Element): Boolean =
    nearestCard(element) == card && !element.skippedForFields()

/*
 * Turns the parsed HTML of member portal pages into MemberCard and MemberTable values. cardBlock
 * collects one card's header, alerts, tables, forms, links, map and photo, keeping only elements
 * whose nearestCard is that card so nested cards are not read twice. It then strips those parts
 * from a clone to get the card's remaining free text. The label helpers judge short "Label :
 * value" text.
 */


/** Vrai si l'élément est, ou se trouve dans, un tableau, une fenêtre modale ou une alerte. */
private fun Element.skippedForFields(): Boolean =
    tagName() == "table" || hasClass("modal") || hasClass("alert") ||
        parents().any { it.tagName() == "table" || it.hasClass("modal") || it.hasClass("alert") }

/** Un libellé court de type titre de formulaire (ex. "Nom de famille"), pas un gros bloc de texte. */
private fun looksLikeLabel(text: String): Boolean {
    if (text.length > 64) return false
    if (text.none { it.isLetter() }) return false
    // Les numéros de téléphone et autres valeurs ne sont pas des libellés.
    val digits = text.count { it.isDigit() }
    // A value with as many digits as letters is rejected, so "06 12 34 Mr" (6 digits, 2 letters)
    // is not a label.
    if (digits > 0 && digits >= text.count { it.isLetter() }) return false
    return true
}

/**
 * Repère les lignes « Libellé : valeur » dans un texte, coupé par `|`. On exige un
 * séparateur net " : " (avec des espaces). Renvoie les paires « Libellé : valeur » trouvées.
 */
private fun splitLabeled(text: String): List<String> {
    if (!text.contains(" : ")) return emptyList()
    // "Nom : Diallo | Ville : Dakar" gives "Nom : Diallo" and "Ville : Dakar"; only the first " :
    // " of each part splits label from value.
    return text.split("|").map { clean(it) }.mapNotNull { part ->
        val label = part.substringBefore(" : ").trim()
        val value = part.substringAfter(" : ").trim()
        if (label.isNotBlank() && value.isNotBlank() && label.length < 48) "$label : $value" else null
    }
}

private fun cardBlock(card: Element, pageUrl: String): MemberCard {
    val header = clean(
        card.selectFirst(".card-header")?.text()
            ?: card.selectFirst("h1, h2, h3, h4, h5, h6")?.text()
            ?: ""
    )
    val alerts = card.select(".alert")
        .filter { nearestCard(it) == card }
        .map { clean(it.text()) }
        .filter { it.isNotBlank() }
    val tables = card.select("table").filter { nearestCard(it) == card }.mapNotNull { tableOf(it) }
    val forms = card.select("form").filter { nearestCard(it) == card }.flatMap { expandForms(it, pageUrl) }
    val links = linksOf(card)
    val map = card.selectFirst("iframe")?.attr("src")?.trim()?.takeIf { it.startsWith("http") }
    // Images inside tables are left out here because tableOf reads them as row photos.
    val image = card.select("img").firstOrNull { it.parents().none { p -> p.tagName() == "table" } }

    val photo = image?.absUrl("src")?.takeIf { it.startsWith("http") && !it.contains("logoo") && !it.contains("avatar.png") }

    // The clone is trimmed instead of the card, so the tables, forms and links read above stay in
    // the live document.
    val copy = card.clone()
    // select also matches the clone itself when it has the card class, so only nested cards are
    // removed.
    copy.select(".card").forEach { if (it != copy) it.remove() }
    copy.select(".card-header, table, form, script, style, .alert, iframe, button, select, input, textarea, nav").remove()
    if (card.selectFirst(".card-header") == null) copy.select("h1, h2, h3, h4, h5, h6").firstOrNull()?.remove()
    val text = clean(copy.text())

    return MemberCard(header, text, alerts, tables, forms, links, map, photo)
}

/** Liens de la carte vers d'autres pages du portail ou vers des documents, sans doublon. */
private fun linksOf(scope: Element): List<MemberLink> = scope.select("a[href]")
    .filter { nearestCard(it).let { owner -> owner == null || owner == scope } }
    .mapNotNull {
        val label = clean(it.text()).ifBlank { it.attr("title").trim() }
        if (label.isBlank() || isPieceLabel(label)) return@mapNotNull null

        val slug = memberSlug(it.attr("href"))
        // Portal links keep only their slug; other links survive only when they point to an upload
        // or a PDF.
        if (slug != null) {
            MemberLink(label, slug)
        } else {
            val absUrl = it.absUrl("href")
            if (absUrl.contains("/uploads/") || absUrl.endsWith(".pdf", ignoreCase = true)) {
                MemberLink(label.ifBlank { "Voir" }, url = absUrl)
            } else null
        }
    }.distinctBy { it.slug ?: it.url ?: it.label }


private fun tableOf(table: Element): MemberTable? {
    val columns = table.select("thead th").map { clean(it.text()) }
    val rows = table.select("tbody tr").map { row ->
        // Photo de la ligne (URL absolue), s'il y en a une.
        val photo = row.select("img").map { it.absUrl("src") }
            .firstOrNull { it.contains("/uploads/") && !it.contains("avatar.png") }
        // Lien vers la pièce éventuelle : le premier lien dont le libellé est un libellé de pièce.
        val pieceUrl = row.select("a[href]")
            .firstOrNull { isPieceLabel(clean(it.text()).ifBlank { it.attr("title") }) }
            ?.absUrl("href")?.takeIf { it.startsWith("http") }
        // Valeurs des cellules. Une cellule dont le texte est un libellé de pièce est vidée.
        val cells = row.select("td").map { cell ->
            clean(cell.text()).ifBlank { cell.selectFirst("a[title]")?.attr("title")?.trim().orEmpty() }
                .let { if (isPieceLabel(it)) "" else it }
        }
        MemberTableRow(cells, photo, pieceUrl)
    }.filter { it.cells.any(String::isNotBlank) || it.photoUrl != null || it.pieceUrl != null }
    // A table is returned when it has header columns or at least one kept row, and is null
    // otherwise.
    return (columns.takeIf { it.isNotEmpty() } ?: rows)
        .let { if (it.isEmpty()) null else MemberTable(columns, rows) }
}

/*
 * Converts the HTML forms on member pages, given as jsoup elements, into MemberForm descriptions
 * that the app can fill in and send again. expandForms calls parseForm to get one base form. For
 * two known modals it then copies that form once per action button and overwrites field values
 * with the button's data attributes; every other form becomes a one-item list. parseForm walks the
 * controls and builds ordinary fields through fieldOf. It merges radio buttons into one field per
 * name, then works out the submit button, the leftover text shown as notes, and whether the body
 * must be multipart.
 */


/**
 * The label is lowercased first, so "Pièce", "PIECE" and "piece" all match.
 */
private fun isPieceLabel(label: String): Boolean {
    val lower = label.lowercase()
    return "pièce" in lower || "piece" in lower
}

/**
 * Expand a modal form into several [MemberForm], one per action button.
 *
 *  - `#modalModifDependant` holds one form and a `.btn-edit-dependant` button per
 *    dependant with the values in `data-*`: the form becomes one form per button,
 *    filled from the button's data.
 *  - `#modalDonnerAvis` holds one form and a `.btn-donner-avis` button per booking
 *    carrying `data-bon-id`, which goes into the matching `bon_id` field.
 */
private fun expandForms(form: Element, pageUrl: String): List<MemberForm> {
    val base = parseForm(form, pageUrl)
    // This is the id of the nearest ancestor with class "modal". It is empty for a form outside
    // any modal, so neither branch below matches and the form is returned alone.
    val modalId = form.parents().firstOrNull { it.hasClass("modal") }?.id().orEmpty()
    val doc = form.ownerDocument()

    if (modalId == "modalModifDependant") {
        // Buttons are looked up across the whole owner document, not just the modal. With a null
        // document or no buttons the result is an empty list, so the modal form is dropped rather
        // than shown unfilled.
        val buttons = doc?.select(".btn-edit-dependant").orEmpty()
        return buttons.map { b ->
            val title = clean("Modifier ${b.attr("data-prenom")} ${b.attr("data-nom")}")
            base.copy(
                titleHint = title,
                fields = base.fields.map { f ->
                    val v = when (f.name) {
                        "id_dependant" -> b.attr("data-id")
                        "lien_parente" -> b.attr("data-parente")
                        "prenom" -> b.attr("data-prenom")
                        "postnom" -> b.attr("data-postnom")
                        "nom" -> b.attr("data-nom")
                        "sexe" -> b.attr("data-sexe")
                        "date_naissance" -> b.attr("data-naissance")
                        else -> f.value
                    }
                    // Fields not named above keep their parsed value. A missing data attribute
                    // yields an empty string, because jsoup's attr returns "" when the attribute
                    // is absent.
                    f.copy(value = v)
                },
            )
        }
    }

    if (modalId == "modalDonnerAvis") {
        val buttons = doc?.select(".btn-donner-avis").orEmpty()
        // Only the bon_id field changes per button. The title comes from data-fosa.
        return buttons.map { b ->
            val title = clean("Donner mon avis — ${b.attr("data-fosa")}")
            base.copy(
                titleHint = title,
                fields = base.fields.map { f ->
                    if (f.name == "bon_id") f.copy(value = b.attr("data-bon-id")) else f
                },
            )
        }
    }

    return listOf(base)
}

/** Transforme un `<form>` du site en description rejouable par l'appli. */
private fun parseForm(form: Element, pageUrl: String): MemberForm {
    // A blank action posts back to the page URL. Otherwise the action is resolved against the
    // document's base URI, and the page URL is used again when absUrl cannot resolve it and
    // returns "".
    val action = form.attr("action").let { a ->
        if (a.isBlank()) pageUrl else form.absUrl("action").ifBlank { pageUrl }
    }

    val fields = mutableListOf<MemberField>()
    val radios = mutableMapOf<String, MutableList<Element>>()

    for (input in form.select("input, select, textarea")) {
        // Un champ d'un formulaire imbriqué n'est pas le nôtre.
        // This is any form ancestor other than the one being parsed.
        if (input.parents().any { it != form && it.tag().name == "form" }) continue

        // An input with no type becomes "text", and type="EMAIL" becomes "email".
        val rawType = when (input.tag().name) {
            "textarea" -> "textarea"
            "select" -> "select"
            else -> input.attr("type").ifBlank { "text" }.lowercase()
        }
        if (rawType == "button" || rawType == "submit" || rawType == "image" || rawType == "reset") continue
        val name = input.attr("name")
        if (name.isBlank()) continue

        // Radios are grouped before the disabled check, so each group is judged later on its
        // enabled members only.
        if (rawType == "radio") {
            radios.getOrPut(name) { mutableListOf() }.add(input)
            continue
        }
        // Browsers do not submit disabled controls, so they are not replayed.
        if (input.hasAttr("disabled")) continue

        fields += fieldOf(form, input, name, rawType)
    }

    // Un champ « radio » par ensemble ; le libellé vient du label qui les précède.
    for ((name, inputs) in radios) {
        val enabled = inputs.filter { !it.hasAttr("disabled") }
        if (enabled.isEmpty()) continue
        // An option label falls back from the label, to the title, to the raw value.
        val options = enabled.map { r -> r.attr("value") to (form.labelFor(r).ifBlank { r.attr("title") }.ifBlank { r.attr("value") }) }
        // When nothing is checked, the first enabled option's value is used, so a radio field
        // always has a value.
        val checked = enabled.firstOrNull { it.hasAttr("checked") }
        // Titre de l'ensemble s'il y en a un, sinon « Choix ».
        val question = enabled.first().parents().take(5).firstNotNullOfOrNull { ancestor ->
            ancestor.selectFirst("label.form-label")?.let { clean(it.text()) }
        }.orEmpty()
        fields += MemberField(
            name = name,
            label = question.ifBlank { "Choix" }.substringBefore("*").trim(),
            type = "radio",
            value = checked?.attr("value") ?: enabled.first().attr("value"),
            required = enabled.any { it.hasAttr("required") },
            options = options,
            placeholder = "",
            readOnly = false,
        )
    }

    // Bouton d'envoi : premier submit actif, sinon premier bouton actif sans type.
    val submitBtn = form.select("button[type=submit], input[type=submit]").firstOrNull { !it.hasAttr("disabled") }
        ?: form.select("button").firstOrNull { it.attr("type").isBlank() && !it.hasAttr("disabled") }
    // The button's name and value are kept so the replay sends the same pair a browser adds for
    // the clicked button.
    val submitName = submitBtn?.attr("name").orEmpty()
    val submitValue = if (submitBtn?.hasAttr("value") == true) submitBtn.attr("value") else ""
    val submit = submitBtn?.let { clean(it.text()).ifBlank { it.attr("value") }.ifBlank { "Envoyer" } } ?: ""

    // Consignes d'utilisation : le texte du formulaire, hors champs, boutons et libellés.
    val textClone = form.clone()
    textClone.select("input, select, textarea, button, script, style, label").remove()
    val notes = clean(textClone.text())

    // The enctype check ignores case. Any file field forces multipart even without an enctype.
    val multipart = form.attr("enctype").contains("multipart", true) || fields.any { it.type == "file" }
    return MemberForm(action, fields, submit, multipart, submitName, submitValue, notes, "")
}

private fun fieldOf(form: Element, input: Element, name: String, type: String): MemberField {
    val options = if (type == "select")
        // Disabled options are left out, so a disabled prompt option cannot be chosen.
        input.select("option").filter { !it.hasAttr("disabled") }.map { it.attr("value") to clean(it.text()) }
    else emptyList()

    // Texte indicatif : placeholder du champ, ou première option désactivée
    // (ex. « Sélectionnez le sexe » dans un select).
    val placeholder = input.attr("placeholder").ifBlank {
        input.select("option[disabled]").firstOrNull()?.let { clean(it.text()) }.orEmpty()
    }
    val value = when (type) {
        "checkbox" -> if (input.hasAttr("checked")) input.attr("value").ifBlank { "on" } else ""
        "select" -> input.select("option[selected]").firstOrNull { !it.hasAttr("disabled") }?.attr("value").orEmpty()
        else -> input.`val`()
    }
    return MemberField(
        name = name,
        label = form.labelFor(input).ifBlank { name.replace('_', ' ') },
        type = type,
        value = value,
        required = input.hasAttr("required"),
        options = options,
        placeholder = placeholder,
        readOnly = input.hasAttr("readonly"),
    )
}

/*
 * Extracts form labels, enclosing cards and navigation slugs from parsed member pages, and appends
 * chart data from inline page scripts to matching cards. The chart helpers read raw HTML text with
 * regexes. enrichCharts finds each chart's arrays and passes them to zipSeries, which pairs labels
 * with values. attachSeries then appends the result to the first card whose title contains a
 * fragment, replacing that card with a copy.
 */


/**
 * Tries three sources in order: a label inside the receiver whose for matches the input id, a
 * label immediately before the input, then nearby ancestors. It returns the text before the first
 * "*", or "" when nothing is found.
 */
private fun Element.labelFor(input: Element): String {
    val id = input.id()
    if (id.isNotBlank()) {
        selectFirst("label[for=$id]")?.text()?.let(::clean)?.takeIf { it.isNotBlank() }?.let {
            return it.substringBefore("*").trim()
        }
    }
    input.previousElementSibling()
        ?.takeIf { it.tagName() == "label" }
        ?.text()
        ?.let(::clean)
        ?.takeIf { it.isNotBlank() }
        ?.let { return it.substringBefore("*").trim() }

    // Walk up to four ancestors, accepting a label only when it is shared by at most two visible controls.
    var candidate = input.parent()
    repeat(4) {
        val label = candidate?.selectFirst("label.form-label, label")
        if (label != null && ((candidate?.select("input, select, textarea")?.count { it.attr("type") != "hidden" } ?: 0) <= 2)) {
            clean(label.text()).takeIf { it.isNotBlank() }?.let { return it.substringBefore("*").trim() }
        }
        candidate = candidate?.parent()
    }
    return ""
}

/**
 * The search starts at the parent, so the element itself is never returned even if it has class
 * card.
 */
private fun nearestCard(element: Element): Element? {
    var parent = element.parent()
    while (parent != null) {
        if (parent.hasClass("card")) return parent
        parent = parent.parent()
    }
    return null
}

/**
 * For example, "/membre/bons.php?x=1#top" becomes "bons". The slug is kept only if it is a
 * MemberNav slug or "explications"; blank, "#" and javascript links give null.
 */
private fun memberSlug(href: String): String? {
    val cleaned = href.substringBefore('#').substringBefore('?').trim()
    if (cleaned.isBlank() || cleaned == "#" || cleaned.startsWith("javascript")) return null
    val slug = cleaned.removeSuffix("/").substringAfterLast('/').removeSuffix(".php")
    return slug.takeIf { it in (MemberNav.items.map { item -> item.slug } + "explications") }
}

/**
 * Only the first matching card changes, and the filter avoids a leading newline when its body is
 * blank.
 */
private fun MutableList<MemberCard>.attachSeries(titlePart: String, extra: String) {
    if (extra.isBlank()) return
    val index = indexOfFirst { it.title.contains(titlePart, ignoreCase = true) }
    if (index < 0) return
    val card = this[index]
    this[index] = card.copy(body = listOf(card.body, extra).filter { it.isNotBlank() }.joinToString("\n"))
}

private fun enrichCharts(html: String, cards: MutableList<MemberCard>) {
    // With the empty default, a page without this chart id yields no match instead of searching
    // the whole page.
    val doughnutMatch = Regex("data:\\s*\\[(\\d+)\\s*,\\s*(\\d+)\\s*,\\s*(\\d+)\\]")
        .find(html.substringAfter("chartStatutBons", ""))
    if (doughnutMatch != null) {
        cards.attachSeries(
            "Statut des Bons",
            "Validés/Accordés : ${doughnutMatch.groupValues[1]}\nRejetés : ${doughnutMatch.groupValues[2]}\nEn attente : ${doughnutMatch.groupValues[3]}",
        )
    }

    // [^\\}]* means the data array must appear in the first dataset before any closing brace.
    val monthlyMatch = Regex("labels:\\s*(\\[[^\\]]+\\])\\s*,\\s*datasets:\\s*\\[\\s*\\{[^\\}]*data:\\s*(\\[[^\\]]+\\])")
        .find(html.substringAfter("chartEvolutionMensuelle", ""))
    if (monthlyMatch != null) {
        cards.attachSeries("Activité Médicale", zipSeries(monthlyMatch.groupValues[1], monthlyMatch.groupValues[2]))
        // Both titles are tried because a missing title is simply ignored, so whichever card
        // exists receives the series.
        cards.attachSeries("Évolution Mensuelle", zipSeries(monthlyMatch.groupValues[1], monthlyMatch.groupValues[2]))
    }

    val rawCounts = Regex("const rawCounts = (\\[[^\\]]+\\])").find(html)?.groupValues?.get(1)
    val labels = Regex("labels:\\s*(\\[[^\\]]+\\])\\s*,\\s*datasets:\\s*\\[\\s*\\{\\s*label:\\s*'Nombre de Bons'")
        .find(html)?.groupValues?.get(1)
    if (rawCounts != null && labels != null) {
        cards.attachSeries("Répartition des Bons", zipSeries(labels, rawCounts))
        cards.attachSeries("Nombre de Bons Pris", zipSeries(labels, rawCounts))
    }
}

/**
 * For example, ["Jan","Fév"] with [3,5,7] gives "Jan : 3\nFév : 5", and extra values are dropped.
 * Non-numeric values fall back to parsing the string, else 0. Invalid JSON returns "", which
 * attachSeries skips.
 */
private fun zipSeries(labelsJson: String, valuesJson: String): String {
    val labels = runCatching { JSONArray(labelsJson) }.getOrNull() ?: return ""
    val values = runCatching { JSONArray(valuesJson) }.getOrNull() ?: return ""
    val count = minOf(labels.length(), values.length())
    return (0 until count).joinToString("\n") { index ->
        "${labels.optString(index)} : ${values.optInt(index, values.optString(index).toIntOrNull() ?: 0)}"
    }
}

/**
 * For example, "  Nom \n *" becomes "Nom *".
 */
private fun clean(text: String): String = text.replace(Regex("\\s+"), " ").trim()

/*
 * Turns one member-area HTML reply into a MemberPage. Jsoup parses it against pageUrl, and a
 * missing div.content short-circuits into either an expired-session page or a single raw-text
 * card. Otherwise a cleaned clone of the content gives the header alerts and one MemberCard per
 * .card, and forms outside any card become their own cards. After chart enrichment, slug-specific
 * passes filter, rewrite or merge the same mutable cards list in a fixed order, each seeing the
 * previous pass's result. The title comes from the title tag, and only cards passing hasContent
 * are returned.
 */


// Sections dont les cartes sont décrites en lignes « libellé : valeur ».
private val labeledFieldSlugs = setOf("profil", "accueil", "infos", "rapports", "rapportsbons", "ges_bon", "paie")

/**
 * Transforme la réponse HTML en [MemberPage] : le conteneur `div.content`
 * est décrit en [MemberCard] (texte, alertes, tableaux, formulaires, liens).
 * Détecte aussi l'expiration de session (redirection d'index, HTML de connexion).
 *
 * [pageUrl] sert à résoudre les URLs relatives.
 */
fun parseMemberHtml(slug: String, html: String, pageUrl: String): MemberPage {
    // pageUrl is passed as the base URI so relative URLs met later can be resolved against the
    // page address rather than left relative.
    val doc = Jsoup.parse(html, pageUrl)
    // Only the first div.content is used. When it is absent, none of the card building below runs
    // and one of the two early returns is taken.
    val content = doc.selectFirst("div.content")

    // Session expirée : meta-refresh vers l'index ou HTML de connexion
    // = retour à l'écran de connexion.
    val refresh = doc.selectFirst("meta[http-equiv=refresh]")?.attr("content")
    // Of the two early returns, only the first sets notice, and that is the signal for
    // going back to the login screen.
    if (content == null) {
        // Sans session, l'index répond "../" en URL relative.
        if (refresh.orEmpty().contains("URL=../", ignoreCase = true) ||
            html.contains("Se connecter à votre espace")
        ) {
            // Title falls back to the navigation label because the login page's own title is not
            // relevant to the requested section.
            return MemberPage(
                slug = slug,
                title = MemberNav.label(slug),
                alerts = emptyList(),
                cards = emptyList(),
                notice = "La session a expiré. Reconnectez-vous.",
            )
        }
        // Réponse inattendue (maintenance, HTML vide…) : on l'affiche au lieu
        // d'une page blanche muette.
        val inner = doc.body()?.text()?.replace(Regex("\\s+"), " ")?.trim().orEmpty()
        // Whitespace runs are collapsed to single spaces and the text is cut to 600 characters, so
        // a large error page yields one short card. This card skips the final hasContent filter,
        // so it is returned even when the body text is empty.
        return MemberPage(
            slug = slug,
            title = MemberNav.label(slug),
            alerts = emptyList(),
            cards = listOf(
                MemberCard(
                    title = "Réponse du serveur",
                    body = inner.take(600),
                    alerts = emptyList(),
                    tables = emptyList(),
                    forms = emptyList(),
                    links = emptyList(),
                    mapUrl = null,
                    photoUrl = null,
                ),
            ),
            notice = null,
        )
    }

    // On nettoie une copie pour ne pas perdre le contenu original.
    val body = content.clone().apply {
        // Removal acts on the clone only. The orphan-form scan further down reads doc, not this
        // clone, so it does its own nav check.
        select("nav, footer, script, style").remove()
        if (slug == "infos") {
            // A link is dropped when either its href resolves to the accueil slug or its visible
            // label is exactly Accueil, ignoring case.
            select("a[href]").forEach { link ->
                val label = clean(link.text())
                if (memberSlug(link.attr("href")) == "accueil" ||
                    label.equals("Accueil", ignoreCase = true)
                ) {
                    link.remove()
                }
            }
            // toList takes a snapshot, so removals made inside the loop do not change what is
            // iterated.
            select("p").toList().forEach { paragraph ->
                // Les enfants déjà supprimés restent dans la liste mise en cache.
                if (paragraph.parent() == null) return@forEach
                // Label extraction cuts at " : " first, then at a bare colon. For example "Sexe:
                // M" has no " : ", so the second cut gives "Sexe".
                val label = clean(paragraph.text())
                    .substringBefore(" : ").substringBefore(":").trim()
                // A hidden paragraph takes its following sibling with it only when that sibling is
                // a span. Any other next element is left in place.
                if (isHiddenInfoField(label)) {
                    // La valeur suit le libellé dans un <span> voisin : on la
                    // retire avec lui.
                    paragraph.nextElementSibling()
                        ?.takeIf { it.tagName() == "span" }
                        ?.remove()
                    paragraph.remove()
                }
            }
            // Mêmes champs rendus en span ou en badge.
            select("span, .badge").toList().forEach { badge ->
                if (badge.parent() == null) return@forEach
                // Same label rule as for paragraphs. A badge nested in a span removed earlier has
                // a null parent and is skipped just above.
                val label = clean(badge.text())
                    .substringBefore(" : ").substringBefore(":").trim()
                if (isHiddenInfoField(label)) badge.remove()
            }
        }
        // Cotisation links are filtered here in the DOM, and again later on the built cards'
        // MemberLink values.
        if (slug == "profil") {
            // Liens vers la cotisation retirés.
            select("a[href]").forEach { link ->
                val label = clean(link.text())
                if (memberSlug(link.attr("href")) == "paie" ||
                    label.contains("Cotisation", ignoreCase = true)
                ) {
                    link.remove()
                }
            }
        }
    }

    // Alertes de tête : uniquement celles hors carte et hors modale.
    val topAlerts = body.select(".alert")
        .filter { nearestCard(it) == null && it.parents().none { p -> p.hasClass("modal") } }
        .map { clean(it.text()) }
        .filter { it.isNotBlank() }
        .distinct()

    // Mutable because every slug pass below removes, replaces or inserts cards in place.
    val cards = mutableListOf<MemberCard>()
    // select also returns cards nested in other cards, so each nested card is built as a separate
    // MemberCard.
    body.select(".card").forEach { card ->
        var built = cardBlock(card, pageUrl)
        // Sections à champs libellés : le corps devient la liste des lignes
        // « libellé : valeur ».
        if (slug in labeledFieldSlugs) {
            // The lines are later split on " : ", so they are expected in "label : value" form.
            val labeled = labeledFieldLines(card)
            // Premier titre propre à la carte, hors éléments écartés par
            // skippedForFields.
            val heading = clean(
                card.select("h1, h2, h3, h4, h5, h6")
                    .firstOrNull {
                        // Comparing with card drops headings for which nearestCard reports another
                        // card, such as a nested one.
                        nearestCard(it) == card && !it.skippedForFields()
                    }
                    ?.text().orEmpty(),
            )
            if (labeled.isNotEmpty()) {
                // A title built by cardBlock takes priority. The first heading is used only when
                // that title is blank.
                var title = if (built.title.isBlank()) heading else built.title
                // Example: with no .card-header text, a title "Actif" next to the line "Statut :
                // Actif" matches a value, so the title is cleared.
                val hasHeader = clean(card.selectFirst(".card-header")?.text().orEmpty())
                    .isNotBlank()
                // Sans header, un titre identique à un libellé ou à une valeur
                // des lignes est retiré.
                if (!hasHeader && labeled.any {
                        val label = it.substringBefore(" : ").trim()
                        val value = it.substringAfter(" : ").trim()
                        title == label || title == value
                    }
                ) title = ""
                // The whole body is replaced by the labeled lines joined with newlines, so any
                // body text from cardBlock is discarded.
                built = built.copy(title = title, body = labeled.joinToString("\n"))
            } else if (built.title.isBlank() && heading.isNotBlank()) {
                built = built.copy(title = heading)
            }
        }
        // On ne garde que les cartes non vides.
        val hasContent = built.body.isNotBlank() || built.alerts.isNotEmpty() ||
            built.tables.isNotEmpty() || built.forms.isNotEmpty() ||
            built.mapUrl != null || built.links.isNotEmpty() ||
            built.photoUrl != null
        // Cards with nothing to show are never added, so the slug passes only see non-empty cards.
        if (hasContent) cards.add(built)
    }

    // Formulaires orphelins (hors carte) : on les regroupe dans une carte pour
    // qu'ils soient visibles. Les formulaires de la navigation sont ignorés.
    for (form in doc.select("form")) {
        // Forms inside a card are skipped, so this loop only creates cards for forms outside every
        // card.
        if (nearestCard(form) != null) continue
        // The scan runs on doc, not the cleaned clone, so forms in footers or outside div.content
        // are also collected unless a nav is among their ancestors.
        if (form.parents().any { it.tagName() == "nav" }) continue
        // One form element can expand to several parsed forms, and each one gets its own card.
        for (parsed in expandForms(form, pageUrl)) {
            // Title fallback order: the form's titleHint, then the enclosing modal's title, then
            // the submit button label.
            val heading = parsed.titleHint.ifBlank {
                val modalTitle = form.parents()
                    .firstOrNull { it.hasClass("modal") }
                    ?.selectFirst(".modal-title, h4, h5")?.text()?.let { clean(it) }.orEmpty()
                modalTitle.ifBlank { parsed.submitLabel }
            }
            // The intro moves into the card body, and the form copy gets an empty intro so the
            // text is not shown twice.
            cards.add(
                MemberCard(
                    title = heading,
                    body = parsed.intro,
                    alerts = emptyList(),
                    tables = emptyList(),
                    forms = listOf(parsed.copy(intro = "")),
                    links = emptyList(),
                    mapUrl = null,
                    photoUrl = null,
                ),
            )
        }
    }

    // Graphiques complétés à partir du HTML brut.
    enrichCharts(html, cards)

    // Accueil : seules les cartes du tableau de bord restent, sans titre,
    // sans matricule ni email, et sans lien « demander un bon ».
    if (slug == "accueil") {
        // Every card without these title or body markers is dropped, including the orphan-form
        // cards added above.
        cards.retainAll {
            it.title.contains("Tableau de bord", ignoreCase = true) ||
                it.body.contains("Nom Complet", ignoreCase = true) ||
                it.body.contains("Effectif Couvert", ignoreCase = true)
        }
        // Example: "Matricule : 12" is dropped by the exact label match, and "Adresse email : x"
        // is dropped because its label contains email.
        for ((i, card) in cards.withIndex()) {
            // Assigning by index keeps the list size unchanged, so the withIndex iteration
            // continues normally.
            cards[i] = card.copy(
                title = "",
                body = card.body.lineSequence()
                    .filterNot { line ->
                        val label = line.substringBefore(" : ").trim()
                        label.equals("Matricule", true) ||
                            label.contains("email", ignoreCase = true)
                    }
                    .joinToString("\n")
                    .trim(),
                links = card.links.filterNot { link ->
                    link.label.contains("demander", ignoreCase = true) &&
                        link.label.contains("bon", ignoreCase = true)
                },
            )
        }
    }

    // Rapports : les indicateurs financiers sont regroupés en une carte de
    // synthèse, et les liens et colonnes « Voir » sont retirés.
    if (slug == "rapports") {
        // Order is kept, and the insertion position is taken from the first metric card before any
        // removal.
        val stats = cards.filter { it.isFinanceMetric() }
        if (stats.isNotEmpty()) {
            val position = cards.indexOf(stats.first())
            val summary = stats.mapNotNull { financeSummaryLine(it) }
            if (summary.isNotEmpty()) {
                cards.removeAll(stats.toSet())
                // Example: [A, S1, B, S2] gives position 1, becomes [A, B] after removal, then [A,
                // summary, B]. coerceAtMost guards against a position past the shortened end. When
                // no summary line comes out, the cards stay untouched.
                cards.add(
                    position.coerceAtMost(cards.size),
                    MemberCard(
                        title = "",
                        body = summary.joinToString("\n"),
                        alerts = emptyList(),
                        tables = emptyList(),
                        forms = emptyList(),
                        links = emptyList(),
                        mapUrl = null,
                        photoUrl = null,
                    ),
                )
            }
        }

        // This runs after the merge, so the summary card also goes through it. photoUrl is cleared
        // on every card.
        for ((i, card) in cards.withIndex()) {
            cards[i] = card.copy(
                links = card.links.filterNot { it.label.equals("Voir", ignoreCase = true) },
                tables = card.tables.map { withoutButtonColumn(it, "Voir") },
                // Les cartes d'identité (photo ou « Couvert ») perdent leur
                // titre ; aucune photo n'est conservée.
                title = if (card.photoUrl != null || card.body.contains("Couvert", ignoreCase = true)) "" else card.title,
                photoUrl = null,
            )
        }
    }

    // Rapports des bons : la carte « Rapport analytique » est retirée.
    if (slug == "rapportsbons") {
        // Matched on either the title or the body, case-insensitively.
        cards.removeAll {
            it.title.contains("Rapport analytique", ignoreCase = true) ||
                it.body.contains("Rapport analytique", ignoreCase = true)
        }
    }

    // Mon profil : les cartes des membres de la famille sont retirées.
    if (slug == "profil") {
        cards.removeAll {
            it.title.contains("Membres de la famille", ignoreCase = true) ||
                it.title.contains("famille valid", ignoreCase = true)
        }
        // Liens vers la cotisation retirés.
        for ((i, card) in cards.withIndex()) {
            // A link is kept only when its slug is not paie and its label has no Cotisation. The
            // card is copied only when something was removed.
            val keep = card.links.filter {
                it.slug != "paie" && !it.label.contains("Cotisation", ignoreCase = true)
            }
            if (keep.size != card.links.size) {
                cards[i] = card.copy(links = keep)
            }
        }
        // Seules la carte d'informations personnelles et les cartes à
        // formulaire restent.
        val info = cards.firstOrNull { isProfileInfoCard(it) }
        // info was captured before this removal. As an info card it survives, so indexOf below
        // normally finds it. Only this first info card is rewritten, and other info cards keep
        // their bodies.
        cards.removeAll { it.forms.isEmpty() && !isProfileInfoCard(it) }
        // Corps réduit aux lignes personnelles, puis aux lignes de contact.
        if (info != null) {
            // Personal lines come first, then contact lines, each trimmed. Other lines of the info
            // body are dropped.
            val personalLines = info.body.lineSequence()
                .filter(::isProfilePersonalLine)
                .map(String::trim)
                .toList()
            val contactLines = info.body.lineSequence()
                .filter(::isProfileContactLine)
                .map(String::trim)
                .toList()
            val body = (personalLines + contactLines)
                .filter(String::isNotBlank)
                .joinToString("\n")
            val at = cards.indexOf(info)
            if (at >= 0 && body.isNotBlank()) {
                // The rebuilt card keeps only the body, so the info card's links, forms, tables
                // and alerts are lost. When no line qualifies, the original card is left as is.
                cards[at] = MemberCard(
                    title = "Informations personnelles",
                    body = body,
                    alerts = emptyList(),
                    tables = emptyList(),
                    forms = emptyList(),
                    links = emptyList(),
                    mapUrl = null,
                    photoUrl = null,
                )
            }
        }
    }

    // Gestion des bons : cartes et formulaires d'avis retirés, champs masqués
    // supprimés du corps, des tableaux et des alertes.
    if (slug == "ges_bon") {
        // Avis cards are removed before rewriting, so their content never reaches the stripping
        // below.
        cards.removeAll { isAvisCard(it) }

        // stripBonField returns null for a line to be dropped. takeIf with mapNotNull discards
        // cards that the stripping leaves empty.
        val kept = cards.mapNotNull { card ->
            card.copy(
                body = card.body.lineSequence()
                    .mapNotNull(::stripBonField)
                    .joinToString("\n")
                    .trim(),
                tables = card.tables.mapNotNull { stripBonTable(it) },
                alerts = card.alerts.filterNot {
                    // An alert is dropped when either its part before " : " or its whole text is a
                    // hidden bon field.
                    isHiddenBonField(it.substringBefore(" : ")) || isHiddenBonField(it)
                },
                forms = card.forms.filterNot { isAvisForm(it) },
                // Titre sans « demander un bon » ; vidé s'il n'est qu'un
                // champ masqué.
                title = when {
                    // Example: "Mes bons - Demander un bon de soin" becomes "Mes bons -" after the
                    // phrase is removed, spaces are collapsed and the text is trimmed.
                    isHiddenBonField(card.title) -> ""
                    else -> card.title
                    .replace(Regex("(?i)\\bdemander un bon( de soin)?\\b"), " ")
                    .replace(Regex("\\s+"), " ")
                    .trim()
                },
                photoUrl = null,
            ).takeIf { it.hasContent() }
        }
        // Clearing and refilling keeps the same list object that later passes and the return use.
        cards.clear()
        cards.addAll(kept)
    }

    // Mes informations : champs masqués retirés du corps, liens vers
    // l'accueil retirés.
    if (slug == "infos") {
        // Every title containing "Mes informations" is normalized to exactly that text.
        for ((i, card) in cards.withIndex()) {
            cards[i] = card.copy(
                body = card.body.lineSequence()
                    .mapNotNull { stripInfoField(it) }
                    .joinToString("\n")
                    .trim(),
                links = card.links.filterNot {
                    it.slug == "accueil" || it.label.equals("Accueil", ignoreCase = true)
                },
                title = if (card.title.contains("Mes informations", ignoreCase = true)) {
                    "Mes informations"
                } else {
                    card.title
                },
            )
        }

        // Les cartes sans tableau dont un formulaire porte id_dependant
        // rejoignent la carte du tableau des dépendants.
        val detached = cards.filter { card ->
            card.tables.isEmpty() &&
                card.forms.any { form -> form.fields.any { it.name == "id_dependant" } }
        }
        // The host is the first card whose table headers mention Dépendant or Nom Complet.
        val host = cards.firstOrNull { card ->
            card.tables.any { table ->
                table.headers.any {
                    it.contains("Dépendant", ignoreCase = true) ||
                        it.contains("Nom Complet", ignoreCase = true)
                }
            }
        }
        // Detached cards have no tables, so the host is never among them. Only their forms are
        // moved, and their titles, bodies and links are lost.
        if (detached.isNotEmpty() && host != null) {
            cards.removeAll(detached.toSet())
            // The index is looked up after the removal, because positions have shifted.
            val at = cards.indexOf(host)
            if (at >= 0) {
                cards[at] = host.copy(forms = host.forms + detached.flatMap { it.forms })
            }
        }
    }

    // Cotisation : cartes des personnes à charge retirées ; identité du
    // membre, lignes de facturation et liens Accueil / Reçu nettoyés.
    var alerts = topAlerts
    if (slug == "paie") {
        // Both the accented and unaccented spellings are matched.
        cards.removeAll {
            it.title.contains("personnes à charge", ignoreCase = true) ||
                it.title.contains("personnes a charge", ignoreCase = true)
        }
        for ((i, card) in cards.withIndex()) {
            // Carte d'identité du membre : titre « Information » ou ligne
            // Nom / Nom Complet ; ses champs masqués sont retirés.
            val reset = card.title.contains("Information", ignoreCase = true) ||
                card.body.lineSequence().any {
                    val label = it.substringBefore(" : ").trim()
                    label.equals("Nom", true) ||
                        label.startsWith("Nom Complet", true)
                }
            // Billing summary lines are removed from every card. Hidden member fields are removed
            // only from the identity card detected just above.
            val body = card.body.lineSequence()
                .filterNot { isBillingSummary(it) || (reset && isHiddenPaieMemberField(it.substringBefore(" : "))) }
                .joinToString("\n").trim()
            val links = card.links.filterNot {
                it.slug == "accueil" ||
                    it.label.equals("Accueil", ignoreCase = true) ||
                    it.label.equals("Reçu", ignoreCase = true) ||
                    it.label.equals("Recu", ignoreCase = true)
            }
            // Tables lose their Reçu button column in the same way the rapports pass drops Voir.
            val tables = card.tables.map { withoutButtonColumn(it, "Reçu") }
            // « Accueil » retiré du titre.
            val title = card.title
                .replace(Regex("(?i)\\baccueil\\b"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
            // Alerts are kept here. Paid-in-full notices are gathered from them just below.
            cards[i] = card.copy(
                title = title,
                body = body,
                tables = tables,
                links = links,
            )
        }

        // Paiement réglé en totalité : une seule carte avec les lignes de
        // synthèse et les avis de règlement.
        val confirmed = pageShowsPaidInFull(alerts, cards)
        // The check runs after the cleanup above, so billing summary lines are already gone from
        // the bodies it sees.
        if (confirmed) {
            // linkedSetOf removes duplicate synthesis lines while keeping their first-seen order.
            val chart = cards.flatMap { card ->
                card.body.lineSequence().filter { isPaymentSynthesisLine(it) }
            }.map(String::trim).toCollection(linkedSetOf())
            // Card notices are added first, then header notices, and duplicates are skipped.
            val notices = mutableListOf<String>()
            for (card in cards) {
                for (notice in card.alerts.filter { isPaidInFullText(it) }) {
                    if (notice !in notices) notices += notice
                }
            }
            for (notice in alerts.filter { isPaidInFullText(it) }) {
                if (notice !in notices) notices += notice
            }
            // All cards are cleared even when nothing was collected, in which case the page ends
            // up with no cards.
            cards.clear()
            if (chart.isNotEmpty() || notices.isNotEmpty()) {
                cards.add(
                    MemberCard(
                        title = "",
                        body = chart.joinToString("\n"),
                        alerts = notices.toList(),
                        tables = emptyList(),
                        forms = emptyList(),
                        links = emptyList(),
                        mapUrl = null,
                        photoUrl = null,
                    ),
                )
            }
        }
    }

    // Manuel : la carte de présentation générale de la plateforme est retirée.
    if (slug == "manuel") {
        // Both the straight and the typographic apostrophe forms of the heading are matched.
        cards.removeAll { card ->
            val content = card.title + " " + card.body
            content.contains("Manuel d'utilisation de la plateforme", ignoreCase = true) ||
                content.contains("Manuel d\u2019utilisation de la plateforme", ignoreCase = true)
        }
    }

    // Example: "Mon espace | Site" gives "Mon espace". A blank or missing title falls back to the
    // navigation label.
    val title = doc.selectFirst("title")?.text()
        ?.substringBefore("|")?.trim().orEmpty()
        .ifBlank { MemberNav.label(slug) }

    // Paiement réglé : les alertes de verrouillage et de règlement sont
    // retirées de l'en-tête.
    if (slug == "paie" && pageShowsPaidInFull(alerts, cards)) {
        // pageShowsPaidInFull is evaluated again on the rewritten cards. Header alerts whose
        // foldText form contains "verrouill", or that are paid-in-full notices, are dropped.
        alerts = alerts.filter {
            val normalized = it.foldText()
            !normalized.contains("verrouill") && !isPaidInFullText(it)
        }
    }

    // hasContent is applied again, because the slug passes may have emptied cards that passed the
    // first check.
    return MemberPage(
        slug = slug,
        title = title,
        alerts = alerts,
        cards = cards.filter { it.hasContent() },
        notice = null,
    )
}
