/*
 * Holds the company's contact details, web addresses and map embeds as compile-time constants,
 * plus a table mapping Pro types 200 to 208 to route paths. paquetsInformel turns a city name into
 * that city's Informal Sector packages, recognising the same three cities listed in
 * villesAutorisees. Nothing here changes at runtime.
 */
package com.sysalia.mymusanovi.data

/**
 * Informations publiques de l'entreprise et espaces Adhérent / Pro.
 * Le contenu long est dans [SiteContent].
 */
object Site {
    /**
     * PHONE is also built into WHATSAPP, so changing it changes that link too.
     */
    const val PHONE = "+243000000000"
    /**
     * Shown to users, kept apart from PHONE so the formatting can differ; both currently hold the
     * same value.
     */
    const val PHONE_DISPLAY = "+243000000000"
    const val EMAIL = "info@company.example"
    /**
     * Two literals joined with + still count as a compile-time constant, so const is allowed.
     */
    const val ADDRESS = "Boulevard de l'Exemple, 100, avenue Centrale, quartier Nord, " +
        "commune du Centre, Kinshasa, RD Congo"

    const val WHATSAPP = "https://wa.me/$PHONE"

    /** Logo (icône 120×120). */
    const val LOGO = "https://company.example/img/120.png"

    /** Logo du tableau de bord Pro (à utiliser sur les écrans Pro / Adhérent). */
    const val LOGO_SI = "https://company.example/Dashboard/assets/img/logoo.png"

    /** Cartes Google Maps intégrées. */
    const val MAP_OFFICE =
        "https://www.google.com/maps/embed?pb=YOUR_MAP_EMBED_ID"
    const val MAP_NETWORK =
        "https://www.google.com/maps/d/embed?mid=YOUR_MAP_ID"

    /** Espace Soins Adhérent (site web). */
    const val MEMBER_HOME = "https://company.example/SecteurInformel/AdherentSoft/accueil.php"

    /** Espace Pro. */
    const val ORIGIN = "https://company.example"

    /** Formulaire unique à télécharger. */
    const val PDF_FORM = "https://company.example/path/to/formulaire_unique.pdf"

    /** Routes Pro indexées par type (200..208). */
    val proRoutes: Map<Int, String> = mapOf(
        200 to "Admin/accueil",
        201 to "FOSA/accueil",
        202 to "DirOps/accueil",
        203 to "MedCal/accueil",
        204 to "Finances/accueil",
        205 to "PF/accueil",
        206 to "Supervision/accueil",
        207 to "IT/accueil",
        208 to "Antennes/accueil",
    )

    /**
     * These lowercase names are the keys that paquetsInformel looks for; each one gives a
     * non-empty package list there.
     */
    val villesAutorisees = listOf("kinshasa", "goma", "beni")

    /** Paquets Secteur Informel proposés selon la ville. */
    fun paquetsInformel(ville: String): List<Pair<String, String>> {
        // Lowercasing first lets "Goma" or "GOMA" match the lowercase keys.
        val key = ville.lowercase()
        // This is a substring test checked in order: "Ville de Goma" contains "goma" and gets
        // three packages. Each Pair is (value, label with monthly price). An unknown city gives an
        // empty list.
        return when {
            "kinshasa" in key -> listOf(
                "Soins de Base" to "Soins de Base (4 $ / mois)",
                "Soins Général" to "Soins Général (6 $ / mois)",
                "Soins Privilégié" to "Soins Privilégié (8 $ / mois)",
                "Soins Excellent" to "Soins Excellent (10 $ / mois)",
            )
            "goma" in key -> listOf(
                "Soins de Base" to "Soins de Base (4 $ / mois)",
                "Soins Privilégié" to "Soins Privilégié (6 $ / mois)",
                "Soins Excellent" to "Soins Excellent (8 $ / mois)",
            )
            "beni" in key -> listOf(
                "Soins de Base" to "Soins de Base (3 $ / mois)",
                "Soins Privilégié" to "Soins Privilégié (5 $ / mois)",
                "Soins Excellent" to "Soins Excellent (7 $ / mois)",
            )
            else -> emptyList()
        }
    }
}
