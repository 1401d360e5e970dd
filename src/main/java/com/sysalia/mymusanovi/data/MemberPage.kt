/*
 * Immutable value holding one member page's slug, title, alert messages, cards and an optional
 * notice.
 */
package com.sysalia.mymusanovi.data

data class MemberPage(val slug: String, val title: String, val alerts: List<String>, val cards: List<MemberCard>, val notice: String?)
