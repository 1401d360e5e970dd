/*
 * Part of the site stand-in (SiteStub): the member space under /SecteurInformel/. check.php signs in
 * a member of stubs/site.json; each AdherentSoft/<slug>.php page is built from the signed-in
 * member's stored data in the site's HTML shapes, and a POST of its forms changes that member and
 * answers with the page. Without a member session every page is the login page, which sends the
 * browser back to ../.
 */
package com.sysalia.mymusanovi.stubs

import com.sysalia.mymusanovi.stubs.SiteStub.Call
import com.sysalia.mymusanovi.stubs.SiteStub.Reply
import java.time.LocalDate
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

internal fun SiteStub.member(call: Call): Reply {
    if (call.path == "/SecteurInformel/check.php") {
        val m = data.getJSONArray("members").objects().find { it.getString("nom").equals(call["users"], true) && it.getString("password") == call["password"] }
            ?: return json(JSONObject().put("status", 404).put("message", "Nom ou mot de passe incorrect."))
        return signIn(m, json(JSONObject().put("status", 200).put("message", "Connexion réussie")))
    }
    val slug = call.path.substringAfterLast('/').removeSuffix(".php")
    if (slug == "logout") call.cookies["PHPSESSID"]?.let(sessions::remove)
    // Pro sessions share the cookie but are no member's.
    val m = account(call)?.takeIf { it.has("matricule") }
    if (m == null || slug == "logout") return html("<meta http-equiv=\"refresh\" content=\"0;URL=../\"><h1>Se connecter à votre espace</h1>")
    val title = pages[slug] ?: return html("<h1>Page introuvable</h1>", 404)
    val alert = if (call.method == "POST") change(m, call).let { (kind, text) -> "<div class=\"alert alert-$kind\">${esc(text)}</div>" } else ""
    val nav = pages.entries.joinToString("") { "<a href=\"${it.key}.php\">${it.value}</a>" }
    return html("<title>$title | Espace adhérent</title><nav>$nav<a href=\"logout.php\">Déconnexion</a></nav><div class=\"content\">$alert${page(m, slug)}</div>")
}

private val pages = linkedMapOf(
    "accueil" to "Tableau de bord", "infos" to "Mes informations", "rapports" to "Rapports finances",
    "rapportsbons" to "Rapports bons", "ges_bon" to "Bons de soin", "carto" to "Cartographie", "paie" to "Paiement",
    "confi" to "Conditions et termes", "manuel" to "Manuel", "profil" to "Profil",
)

