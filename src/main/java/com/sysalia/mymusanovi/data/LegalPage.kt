/*
 * Holds one legal page: its strings plus its TextBlock sections, in order.
 */
package com.sysalia.mymusanovi.data

data class LegalPage(
    val updated: String,
    val title: String,
    val intro: String,
    val sections: List<TextBlock>
)
