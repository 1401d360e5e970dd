/*
 * Holds navigation route strings; most are fixed paths, while Space and Article are templates with
 * query arguments in braces.
 */
package com.sysalia.mymusanovi.ui

/** Routes de navigation de l'application. */
object Routes {
    const val Home = "home"
    const val Services = "services"
    const val Map = "map"
    const val Offers = "offers"
    const val More = "more"
    const val ProLogin = "pro"
    const val MemberLogin = "membre"
    const val Appointment = "appointment"
    /**
     * A caller builds the real route by replacing title and url with encoded values.
     */
    const val Space = "espace?title={title}&url={url}"
    /**
     * Same query pattern as Space, carrying only a url argument.
     */
    const val Article = "article?url={url}"
    const val About = "about"
    const val Blog = "blog"
    const val TestIa = "testia"
    const val Inscription = "inscription"
    const val Testimonials = "temoignages"
    const val Contact = "contact"
    const val Faq = "faq"
    const val Complaints = "complaints"
    const val Gallery = "gallery"
    const val Downloads = "downloads"
    const val Privacy = "confidentialite"
    const val Terms = "conditions"
}
