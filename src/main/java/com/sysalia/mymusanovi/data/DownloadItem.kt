/*
 * Immutable record describing one downloadable item and whether it is available.
 */
package com.sysalia.mymusanovi.data

data class DownloadItem(
    val title: String,
    val detail: String,
    val status: String,
    val url: String,
    val available: Boolean
)
