package com.sysalia.mymusanovi.data

/**
 * Service entry holding a title, body text and a list of feature strings.
 */
data class ServiceItem(val title: String, val body: String, val features: List<String>)
