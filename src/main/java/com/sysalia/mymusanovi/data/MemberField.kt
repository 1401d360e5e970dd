/*
 * Describes one member-form input; options holds its choices as string pairs and may be empty.
 */
package com.sysalia.mymusanovi.data

data class MemberField(
    val name: String,
    val label: String,
    val type: String,
    val value: String,
    val required: Boolean,
    val options: List<Pair<String, String>>,
    val placeholder: String,
    val readOnly: Boolean
)
