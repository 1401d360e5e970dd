package com.sysalia.mymusanovi.data

/**
 * One plan's name, price, badge, note and feature list, all held as strings.
 */
data class OfferPlan(val name: String, val price: String, val badge: String, val note: String, val features: List<String>)