/** Applies the form its submit button names; the answer is the alert (kind, text) above the page. */
private fun SiteStub.change(m: JSONObject, call: Call): Pair<String, String> {
    val deps = m.getJSONArray("dependants")
    val bons = m.getJSONArray("bons")
    return when {
        "ajouter_dependant" in call.form || "modifier_dependant" in call.form -> {
            val edited = deps.objects().find { it.getInt("id").toString() == call["id_dependant"] }
            when {
                listOf("prenom", "nom", "sexe", "date_naissance", "lien_parente").any { call[it].isEmpty() } -> "danger" to "Veuillez remplir tous les champs obligatoires."
                "modifier_dependant" in call.form && edited == null -> "danger" to "Dépendant introuvable."
                else -> {
                    val d = edited ?: JSONObject().put("id", deps.length() + 1).put("statut", "En attente").put("photo", "").put("piece", "").also { deps.put(it) }
                    d.put("prenom", call["prenom"]).put("postnom", call["postnom"]).put("nom", call["nom"]).put("sexe", call["sexe"])
                        .put("naissance", call["date_naissance"]).put("lien", call["lien_parente"])
                    call.files["photo"]?.let { d.put("photo", "/uploads/dependants/${it.first}") }
                    "success" to if (edited == null) "Dépendant ajouté ; il sera validé par la mutuelle." else "Dépendant modifié."
                }
            }
        }
        "soumettre_paiement" in call.form -> {
            val amount = call["montant"].replace(',', '.').toDoubleOrNull()
            if (amount == null || amount <= 0 || call["mode_paiement"].isEmpty()) return "danger" to "Indiquez le montant et le mode de paiement."
            if (amount > due(m)) return "danger" to "Le montant dépasse le reste à payer (${money(due(m))})."
            m.getJSONArray("payments").put(
                JSONObject().put("date", "${LocalDate.now()}").put("montant", amount).put("mode", call["mode_paiement"]).put("reference", call["reference"])
                    .put("statut", "En attente").put("preuve", call.files["preuve"]?.let { "/uploads/preuves/${it.first}" }.orEmpty()),
            )
            "success" to "Paiement de ${money(amount)} soumis ; il sera validé par la mutuelle."
        }
        "demander_bon" in call.form -> {
            val dep = deps.objects().find { it.getInt("id").toString() == call["dependant_id"] && it.getString("statut") == "Validé" }
            val forDependant = call["beneficiaire_type"] == "dependant"
            when {
                call["fosa"] !in data.getJSONArray("fosas").let { a -> List(a.length(), a::getString) } -> "danger" to "Choisissez une formation sanitaire."
                forDependant && dep == null -> "danger" to "Choisissez un dépendant validé."
                else -> "success" to "Votre demande de bon de soin a été envoyée.".also {
                    bons.put(
                        JSONObject().put("id", bons.length() + 1).put("date", "${LocalDate.now()}").put("fosa", call["fosa"])
                            .put("beneficiaire", (if (forDependant) dep!! else m).fullName()).put("motif", call["motif"]).put("statut", "En attente").put("reste", 0),
                    )
                }
            }
        }
        "donner_avis" in call.form -> {
            val bon = bons.objects().find { it.getInt("id").toString() == call["bon_id"] } ?: return "danger" to "Bon introuvable."
            bon.put("avis", "${call["note"]}/5 ${call["commentaire"]}")
            "success" to "Merci pour votre avis."
        }
        "changer_mdp" in call.form -> when {
            call["ancien_mdp"] != m.getString("password") -> "danger" to "L'ancien mot de passe est incorrect."
            call["nouveau_mdp"].length < 6 -> "danger" to "Le nouveau mot de passe doit compter au moins 6 caractères."
            call["nouveau_mdp"] != call["confirmer_mdp"] -> "danger" to "Les mots de passe ne correspondent pas."
            else -> "success" to "Mot de passe modifié avec succès.".also { m.put("password", call["nouveau_mdp"]) }
        }
        "enregistrer_position" in call.form -> {
            val lat = call["latitude"].toDoubleOrNull()
            val lon = call["longitude"].toDoubleOrNull()
            if (lat == null || lon == null) "danger" to "Coordonnées invalides."
            else "success" to "Position enregistrée.".also { m.put("location", JSONObject().put("latitude", lat).put("longitude", lon)) }
        }
        else -> "danger" to "Requête inconnue."
    }
}

private fun JSONObject.fullName() = listOf("prenom", "postnom", "nom").joinToString(" ") { optString(it) }.replace(Regex(" +"), " ").trim()

private fun SiteStub.validated(m: JSONObject) = m.getJSONArray("dependants").objects().filter { it.getString("statut") == "Validé" }

private fun SiteStub.paid(m: JSONObject, statut: String) = m.getJSONArray("payments").objects().filter { it.getString("statut") == statut }.sumOf { it.getDouble("montant") }

/** The member and each validated dependant are billed the monthly rate, twelve months a year. */
private fun SiteStub.monthly(m: JSONObject) = m.getDouble("tarif") * (1 + validated(m).size)

private fun SiteStub.due(m: JSONObject) = monthly(m) * 12 - paid(m, "Validé")

private fun money(v: Double) = String.format(Locale.FRANCE, "%.2f $", v)

private fun card(title: String, body: String) = "<div class=\"card\"><div class=\"card-header\">$title</div><div class=\"card-body\">$body</div></div>"

private fun modal(id: String, title: String, form: String) = "<div class=\"modal fade\" id=\"$id\"><h5 class=\"modal-title\">$title</h5>$form</div>"

private fun SiteStub.pairs(vararg p: Pair<String, Any>) = p.joinToString("") { "<p>${it.first}</p><span>${esc("${it.second}")}</span>" }

/** Cells are HTML, put in as they are given. */
private fun table(head: List<String>, rows: List<List<String>>) = "<table><thead><tr>${head.joinToString("") { "<th>$it</th>" }}</tr></thead><tbody>" +
    rows.joinToString("") { r -> "<tr>${r.joinToString("") { "<td>$it</td>" }}</tr>" } + "</tbody></table>"

private fun input(name: String, label: String, type: String = "text", extra: String = "", idPrefix: String = "") =
    "<div class=\"mb-3\"><label for=\"$idPrefix$name\" class=\"form-label\">$label</label><input type=\"$type\" id=\"$idPrefix$name\" name=\"$name\" class=\"form-control\" $extra></div>"

private fun select(name: String, label: String, options: List<Pair<String, String>>, prompt: String, idPrefix: String = "", required: Boolean = true) =
    "<div class=\"mb-3\"><label for=\"$idPrefix$name\" class=\"form-label\">$label</label><select id=\"$idPrefix$name\" name=\"$name\"${if (required) " required" else ""}>" +
        "<option value=\"\" disabled selected>$prompt</option>${options.joinToString("") { "<option value=\"${it.first}\">${it.second}</option>" }}</select></div>"

