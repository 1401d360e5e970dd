package com.sysalia.mymusanovi.data

/** Données normalisées d'une page espace membre. */
data class MemberCard(
    val title: String,
    val body: String,
    val alerts: List<String>,
    val tables: List<MemberTable>,
    val forms: List<MemberForm>,
    val links: List<MemberLink>,
    val mapUrl: String?,
    val photoUrl: String?
)
