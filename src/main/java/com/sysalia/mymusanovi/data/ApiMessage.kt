/*
 * Carries a success flag, a message and an optional redirect target.
 */
package com.sysalia.mymusanovi.data

data class ApiMessage(
    val ok: Boolean,
    val message: String,
    val redirect: String? = null,
)
