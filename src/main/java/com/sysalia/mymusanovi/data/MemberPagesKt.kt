/*
 * Turns one member-area HTML reply into a MemberPage. Jsoup parses it against pageUrl, and a
 * missing div.content short-circuits into either an expired-session page or a single raw-text
 * card. Otherwise a cleaned clone of the content gives the header alerts and one MemberCard per
 * .card, and forms outside any card become their own cards. After chart enrichment, slug-specific
 * passes filter, rewrite or merge the same mutable cards list in a fixed order, each seeing the
 * previous pass's result. The title comes from the title tag, and only cards passing hasContent
 * are returned.
 */
package com.sysalia.mymusanovi.data

import org.jsoup.Jsoup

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
    // Of the two early returns, only the first sets expiredMessage, and that is the signal for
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
                expiredMessage = "La session a expiré. Reconnectez-vous.",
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
            expiredMessage = null,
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
                        nearestCard(it) == card && !skippedForFields(it)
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
            var updated = card.copy(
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
            // Assigning by index keeps the list size unchanged, so the withIndex iteration
            // continues normally.
            cards[i] = updated
        }
    }

    // Rapports : les indicateurs financiers sont regroupés en une carte de
    // synthèse, et les liens et colonnes « Voir » sont retirés.
    if (slug == "rapports") {
        // Order is kept, and the insertion position is taken from the first metric card before any
        // removal.
        val stats = cards.filter { isFinanceMetric(it) }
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
                tables = card.tables.map { it.withoutButtonColumn("Voir") },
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
        cards.removeAll { it.isAvisCard() }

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
                forms = card.forms.filterNot { it.isAvisForm() },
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
            val tables = card.tables.map { it.withoutButtonColumn("Reçu") }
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
        expiredMessage = null,
    )
}
