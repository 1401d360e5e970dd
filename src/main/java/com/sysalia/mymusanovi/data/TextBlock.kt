package com.sysalia.mymusanovi.data

/** Un bloc de texte : titre, paragraphes et puces. */
data class TextBlock(val title: String, val paragraphs: List<String>, val bullets: List<String>)
