/*
 * Describes one member form: target action, ordered fields, submit button data and a multipart
 * flag.
 */
package com.sysalia.mymusanovi.data

data class MemberForm(
    val action: String,
    val fields: List<MemberField>,
    val submitLabel: String,
    val multipart: Boolean,
    val submitName: String,
    val submitValue: String,
    val intro: String,
    val titleHint: String
)
