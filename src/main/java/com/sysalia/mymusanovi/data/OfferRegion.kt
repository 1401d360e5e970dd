package com.sysalia.mymusanovi.data

/**
 * A region with an id and label, owning its list of offer groups.
 */
data class OfferRegion(val id: String, val label: String, val groups: List<OfferGroup>)
