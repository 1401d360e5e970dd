/*
 * Bundles lead and paragraph text, paired stats and values, a photo with alt text, and partners.
 */
package com.sysalia.mymusanovi.data

data class AboutContent(
    val lead: String,
    val paragraphs: List<String>,
    val stats: List<Pair<String, String>>,
    val values: List<Pair<String, String>>,
    val photo: String,
    val photoAlt: String,
    val partners: List<Partner>,
)
