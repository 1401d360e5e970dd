/*
 * One listing entry: title, excerpt, date, image and link URL.
 */
package com.sysalia.mymusanovi.data

data class BlogCard(
    val title: String,
    val excerpt: String,
    val date: String,
    val image: String,
    val url: String,
)