private fun submit(name: String, text: String) = "<button type=\"submit\" name=\"$name\" class=\"btn btn-primary\">$text</button>"

private fun link(href: String, text: String) = "<a href=\"$href\">$text</a>"

/** The add and edit dependant forms: same fields, the edit one names its dependant. */
private fun dependantForm(edit: Boolean): String {
    val idPrefix = if (edit) "m_" else "a_"
    val kinships = listOf("Conjoint", "Fils", "Fille", "Père", "Mère").map { it to it }
    return "<form method=\"post\" enctype=\"multipart/form-data\">" + (if (edit) "<input type=\"hidden\" name=\"id_dependant\">" else "") +
        input("prenom", "Prénom *", extra = "required", idPrefix = idPrefix) + input("postnom", "Postnom", idPrefix = idPrefix) + input("nom", "Nom *", extra = "required", idPrefix = idPrefix) +
        select("sexe", "Sexe *", listOf("M" to "Masculin", "F" to "Féminin"), "Sélectionnez le sexe", idPrefix) +
        input("date_naissance", "Date de naissance *", "date", "required", idPrefix) + select("lien_parente", "Lien de parenté *", kinships, "Choisir le lien", idPrefix) +
        (if (edit) submit("modifier_dependant", "Enregistrer") else input("photo", "Photo", "file", idPrefix = idPrefix) + submit("ajouter_dependant", "Ajouter")) + "</form>"
}

