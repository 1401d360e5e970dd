/*
 * Reads the bundled content.json asset, parses it with org.json and builds one SiteContent value
 * from it. Small private helpers turn a missing string into "" and a missing array into an empty
 * one, so most absent fields give empty values instead of errors. Shared converters (toTextBlock,
 * toOfferGroup, toLegalPage) handle JSON shapes that repeat, such as FAQ entries and legal
 * sections. Only a missing "about", "terms" or "privacy" object, or an array element that is not
 * an object, makes loading fail with JSONException.
 */
package com.sysalia.mymusanovi.data

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * A missing key gives "" instead of throwing, as getString would.
 */
private fun JSONObject.req(key: String): String = optString(key, "")

/**
 * An absent or non-array value gives an empty array, so the index loops below simply run zero
 * times.
 */
private fun JSONObject.arr(key: String): JSONArray = optJSONArray(key) ?: JSONArray()

private fun JSONArray.strList(): List<String> = (0 until length()).map { optString(it, "") }

// FAQ entries carry "question" instead of "title".
private fun JSONObject.toTextBlock(): TextBlock {
    // ifBlank also falls back when "title" holds only whitespace; if both keys are missing the
    // title is "".
    val title = req("title").ifBlank { req("question") }
    return TextBlock(title, arr("paragraphs").strList(), arr("bullets").strList())
}

private fun JSONObject.toOfferPlan(): OfferPlan {
    return OfferPlan(
        name = req("name"),
        price = req("price"),
        badge = req("badge"),
        note = req("note"),
        features = arr("features").strList()
    )
}

private fun JSONObject.toOfferGroup(): OfferGroup {
    val items = arr("plans")
    // Every "plans" element must be a JSON object, or getJSONObject throws and the whole load
    // fails.
    return OfferGroup(req("title"), req("subtitle"), (0 until items.length()).map { items.getJSONObject(it).toOfferPlan() })
}

/** Reads the bundled content.json asset into [SiteContent]. */
fun loadContent(context: Context): SiteContent {
    // use closes the reader even if readText throws; the whole asset is read into memory at once.
    val text = context.assets.open("content.json")
        .bufferedReader()
        .use { it.readText() }
    // Malformed JSON throws JSONException here, before any section is built.
    val root = JSONObject(text)

    val services = run {
        val a = root.arr("services")
        (0 until a.length()).map {
            val o = a.getJSONObject(it)
            ServiceItem(o.req("title"), o.req("body"), o.arr("features").strList())
        }
    }

    val faq = run {
        val a = root.arr("faq")
        (0 until a.length()).map { a.getJSONObject(it).toTextBlock() }
    }

    // Unlike the optional sections, "about" is required: getJSONObject throws when it is absent.
    val about = root.getJSONObject("about")
    val statsArr = about.arr("stats")
    val valuesArr = about.arr("values")
    val partnersArr = about.arr("partners")
    val aboutContent = AboutContent(
        lead = about.optString("lead", ""),
        paragraphs = about.arr("paragraphs").strList(),
        stats = (0 until statsArr.length()).map { statsArr.getJSONObject(it).let { s -> s.req("value") to s.req("label") } },
        values = (0 until valuesArr.length()).map { valuesArr.getJSONObject(it).let { v -> v.req("title") to v.req("body") } },
        photo = about.optString("photo", ""),
        photoAlt = about.optString("photoAlt", ""),
        partners = (0 until partnersArr.length()).map { partnersArr.getJSONObject(it).let { p -> Partner(p.req("url"), p.req("name")) } }
    )

    val regionsArr = root.arr("regions")
    val regions = (0 until regionsArr.length()).map { i ->
        val r = regionsArr.getJSONObject(i)
        val groupsArr = r.arr("groups")
        OfferRegion(
            id = r.req("id"),
            label = r.req("label"),
            groups = (0 until groupsArr.length()).map { g -> groupsArr.getJSONObject(g).toOfferGroup() }
        )
    }
    // optJSONObject gives null when "family" is absent, so family stays null instead of failing.
    val family = root.optJSONObject("family")?.toOfferGroup()

    val testArr = root.arr("testimonials")
    val testimonials = (0 until testArr.length()).map { i ->
        val t = testArr.getJSONObject(i)
        Testimonial(
            quote = t.optString("quote", ""),
            date = t.optString("date", ""),
            stars = t.optInt("stars"),
            author = t.optString("author", ""),
            role = t.optString("role", ""),
            badge = t.optString("badge", "")
        )
    }

    // Both legal pages are required; either one missing aborts the load.
    val terms = root.getJSONObject("terms").toLegalPage()
    val privacy = root.getJSONObject("privacy").toLegalPage()

    val downloadsArr = root.arr("downloads")
    val downloads = (0 until downloadsArr.length()).map { i ->
        val d = downloadsArr.getJSONObject(i)
        DownloadItem(
            title = d.optString("title", ""),
            detail = d.optString("detail", ""),
            status = d.optString("status", ""),
            url = d.optString("url", ""),
            available = d.optBoolean("available", false)
        )
    }

    val quizArr = root.arr("quiz")
    val quiz = (0 until quizArr.length()).map { i ->
        val q = quizArr.getJSONObject(i)
        QuizQuestion(
            question = q.optString("question", ""),
            options = q.arr("options").strList(),
            correct = q.optInt("correct", 0)
        )
    }

    val mbi = root.arr("mbi").strList()

    val dictionaryArr = root.arr("dictionary")
    val dictionary = (0 until dictionaryArr.length()).map { i ->
        val e = dictionaryArr.getJSONObject(i)
        DictEntry(
            term = e.optString("term", ""),
            title = e.optString("title", ""),
            content = e.optString("content", "")
        )
    }

    val galleryArr = root.arr("gallery")
    val gallery = (0 until galleryArr.length()).map { i ->
        val g = galleryArr.getJSONObject(i)
        GalleryShot(
            title = g.optString("title", ""),
            image = g.optString("image", "")
        )
    }

    return SiteContent(
        services = services,
        faq = faq,
        about = aboutContent,
        regions = regions,
        family = family,
        testimonials = testimonials,
        terms = terms,
        privacy = privacy,
        downloads = downloads,
        quiz = quiz,
        mbi = mbi,
        dictionary = dictionary,
        gallery = gallery
    )
}

/**
 * Sections reuse toTextBlock, so a section may carry "question" in place of "title".
 */
private fun JSONObject.toLegalPage(): LegalPage {
    val sectionsArr = arr("sections")
    return LegalPage(
        updated = optString("updated", ""),
        title = optString("title", ""),
        intro = optString("intro", ""),
        sections = (0 until sectionsArr.length()).map { sectionsArr.getJSONObject(it).toTextBlock() }
    )
}
