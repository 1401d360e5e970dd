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
