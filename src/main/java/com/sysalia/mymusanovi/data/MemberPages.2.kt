/*
 * Cleans and reshapes text taken from member pages before it is shown. The strip functions take
 * out hidden info and bon fields from single lines and from table columns. The avis checks spot
 * opinion-request cards and forms by phrase matching. Finance metric cards are recognised and
 * reduced to one "Label : amount" line. labeledFieldLines walks a jsoup card element in three
 * passes, over paragraphs, spans and label/value sibling pairs, and removes duplicate results at
 * the end.
 */
package com.sysalia.mymusanovi.data

import org.jsoup.nodes.Element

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
