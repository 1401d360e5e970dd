package com.sysalia.mymusanovi.data

/**
 * Groups a list of offer plans under a title and subtitle.
 */
data class OfferGroup(val title: String, val subtitle: String, val plans: List<OfferPlan>)
