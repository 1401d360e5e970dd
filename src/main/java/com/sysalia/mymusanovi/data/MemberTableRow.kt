/*
 * One table row's cell texts, with optional photo and piece URLs defaulting to null.
 */
package com.sysalia.mymusanovi.data

data class MemberTableRow(val cells: List<String>, val photoUrl: String? = null, val pieceUrl: String? = null)
