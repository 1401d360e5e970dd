/*
 * One page of cards plus the available page numbers and the current one.
 */
package com.sysalia.mymusanovi.data

data class BlogPage(
    val cards: List<BlogCard>,
    val pages: List<Int>,
    val current: Int,
)
