package com.sysalia.mymusanovi.data

/**
 * Pairs a partner's name with its URL, both kept as plain strings.
 */
data class Partner(val url: String, val name: String)
