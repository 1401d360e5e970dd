/*
 * Converts the HTML forms on member pages, given as jsoup elements, into MemberForm descriptions
 * that the app can fill in and send again. expandForms calls parseForm to get one base form. For
 * two known modals it then copies that form once per action button and overwrites field values
 * with the button's data attributes; every other form becomes a one-item list. parseForm walks the
 * controls and builds ordinary fields through fieldOf. It merges radio buttons into one field per
 * name, then works out the submit button, the leftover text shown as notes, and whether the body
 * must be multipart.
 */
package com.sysalia.mymusanovi.data

import org.jsoup.nodes.Element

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
                title = title,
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
        }.ifEmpty { emptyList() }
    }

    if (modalId == "modalDonnerAvis") {
        val buttons = doc?.select(".btn-donner-avis").orEmpty()
        // Only the bon_id field changes per button. The title comes from data-fosa.
        return buttons.map { b ->
            val title = clean("Donner mon avis — ${b.attr("data-fosa")}")
            base.copy(
                title = title,
                fields = base.fields.map { f ->
                    if (f.name == "bon_id") f.copy(value = b.attr("data-bon-id")) else f
                },
            )
        }.ifEmpty { emptyList() }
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
        var nestedForm = false
        // This is any form ancestor other than the one being parsed.
        var p: Element? = input.parents().firstOrNull { it != form && it.tag().name == "form" }
        if (p != null) nestedForm = true
        if (nestedForm) continue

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
        val disabled = input.hasAttr("disabled")
        if (disabled) continue

        fields += fieldOf(form, input, name, rawType)
    }

    // Un champ « radio » par ensemble ; le libellé vient du label qui les précède.
    for ((name, inputs) in radios) {
        val enabled = inputs.filter { !it.hasAttr("disabled") }
        if (enabled.isEmpty()) continue
        // An option label falls back from the label, to the title, to the raw value.
        val options = enabled.map { r -> r.attr("value") to (labelFor(form, r).ifBlank { r.attr("title") }.ifBlank { r.attr("value") }) }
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
        label = labelFor(form, input).ifBlank { name.replace('_', ' ') },
        type = type,
        value = value,
        required = input.hasAttr("required"),
        options = options,
        placeholder = placeholder,
        readOnly = input.hasAttr("readonly"),
    )
}
