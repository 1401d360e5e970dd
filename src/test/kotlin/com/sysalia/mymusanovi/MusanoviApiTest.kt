/*
 * The rules MusanoviApi applies to the site's answers, against a tiny server that gives whatever
 * answer a case needs and keeps the address each call asked for.
 */
package com.sysalia.mymusanovi

import android.content.ContextWrapper
import com.sun.net.httpserver.HttpServer
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MusanoviApi
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Test

class MusanoviApiTest {
    /**
     * Sets the shared reply that the server sends to the next request, then runs the suspend call
     * on the api and blocks until it returns. Because reply, asked and form are companion fields
     * shared by every test here, these tests must not run concurrently.
     */
    private fun <T> answer(body: String, status: Int = 200, call: suspend MusanoviApi.() -> T): T {
        reply = status to body
        return runBlocking { api.call() }
    }

    private fun msg(ok: Boolean, text: String) = ApiMessage(ok, text)

    /**
     * The title and message from the modal script are joined with " — ". ok is true only when the
     * status literal compared in the script is "success". A page without the script gives the
     * unexpected-answer message, and an HTTP 500 throws with the code in its message.
     */
    @Test fun contactReadsTheModalScript() {
        fun modal(status: String) = "<script>modalTitleEl.innerText = \"Merci\";\nmodalMessageEl.innerText = \"Bien reçu.\";\nif (\"$status\" === \"success\") {}</script>"
        fun send(body: String, status: Int = 200) = answer(body, status) { contact("A", "a@b.cd", "O", "M", "6") }
        assertEquals(msg(true, "Merci — Bien reçu."), send(modal("success")))
        assertEquals(msg(false, "Merci — Bien reçu."), send(modal("error")))
        assertEquals(msg(false, "Réponse inattendue du serveur."), send("<p>Contact</p>"))
        // runCatching turns the thrown exception into a value, so its message can be compared.
        assertEquals("Le serveur a répondu 500.", runCatching { send("", 500) }.exceptionOrNull()?.message)
    }

    /**
     * Success is read from an alert-success block with its inner tags stripped, or from a script
     * setting innerText. Failure is read from an alert-danger block, and any other page counts as
     * unconfirmed.
     */
    @Test fun complaintSucceedsOnItsAlertText() {
        fun send(body: String) = answer(body) { complaint(mapOf("titre_plainte" to "T")) }
        assertEquals(msg(true, "Plainte enregistrée."), send("<div class=\"alert alert-success\"><b>Plainte enregistrée.</b></div>"))
        assertEquals(msg(false, "Champs manquants."), send("<div class=\"x alert-danger\">Champs manquants.</div>"))
        assertEquals(msg(true, "Succès !"), send("<script>el.innerText = \"Succès !\" ;</script>"))
        assertEquals(msg(false, "Le serveur n'a pas confirmé l'enregistrement."), send("<p>Plaintes</p>"))
        // form holds the raw posted body: the given field comes first, then action and an empty
        // website_hp field.
        assertEquals("action=ajouter_plainte&website_hp=", form.substringAfter("titre_plainte=T&"))
    }

    /**
     * A body whose trimmed text is "ok" succeeds. Any other text becomes the failure message, cut
     * to 280 characters, so 300 characters give 280. An empty body gives the fixed message.
     */
    @Test fun appointmentSucceedsOnlyOnOk() {
        fun send(body: String) = answer(body) { appointment(mapOf("name" to "N")) }
        assertEquals(true, send("<p> ok </p>").ok)
        assertEquals(msg(false, "Date manquante"), send("Date manquante"))
        assertEquals(280, send("x".repeat(300)).message.length)
        assertEquals(msg(false, "Le formulaire du site n'a pas confirmé l'envoi."), send(""))
    }

