/*
 * Holds a table as its header labels plus the rows beneath them.
 */
package com.sysalia.mymusanovi.data

data class MemberTable(val headers: List<String>, val rows: List<MemberTableRow>)
