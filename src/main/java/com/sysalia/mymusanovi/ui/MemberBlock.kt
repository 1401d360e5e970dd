/*
 * Models a member card block as either one full card or a list of stats cards.
 */
package com.sysalia.mymusanovi.ui

import com.sysalia.mymusanovi.data.MemberCard

/** Bloc de cartes membre : une grande carte seule ou un groupe de cartes. */
internal sealed interface MemberBlock {
    data class Full(val card: MemberCard) : MemberBlock
    data class Stats(val cards: List<MemberCard>) : MemberBlock
}
