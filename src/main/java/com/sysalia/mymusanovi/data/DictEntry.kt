/*
 * Immutable record holding one dictionary item's term, title and content.
 */
package com.sysalia.mymusanovi.data

data class DictEntry(val term: String, val title: String, val content: String)
