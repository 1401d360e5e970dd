/*
 * parseMemberHtml on small pages: the rules of each slug pass, pages without content, and the forms
 * it replays (parseForm, expandForms).
 */
package com.sysalia.mymusanovi

import com.sysalia.mymusanovi.data.MemberLink
import com.sysalia.mymusanovi.data.MemberTable
import com.sysalia.mymusanovi.data.MemberTableRow
import com.sysalia.mymusanovi.data.parseMemberHtml
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class MemberPagesTest {
    private val base = "https://site.test/SecteurInformel/AdherentSoft/"

    /**
     * Wraps the content in a full document with a title and a div of class content, the shape a
     * member page has.
     */
    private fun page(slug: String, content: String) =
        parseMemberHtml(slug, "<html><head><title>Titre | Site</title></head><body><div class=\"content\">$content</div></body></html>", "$base$slug.php")

    private fun card(title: String, body: String) = "<div class=\"card\"><div class=\"card-header\">$title</div>$body</div>"

    /**
     * Chunks the arguments two by two into label paragraphs followed by value spans. For example,
     * pairs("Nom", "Ada") gives "<p>Nom</p><span>Ada</span>", which the parser reads back as "Nom
     * : Ada".
     */
    private fun pairs(vararg p: String) = p.toList().chunked(2).joinToString("") { "<p>${it[0]}</p><span>${it[1]}</span>" }

    @Test fun accueilKeepsTheDashboardWithoutMatriculeEmailOrBonLink() {
        val p = page(
            "accueil",
            card("Tableau de bord", pairs("Nom Complet", "Ada", "Matricule", "M1", "Adresse email", "a@b") + "<a href=\"paie.php\">Payer</a><a href=\"ges_bon.php\">Demander un bon</a>") +
                card("Actualités", "<p>Texte</p>"),
        )
        // Only the Nom Complet line survives and the dashboard title becomes empty. The paie.php
        // link becomes a MemberLink with slug "paie", the ges_bon link is dropped, and the
        // Actualités card is gone.
        assertEquals(listOf(Triple("", "Nom Complet : Ada", listOf(MemberLink("Payer", "paie")))), p.cards.map { Triple(it.title, it.body, it.links) })
    }

    @Test fun infosHidesContactsAndGivesEachDependantItsEditForm() {
        val p = page(
            "infos",
            card("Mes informations personnelles", pairs("Nom Complet", "Ada", "Genre", "F", "Ville", "Goma") + "<a href=\"accueil.php\">Accueil</a>") +
                card(
                    "Dépendants",
                    "<table><thead><tr><th>Nom Complet</th><th>Pièce</th></tr></thead><tbody><tr><td><img src=\"/uploads/1.jpg\">Jo</td><td><a href=\"/uploads/p1.pdf\">Pièce</a></td></tr></tbody></table>" +
                        "<button class=\"btn-edit-dependant\" data-id=\"1\" data-prenom=\"Jo\" data-nom=\"Lo\" data-sexe=\"M\">x</button><button class=\"btn-edit-dependant\" data-id=\"2\" data-prenom=\"Mo\" data-nom=\"Lo\">x</button>",
                ) +
                "<div class=\"modal\" id=\"modalModifDependant\"><form><input type=\"hidden\" name=\"id_dependant\"><input name=\"prenom\"><select name=\"sexe\"><option value=\"M\">M</option></select></form></div>",
        )
        // Destructuring expects the two cards in order; the modal form adds no card of its own, as
        // the size check confirms.
        val (info, deps) = p.cards
        // The title is shortened, Genre and Ville are dropped, and the accueil link is removed,
        // leaving an empty list.
        assertEquals(listOf("Mes informations", "Nom Complet : Ada", "[]"), listOf(info.title, info.body, "${info.links}"))
        // The image cell keeps its text Jo and its img src becomes the photo URL. The link-only
        // cell becomes "" and its href becomes the row's document URL.
        assertEquals(MemberTableRow(listOf("Jo", ""), "https://site.test/uploads/1.jpg", "https://site.test/uploads/p1.pdf"), deps.tables.single().rows.single())
        // Each btn-edit-dependant button yields one copy of the modal form, filled from its data-
        // attributes in field order id_dependant, prenom, sexe. The second button has no
        // data-sexe, so its sexe is "".
        assertEquals(listOf("Modifier Jo Lo" to listOf("1", "Jo", "M"), "Modifier Mo Lo" to listOf("2", "Mo", "")), deps.forms.map { f -> f.titleHint to f.fields.map { it.value } })
        assertEquals(2, p.cards.size)
    }

    @Test fun rapportsMergesMetricsAndDropsViewColumnsLinksAndIdentityTitle() {
        val p = page(
            "rapports",
            card("Cotisations Validées", "<h3>30,00 $</h3>") + card("Tranches Rejetées", "<h3>0,00 $</h3>") +
                card("Mon adhésion", "<img src=\"/uploads/me.jpg\">" + pairs("Effectif Couvert", "2")) +
                card(
                    "Historique",
                    "<table><thead><tr><th>Montant</th><th>Preuve</th><th>Reçu</th></tr></thead><tbody>" +
                        "<tr><td>30 $</td><td>x</td><td><a href=\"/uploads/r.pdf\">Voir</a></td></tr><tr><td>20 $</td><td>y</td><td>-</td></tr></tbody></table>",
                ),
        )
        // The two metric cards merge into one untitled card, one line each joined by a newline.
        // The identity card loses its title, and Historique keeps its title with an empty body.
        assertEquals(listOf("" to "Cotisations Validées : 30,00 $\nTranches Rejetées : 0,00 $", "" to "Effectif Couvert : 2", "Historique" to ""), p.cards.map { it.title to it.body })
        // The adhésion card's img does not become a photo here, unlike the dependant rows on
        // infos.
        assertNull(p.cards[1].photoUrl)
        assertEquals(listOf<MemberLink>(), p.cards[2].links)
        // Only the Montant column remains: Preuve and Reçu are dropped along with the Voir link.
        assertEquals(MemberTable(listOf("Montant"), listOf(MemberTableRow(listOf("30 $")), MemberTableRow(listOf("20 $")))), p.cards[2].tables.single())
    }

    @Test fun rapportsbonsDropsTheAnalyticCardAndWritesChartSeries() {
        val p = page(
            "rapportsbons",
            card("Rapport analytique", "<p>Intro</p>") +
                card("Statut des Bons", "<p>Statuts</p><canvas id=\"chartStatutBons\"></canvas><script>c = { data: [5, 1, 2] }</script>") +
                card("Évolution Mensuelle", "<p>Mois</p><canvas id=\"chartEvolutionMensuelle\"></canvas><script>c = { labels: [\"Jan\",\"Fév\"], datasets: [{ label: \"Bons\", data: [3,5] }] }</script>") +
                card("Répartition des Bons", "<p>FOSA</p><script>const rawCounts = [4,2]; c = { labels: [\"CS\",\"HGR\"], datasets: [{ label: 'Nombre de Bons' }] }</script>"),
        )
        // The analytic card is dropped. The status chart's data [5, 1, 2] are paired with three
        // fixed status labels, and the monthly chart pairs labels with its dataset data. The last
        // card has no dataset data, so its labels pair with rawCounts instead: CS gets 4 and HGR
        // gets 2.
        assertEquals(
            listOf("Statuts\nValidés/Accordés : 5\nRejetés : 1\nEn attente : 2", "Mois\nJan : 3\nFév : 5", "FOSA\nCS : 4\nHGR : 2"),
            p.cards.map { it.body },
        )
    }

    @Test fun gesBonDropsAvisFormsAndHiddenBonFields() {
        val p = page(
            "ges_bon",
            card("Mes bons", "<table><thead><tr><th>FOSA</th><th>Statut</th><th>Reste dû</th></tr></thead><tbody><tr><td>CS</td><td>Validé</td><td>0 $</td></tr></tbody></table>") +
                card("Mes bons - Demander un bon de soin", "<p>Statut : actif</p><p>Nom : Ada</p>") +
                "<button class=\"btn-donner-avis\" data-bon-id=\"7\" data-fosa=\"CS\">Donner mon avis</button>" +
                "<div class=\"modal\" id=\"modalDonnerAvis\"><form><input type=\"hidden\" name=\"bon_id\"><textarea name=\"commentaire\"></textarea></form></div>",
        )
        // The request card's title is cut after "Mes bons -" and its Statut line is dropped. The
        // avis button and modal produce no card on this slug.
        assertEquals(listOf("Mes bons" to "", "Mes bons -" to "Nom : Ada"), p.cards.map { it.title to it.body })
        // Statut and Reste dû columns are removed, leaving FOSA.
        assertEquals(MemberTable(listOf("FOSA"), listOf(MemberTableRow(listOf("CS")))), p.cards[0].tables.single())
    }

    @Test fun profilKeepsPersonalThenContactLinesAndFormCards() {
        val p = page(
            "profil",
            card("Mes informations et coordonnées", pairs("Téléphone", "099", "Profession", "X", "Nom", "Ada") + "<a href=\"paie.php\">Ma cotisation</a>") +
                card("Membres de la famille", "<form><input name=\"a\"></form>") + card("Mon adhésion", pairs("Matricule", "M1")) +
                card("Changer le mot de passe", "<form><input type=\"password\" name=\"nouveau_mdp\"></form>"),
        )
        // Only Nom and Téléphone remain, personal line first, then contact, so Nom moves ahead of
        // Téléphone. Profession, the family and adhésion cards go, and the password card stays
        // with an empty body.
        assertEquals(listOf("Informations personnelles" to "Nom : Ada\nTéléphone : 099", "Changer le mot de passe" to ""), p.cards.map { it.title to it.body })
        // The paie.php link is dropped from the personal card.
        assertEquals(listOf<MemberLink>(), p.cards[0].links)
    }

    @Test fun paieWhenPaidInFullBecomesOneSummaryCard() {
        val p = page(
            "paie",
            "<div class=\"alert\">Cotisation intégralement réglée.</div><div class=\"alert\">Paiements verrouillés.</div><div class=\"alert\">Bonjour</div>" +
                card("Informations", pairs("Nom Complet", "Ada", "Téléphone", "099", "Cotisation mensuelle", "10 $", "Coût total annuel", "120 $", "Cumul versé", "120 $")) +
                card("Historique", "<table><thead><tr><th>Montant</th></tr></thead><tbody><tr><td>120 $</td></tr></tbody></table>"),
        )
        val c = p.cards.single()
        // Because an alert says the cotisation is fully paid, the info and history cards fold into
        // one card. It keeps three lines: Nom Complet, Cotisation mensuelle and Cumul versé. The
        // paid alert moves onto that card, "Paiements verrouillés." disappears, and "Bonjour"
        // stays a page alert.
        assertEquals(listOf("Nom Complet : Ada\nCotisation mensuelle : 10 $\nCumul versé : 120 $", "[Cotisation intégralement réglée.]", "[Bonjour]"), listOf(c.body, "${c.alerts}", "${p.alerts}"))
    }

    @Test fun manuelDropsThePlatformIntro() {
        val p = page("manuel", card("Manuel d’utilisation de la plateforme", "<p>Bienvenue</p>") + card("Guide", "<p>PDF</p><a href=\"/uploads/g.pdf\">Guide</a>"))
        // The intro card is dropped, and the relative PDF href becomes an absolute url rather than
        // a slug.
        assertEquals(listOf("Guide" to listOf(MemberLink("Guide", url = "https://site.test/uploads/g.pdf"))), p.cards.map { it.title to it.links })
    }

    @Test fun pagesWithoutContentAreAnExpiredSessionOrTheServersText() {
        // A meta refresh with an empty body counts as an expired session: the title comes from the
        // slug and there are no cards.
        val expired = parseMemberHtml("profil", "<html><head><meta http-equiv=\"refresh\" content=\"0;URL=../\"></head><body></body></html>", "${base}profil.php")
        assertEquals(listOf("Profil", "La session a expiré. Reconnectez-vous.", "0"), listOf(expired.title, expired.notice, "${expired.cards.size}"))
        // Any other page without a content div becomes one card holding the body text with its
        // whitespace collapsed to single spaces, and no notice.
        val other = parseMemberHtml("confi", "<html><body><h1>Maintenance</h1>\n<p>Revenez   plus tard</p></body></html>", "${base}confi.php")
        assertEquals(listOf("Réponse du serveur" to "Maintenance Revenez plus tard"), other.cards.map { it.title to it.body })
        assertNull(other.notice)
    }

    @Test fun formsReplayEveryControlAsABrowserWould() {
        val form = page(
            "confi",
            card(
                "Formulaire",
                "<form action=\"save.php\"><label for=\"n\">Nom *</label><input id=\"n\" name=\"nom\" required value=\"Ada\"><label>Email</label><input type=\"EMAIL\" name=\"mail\">" +
                    "<input name=\"off\" disabled><input type=\"hidden\" name=\"h\" value=\"1\"><input name=\"ro\" readonly value=\"9\">" +
                    "<div><label class=\"form-label\">Genre</label><input type=\"radio\" name=\"g\" value=\"F\" id=\"gf\"><label for=\"gf\">Femme</label>" +
                    "<input type=\"radio\" name=\"g\" value=\"M\" id=\"gm\" checked><label for=\"gm\">Homme</label></div>" +
                    "<select name=\"s\"><option value=\"\" disabled>Choisir</option><option value=\"a\" selected>A</option></select><input type=\"checkbox\" name=\"c\" checked>" +
                    "<textarea name=\"t\">x</textarea><input type=\"file\" name=\"f\"><button type=\"submit\" disabled>Non</button><button type=\"submit\" name=\"go\" value=\"1\">Envoyer</button></form>",
            ),
        ).cards.single().forms.single()
        // The action resolves against the page URL, and the file input makes the form multipart.
        // The disabled submit button is skipped, so the named one gives the label, name and value.
        assertEquals(listOf("${base}save.php", "true", "Envoyer", "go", "1"), listOf(form.action, "${form.multipart}", form.submitLabel, form.submitName, form.submitValue))
        // The disabled input off is absent and the radio group g comes last. The type is
        // lowercased and the label comes from a for-label or the preceding label, else the name.
        // "Nom *" loses its star and marks the field required, an unchecked-value checkbox gives
        // "on", and the checked radio gives M.
        assertEquals(
            listOf(
                "nom text Nom Ada true false", "mail email Email  false false", "h hidden h 1 false false", "ro text ro 9 false true",
                "s select s a false false", "c checkbox c on false false", "t textarea t x false false", "f file f  false false", "g radio Genre M false false",
            ),
            form.fields.map { "${it.name} ${it.type} ${it.label} ${it.value} ${it.required} ${it.readOnly}" },
        )
        // The disabled empty option is left out of the options, and radio choices take the text of
        // their for-labels.
        assertEquals(listOf(listOf("a" to "A"), listOf("F" to "Femme", "M" to "Homme")), form.fields.filter { it.options.isNotEmpty() }.map { it.options })
        assertEquals("Choisir", form.fields.first { it.name == "s" }.placeholder)

        val modals = page(
            "confi",
            "<button class=\"btn-donner-avis\" data-bon-id=\"7\" data-fosa=\"CS Goma\"></button>" +
                "<div class=\"modal\" id=\"modalDonnerAvis\"><form><input type=\"hidden\" name=\"bon_id\"><input name=\"note\"></form></div>" +
                "<div class=\"modal\" id=\"modalModifDependant\"><form><input name=\"prenom\"></form></div>" +
                "<div class=\"modal\" id=\"autre\"><h5 class=\"modal-title\">Ajouter</h5><form><input name=\"x\"></form></div>",
        )
        // The avis modal is titled from data-fosa and gets bon_id from data-bon-id. The dependant
        // modal has no matching button, so it gives no card. Any other modal is titled from its
        // h5, with its first field left empty.
        assertEquals(listOf("Donner mon avis — CS Goma" to "7", "Ajouter" to ""), modals.cards.map { it.title to it.forms.single().fields.first().value })
    }
}
