/*
 * Holds the fixed member navigation list and maps slugs to display labels and page addresses.
 */
package com.sysalia.mymusanovi.data

/** Navigation latérale membre. */
object MemberNav {

    /** (slug, libellé, groupe). slug = nom du fichier PHP sans extension. */
    val items = listOf(
        Item("accueil", "Tableau de bord", ""),
        Item("infos", "Mes informations", "Infos personnelles"),
        Item("rapports", "Rapports finances", "Infos personnelles"),
        Item("rapportsbons", "Rapports bons", "Infos personnelles"),
        Item("ges_bon", "Bons de soin", "Gestion"),
        Item("carto", "Cartographie", "Gestion"),
        Item("paie", "Paiement", "Gestion"),
        Item("confi", "Conditions et termes", "Broadcast"),
        Item("manuel", "Manuel", "Tutos"),
        Item("profil", "Profil", "Compte")
    )

    /**
     * Returns the first matching item's label; an unknown slug falls back to itself with
     * underscores turned into spaces, so "a_b" gives "a b".
     */
    fun label(slug: String): String =
        items.find { it.slug == slug }?.label ?: slug.replace('_', ' ')

    /**
     * Inserts the slug unchanged into a fixed address, without checking it against items. The
     * host is the one whose check.php sets the session cookie the pages need.
     */
    fun url(slug: String): String =
        "https://sysalia.com/SecteurInformel/AdherentSoft/$slug.php"

    data class Item(val slug: String, val label: String, val group: String)
}
