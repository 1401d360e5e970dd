/*
 * Immutable record pairing a gallery title with its image string.
 */
package com.sysalia.mymusanovi.data

data class GalleryShot(val title: String, val image: String)