    /**
     * Page 2 and the search appear in the query, with the space encoded as "+". Page links 3, 2
     * and 2 give the distinct, sorted [2, 3]. The card without a link is dropped, and relative
     * image and article paths are made absolute. With page 1, a blank search and no page links,
     * the plain path is asked and the pages are [1].
     */
    @Test fun blogAsksItsPageAndReadsCardsAndLinks() {
        val cards = "<div class=\"department-card\"><img src=\"/img/a.jpg\"><h3><a href=\"/blog/article?id=7\"> Eau </a></h3><p>Boire.</p>" +
            "<span class=\"meta-date\">Publié le\n 01/02/2025</span></div><div class=\"department-card\"><h3>Sans lien</h3></div>"
        val page = answer("$cards<a href=\"/blog?page=3\">3</a><a href=\"/blog?page=2\">2</a><a href=\"?page=2\">2</a>") { blog(2, "eau potable") }
        assertEquals("/blog?page=2&search=eau+potable", asked)
        assertEquals(listOf(2, 3), page.pages)
        assertEquals("Eau|Boire.|Publié le 01/02/2025|https://sysalia.com/img/a.jpg|https://sysalia.com/blog/article?id=7", page.cards.single().run { "$title|$excerpt|$date|$image|$url" })
        assertEquals(listOf(1), answer(cards) { blog(1, " ") }.pages)
        assertEquals("/blog", asked)
    }

    /**
     * Items without an image are skipped, and a repeated image source is kept only the first time.
     * The title is the trimmed h4, or else the image's alt text.
     */
    @Test fun galleryScrapesItemsWithAnImageOnce() {
        val shots = answer(
            "<div class=\"gallery-item\"><img src=\"a.jpg\" alt=\"Alt A\"><h4> Remise </h4></div><div class=\"gallery-item\"><img src=\"b.jpg\" alt=\"Alt B\"></div>" +
                "<div class=\"gallery-item\"><img src=\"a.jpg\"><h4>Double</h4></div><div class=\"gallery-item\"><h4>Sans image</h4></div>",
        ) { gallery() }
        assertEquals(listOf("Remise|https://sysalia.com/a.jpg", "Alt B|https://sysalia.com/b.jpg"), shots.map { "${it.title}|${it.image}" })
    }

    /**
     * An empty action posts back to the page's own path under the member software. The body is the
     * given fields followed by the form's submit name and value, and the page text comes back as
     * one card body.
     */
    @Test fun memberFormWithoutActionPostsToItsOwnPage() {
        val postsBack = MemberForm("", emptyList(), "Envoyer", false, "go", "1", "", "")
        val page = answer("<p>Enregistré.</p>") { submitMember(ContextWrapper(null), "profil", postsBack, mapOf("nom" to "Ada"), emptyMap()) }
        assertEquals(listOf("/SecteurInformel/AdherentSoft/profil.php", "nom=Ada&go=1", "Enregistré."), listOf(asked, form, page.cards.single().body))
    }

    /**
     * One server serves the whole class, on a free loopback port (port 0). Every path records its
     * request URI and body into asked and form, then answers with reply.
     */
    companion object {
        var reply = 200 to ""
        var asked = ""
        var form = ""
        private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { ex ->
                asked = ex.requestURI.toString()
                form = String(ex.requestBody.readBytes())
                val bytes = reply.second.toByteArray()
                // A length of -1 tells HttpServer that no body follows; 0 would mean a chunked
                // body.
                ex.sendResponseHeaders(reply.first, if (bytes.isEmpty()) -1 else bytes.size.toLong())
                ex.responseBody.use { it.write(bytes) }
            }
            start()
        }

        // The api reads the server address once, when built; the app's own tests keep theirs.
        val api: MusanoviApi = System.getProperty("musanovi.server").let { before ->
            System.setProperty("musanovi.server", "http://127.0.0.1:${server.address.port}")
            // The property is cleared instead of restored when it was unset, since
            // System.setProperty rejects a null value.
            MusanoviApi().also { if (before == null) System.clearProperty("musanovi.server") else System.setProperty("musanovi.server", before) }
        }

        /**
         * Stops the server after every test in the class has run, without waiting for exchanges in
         * progress.
         */
        @AfterClass @JvmStatic fun stop() = server.stop(0)
    }
}
