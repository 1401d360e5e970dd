/*
 * Holds one article's title, date, body text, image list and share URL.
 */
package com.sysalia.mymusanovi.data

data class Article(
    val title: String,
    val date: String,
    val body: String,
    val images: List<String>,
    val shareUrl: String,
)