private fun SiteStub.page(m: JSONObject, slug: String): String {
    val deps = m.getJSONArray("dependants").objects()
    val bons = m.getJSONArray("bons").objects()
    val payments = m.getJSONArray("payments").objects()
    val persons = 1 + validated(m).size
    return when (slug) {
        "accueil" -> card(
            "Tableau de bord",
            pairs("Nom Complet" to m.fullName(), "Matricule" to m.getString("matricule"), "Adresse email" to m.getString("email"), "Effectif Couvert" to "$persons personne(s)", "Cumul versé" to money(paid(m, "Validé"))) +
                link("paie.php", "Payer ma cotisation") + link("ges_bon.php", "Demander un bon de soin"),
        ) + card("Actualités", "<p>Les cotisations se paient aussi par mobile money.</p>")
        "infos" -> card(
            "Mes informations personnelles",
            pairs(
                "Nom Complet" to m.fullName(), "Genre" to m.getString("sexe"), "Date de naissance" to m.getString("naissance"), "Contact" to m.getString("telephone"),
                "Adresse mail" to m.getString("email"), "Profession" to m.getString("profession"), "Lieu de résidence" to "${m.getString("avenue")}, ${m.getString("quartier")}", "Ville" to m.getString("ville"),
            ) + link("accueil.php", "Accueil"),
        ) + card(
            "Mes dépendants",
            table(
                listOf("Photo", "Nom Complet", "Lien", "Date de naissance", "Statut", "Pièce", "Action"),
                deps.map { d ->
                    val attrs = listOf("id", "prenom", "postnom", "nom", "sexe", "naissance").joinToString("") { " data-$it=\"${esc(d.get(it).toString())}\"" }
                    listOf(
                        d.getString("photo").takeIf { it.isNotEmpty() }?.let { "<img src=\"$it\">" }.orEmpty(), esc(d.fullName()), d.getString("lien"), d.getString("naissance"), d.getString("statut"),
                        d.getString("piece").takeIf { it.isNotEmpty() }?.let { link(it, "Pièce") }.orEmpty(),
                        "<button type=\"button\" class=\"btn-edit-dependant\"$attrs data-parente=\"${d.getString("lien")}\">Modifier</button>",
                    )
                },
            ),
        ) + modal("modalAjoutDependant", "Ajouter un dépendant", dependantForm(false)) + modal("modalModifDependant", "Modifier un dépendant", dependantForm(true))
        "rapports" -> card("Cotisations Validées", "<h3>${money(paid(m, "Validé"))}</h3>") + card("En Attente de Validation", "<h3>${money(paid(m, "En attente"))}</h3>") +
            card("Tranches Rejetées", "<h3>${money(paid(m, "Rejeté"))}</h3>") +
            card("Mon adhésion", "<img src=\"${m.getString("photo")}\">" + pairs("Nom Complet" to m.fullName(), "Effectif Couvert" to "$persons personne(s)")) +
            card(
                "Historique des paiements",
                table(
                    listOf("Date", "Montant", "Mode", "Référence", "Statut", "Preuve", "Reçu"),
                    payments.map { p ->
                        listOf(p.getString("date"), money(p.getDouble("montant")), p.getString("mode"), esc(p.getString("reference")), p.getString("statut"),
                            p.getString("preuve").takeIf { it.isNotEmpty() }?.let { link(it, "Voir") } ?: "-",
                            if (p.getString("statut") == "Validé") link("/uploads/recus/${p.getString("reference")}.pdf", "Voir") else "-")
                    },
                ),
            )
        "rapportsbons" -> {
            val months = bons.groupBy { it.getString("date").take(7) }.toSortedMap()
            val byFosa = bons.groupBy { it.getString("fosa") }
            card("Rapport analytique", "<p>Synthèse de vos bons de soin.</p>") +
                card("Statut des Bons", "<p>Bons par statut</p><canvas id=\"chartStatutBons\"></canvas><script>new Chart('chartStatutBons', { type: 'doughnut', data: { datasets: [{ data: [" +
                    listOf("Validé", "Rejeté", "En attente").joinToString(", ") { s -> "${bons.count { it.getString("statut") == s }}" } + "] }] } });</script>") +
                card("Évolution Mensuelle", "<p>Bons pris par mois</p><canvas id=\"chartEvolutionMensuelle\"></canvas><script>new Chart('chartEvolutionMensuelle', { type: 'line', data: { labels: " +
                    "${JSONArray(months.keys)}, datasets: [{ label: \"Bons\", data: ${JSONArray(months.values.map { it.size })} }] } });</script>") +
                card("Répartition des Bons", "<p>Bons par formation sanitaire</p><canvas id=\"chartFosa\"></canvas><script>const rawCounts = ${JSONArray(byFosa.values.map { it.size })};\n" +
                    "new Chart('chartFosa', { type: 'bar', data: { labels: ${JSONArray(byFosa.keys)}, datasets: [{ label: 'Nombre de Bons', data: rawCounts }] } });</script>")
        }
        "ges_bon" -> card(
            "Mes bons de soin",
            table(
                listOf("Date", "FOSA", "Bénéficiaire", "Motif", "Statut", "Reste dû", "Avis"),
                bons.map { b ->
                    listOf(b.getString("date"), b.getString("fosa"), esc(b.getString("beneficiaire")), esc(b.getString("motif")), b.getString("statut"), money(b.getDouble("reste")),
                        if (b.getString("statut") == "Validé") "<button type=\"button\" class=\"btn-donner-avis\" data-bon-id=\"${b.getInt("id")}\" data-fosa=\"${b.getString("fosa")}\">Donner mon avis</button>" else "")
                },
            ),
        ) + card(
            "Nouvelle demande de bon de soin",
            pairs("Nom Complet" to m.fullName(), "Matricule" to m.getString("matricule")) + "<form method=\"post\"><div class=\"mb-3\"><label class=\"form-label\">Bénéficiaire *</label>" +
                listOf("titulaire" to "Titulaire", "dependant" to "Dépendant").joinToString("") { (v, t) ->
                    "<div class=\"form-check\"><input type=\"radio\" id=\"bt_$v\" name=\"beneficiaire_type\" value=\"$v\" required><label for=\"bt_$v\">$t</label></div>"
                } + "</div>" + select("dependant_id", "Dépendant", validated(m).map { "${it.getInt("id")}" to esc(it.fullName()) }, "Choisir un dépendant", required = false) +
                select("fosa", "Formation sanitaire *", data.getJSONArray("fosas").let { a -> List(a.length()) { a.getString(it) to a.getString(it) } }, "Choisir une FOSA") +
                "<div class=\"mb-3\"><label for=\"motif\" class=\"form-label\">Motif</label><textarea id=\"motif\" name=\"motif\"></textarea></div>" + submit("demander_bon", "Envoyer la demande") + "</form>",
        ) + modal(
            "modalDonnerAvis", "Donner mon avis",
            "<form method=\"post\"><input type=\"hidden\" name=\"bon_id\">" + select("note", "Note *", (1..5).map { "$it" to "$it / 5" }, "Votre note") +
                "<div class=\"mb-3\"><label for=\"commentaire\" class=\"form-label\">Commentaire</label><textarea id=\"commentaire\" name=\"commentaire\"></textarea></div>" + submit("donner_avis", "Envoyer mon avis") + "</form>",
        )
        "carto" -> {
            val lat = m.getJSONObject("location").getDouble("latitude")
            val lon = m.getJSONObject("location").getDouble("longitude")
            card(
                "Ma position",
                "<p>Dernière position enregistrée : $lat, $lon</p><form method=\"post\">" + input("latitude", "Latitude", extra = "value=\"$lat\" required") +
                    input("longitude", "Longitude", extra = "value=\"$lon\" required") + submit("enregistrer_position", "Enregistrer") + "</form>",
            ) + card("Carte", "<iframe src=\"https://www.openstreetmap.org/export/embed.html?bbox=${String.format(Locale.ROOT, "%.3f,%.3f,%.3f,%.3f", lon - 0.01, lat - 0.01, lon + 0.01, lat + 0.01)}&amp;marker=$lat,$lon\"></iframe>")
        }
        "paie" -> {
            val due = due(m)
            (if (due > 0) "" else "<div class=\"alert alert-success\">Votre cotisation annuelle est intégralement réglée.</div><div class=\"alert alert-warning\">Les paiements sont verrouillés jusqu'à la prochaine période.</div>") +
                card(
                    "Informations de l'adhérent",
                    pairs(
                        "Nom Complet" to m.fullName(), "Genre" to m.getString("sexe"), "Téléphone" to m.getString("telephone"), "Cotisation mensuelle" to money(monthly(m)),
                        "Personnes facturables" to persons, "Tarif mensuel" to money(m.getDouble("tarif")), "Coût total annuel" to money(monthly(m) * 12),
                        "Cumul versé" to money(paid(m, "Validé")), "Reste à payer" to money(due),
                    ) + link("accueil.php", "Accueil"),
                ) + card("Personnes à charge", table(listOf("Nom Complet", "Lien", "Statut"), deps.map { listOf(esc(it.fullName()), it.getString("lien"), it.getString("statut")) })) +
                card(
                    "Historique des paiements",
                    table(
                        listOf("Date", "Montant", "Mode", "Statut", "Reçu"),
                        payments.map { p ->
                            listOf(p.getString("date"), money(p.getDouble("montant")), p.getString("mode"), p.getString("statut"),
                                if (p.getString("statut") == "Validé") link("/uploads/recus/${p.getString("reference")}.pdf", "Reçu") else "-")
                        },
                    ),
                ) + (if (due <= 0) "" else card(
                    "Soumettre un paiement",
                    "<form method=\"post\" enctype=\"multipart/form-data\">" + input("montant_total", "Montant total", extra = "value=\"${String.format(Locale.ROOT, "%.2f", due)}\" readonly") +
                        input("montant", "Montant *", "number", "step=\"0.01\" required") +
                        select("mode_paiement", "Mode de paiement *", listOf("M-Pesa", "Orange Money", "Airtel Money", "Banque").map { it to it }, "Choisir le mode") +
                        input("reference", "Référence") + input("preuve", "Preuve de paiement", "file") + submit("soumettre_paiement", "Soumettre") + "</form>",
                ))
        }
        "confi" -> card(
            "Conditions et termes",
            "<p>La couverture commence après le premier paiement validé.</p><p>Un bon de soin est valable sept jours dans la formation sanitaire choisie.</p>",
        )
        "manuel" -> card("Manuel d'utilisation de la plateforme", "<p>Cette plateforme vous permet de suivre votre adhésion, vos paiements et vos bons de soin.</p>") +
            card("Guide de l'adhérent", "<p>Le guide complet, pas à pas.</p>" + link("/uploads/manuel-adherent.pdf", "Télécharger le guide (PDF)"))
        // profil
        else -> card(
            "Mes informations et coordonnées",
            pairs(
                "Nom" to m.getString("nom"), "Postnom" to m.getString("postnom"), "Prénom" to m.getString("prenom"), "Sexe" to m.getString("sexe"), "Date de naissance" to m.getString("naissance"),
                "Téléphone" to m.getString("telephone"), "Email" to m.getString("email"), "Avenue" to m.getString("avenue"), "Quartier" to m.getString("quartier"), "Profession" to m.getString("profession"),
            ) + link("paie.php", "Ma cotisation"),
        ) + card("Membres de la famille validés", table(listOf("Nom Complet", "Lien"), validated(m).map { listOf(esc(it.fullName()), it.getString("lien")) })) +
            card("Mon adhésion", pairs("Matricule" to m.getString("matricule"), "Ville" to m.getString("ville"))) +
            card(
                "Changer le mot de passe",
                "<form method=\"post\">" + input("ancien_mdp", "Mot de passe actuel *", "password", "required") + input("nouveau_mdp", "Nouveau mot de passe *", "password", "required") +
                    input("confirmer_mdp", "Confirmer le mot de passe *", "password", "required") + submit("changer_mdp", "Modifier") + "</form>",
            )
    }
}
