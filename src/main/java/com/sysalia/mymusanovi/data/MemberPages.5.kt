/*
 * Extracts form labels, enclosing cards and navigation slugs from parsed member pages, and appends
 * chart data from inline page scripts to matching cards. The chart helpers read raw HTML text with
 * regexes. enrichCharts finds each chart's arrays and passes them to zipSeries, which pairs labels
 * with values. attachSeries then appends the result to the first card whose title contains a
 * fragment, replacing that card with a copy.
 */
package com.sysalia.mymusanovi.data

import org.json.JSONArray
import org.jsoup.nodes.Element

/**
 * Tries three sources in order: a label inside the receiver whose for matches the input id, a
 * label immediately before the input, then nearby ancestors. It returns the text before the first
 * "*", or "" when nothing is found.
 */
private fun Element.labelFor(input: Element): String {
    val id = input.id()
    if (id.isNotBlank()) {
        selectFirst("label[for=$id]")?.text()?.clean()?.takeIf { it.isNotBlank() }?.let {
            return it.substringBefore("*").trim()
        }
    }
    input.previousElementSibling()
        ?.takeIf { it.tagName() == "label" }
        ?.text()
        ?.clean()
        ?.takeIf { it.isNotBlank() }
        ?.let { return it.substringBefore("*").trim() }

    // Walk up to four ancestors, accepting a label only when it is shared by at most two visible controls.
    var candidate = input.parent()
    repeat(4) {
        val label = candidate?.selectFirst("label.form-label, label")
        if (label != null && ((candidate?.select("input, select, textarea")?.count { it.attr("type") != "hidden" } ?: 0) <= 2)) {
            label.text().clean().takeIf { it.isNotBlank() }?.let { return it.substringBefore("*").trim() }
        }
        candidate = candidate?.parent()
    }
    return ""
}

/**
 * The search starts at the parent, so the receiver itself is never returned even if it has class
 * card.
 */
private fun Element.nearestCard(): Element? {
    var parent = parent()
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
private fun String.clean(): String = replace(Regex("\\s+"), " ").trim()
