/*
 * A labelled member link; slug and url each default to null.
 */
package com.sysalia.mymusanovi.data

data class MemberLink(
    val label: String,
    val slug: String? = null,
    val url: String? = null
)
