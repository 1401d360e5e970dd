/*
 * One customer review with its rating, author and display badge.
 */
package com.sysalia.mymusanovi.data

data class Testimonial(val quote: String, val date: String, val stars: Int, val author: String, val role: String, val badge: String)
