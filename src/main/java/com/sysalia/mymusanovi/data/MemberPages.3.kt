/*
 * Turns the parsed HTML of member portal pages into MemberCard and MemberTable values. cardBlock
 * collects one card's header, alerts, tables, forms, links, map and photo, keeping only elements
 * whose nearestCard is that card so nested cards are not read twice. It then strips those parts
 * from a clone to get the card's remaining free text. The label helpers judge short "Label :
 * value" text.
 */
package com.sysalia.mymusanovi.data

import org.jsoup.nodes.Element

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
