/*
 * Stand-in for the mutual's website and for the reverse-geocoding service, neither of which can be
 * reached here. A small HTTP server on 127.0.0.1 (a free port) answers the paths the app calls, in
 * the shapes MusanoviApi reads, with its state in memory seeded from stubs/site.json. Tests and the
 * run command start it in-process and point the app at it with the musanovi.server property.
 */
package com.sysalia.mymusanovi.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class SiteStub(seed: File = File("stubs/site.json")) {
    val data = JSONObject(seed.readText())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val origin get() = "http://127.0.0.1:${server.address.port}"

    /** What the forms sent, kept for anyone who checks the stub's state. */
    val contacts = mutableListOf<Map<String, String>>()
    val complaints = mutableListOf<Map<String, String>>()
    val appointments = mutableListOf<Map<String, String>>()
    val locations = mutableListOf<Map<String, String>>()
    val agents = mutableListOf<Map<String, String>>()
    val inscriptions = mutableListOf<Pair<Map<String, String>, Map<String, Pair<String, ByteArray>>>>()

    /** Session id → signed-in account. */
    val sessions = mutableMapOf<String, JSONObject>()

    init {
        server.createContext("/") { ex ->
            val res = runCatching { route(Call(ex)) }.getOrElse { Reply(500, "text/plain", "Erreur interne : ${it.message}") }
            res.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            ex.responseHeaders.add("Content-Type", "${res.type}; charset=utf-8")
            val bytes = res.body.toByteArray()
            ex.sendResponseHeaders(res.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
    }

    fun start() = apply { server.start(); System.setProperty("musanovi.server", origin) }

    fun stop() = server.stop(0)

    class Reply(val status: Int, val type: String, val body: String, val headers: MutableMap<String, String> = mutableMapOf())

    /** One request: path, query, cookies, form fields (URL-encoded, multipart or JSON) and uploaded files. */
    class Call(ex: HttpExchange) {
        val method: String = ex.requestMethod
        val path: String = ex.requestURI.path
        val query = decode(ex.requestURI.rawQuery.orEmpty())
        val cookies = ex.requestHeaders["Cookie"].orEmpty().flatMap { it.split(";") }
            .map { it.trim().split("=", limit = 2) }.filter { it.size == 2 }.associate { it[0] to it[1] }
        private val contentType = ex.requestHeaders.getFirst("Content-Type").orEmpty()
        private val raw = ex.requestBody.readBytes()
        val text = String(raw, Charsets.UTF_8)
        val files = mutableMapOf<String, Pair<String, ByteArray>>()
        val form: Map<String, String> = when {
            contentType.startsWith("multipart/") -> multipart(contentType.substringAfter("boundary=").trim('"'))
            contentType.contains("json") -> JSONObject(text).let { o -> o.keys().asSequence().associateWith { o.get(it).toString() } }
            else -> decode(text)
        }

        operator fun get(name: String) = form[name].orEmpty().trim()

        private fun multipart(boundary: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val body = String(raw, Charsets.ISO_8859_1)
            body.split("--$boundary").drop(1).filterNot { it.startsWith("--") }.forEach { part ->
                val head = part.substringBefore("\r\n\r\n")
                val content = part.substringAfter("\r\n\r\n").removeSuffix("\r\n")
                val name = Regex("name=\"([^\"]*)\"").find(head)?.groupValues?.get(1) ?: return@forEach
                val file = Regex("filename=\"([^\"]*)\"").find(head)?.groupValues?.get(1)
                if (file != null) files[name] = file to content.toByteArray(Charsets.ISO_8859_1)
                else out[name] = String(content.toByteArray(Charsets.ISO_8859_1), Charsets.UTF_8)
            }
            return out
        }

        companion object {
            fun decode(s: String) = s.split("&").filter { it.isNotEmpty() }.associate {
                URLDecoder.decode(it.substringBefore("="), "UTF-8") to URLDecoder.decode(it.substringAfter("=", ""), "UTF-8")
            }
        }
    }

    internal fun html(body: String, status: Int = 200) = Reply(status, "text/html", "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>$body</body></html>")

    internal fun json(o: JSONObject, status: Int = 200) = Reply(status, "application/json", o.toString())

    internal fun esc(s: String) = s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")

    internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /** The account of the request's session cookie, or null without one. */
    fun account(call: Call): JSONObject? = call.cookies["PHPSESSID"]?.let { sessions[it] }

    /** Opens a session for the account and sets its cookie on the reply. */
    fun signIn(account: JSONObject, reply: Reply) = reply.apply {
        val id = UUID.randomUUID().toString().replace("-", "")
        sessions[id] = account
        headers["Set-Cookie"] = "PHPSESSID=$id; Path=/"
    }

    private fun route(call: Call): Reply = when {
        call.path == "/blog" -> blog(call)
        call.path == "/blog/article" -> article(call)
        call.path == "/gallery" -> gallery()
        call.path == "/contact" && call.method == "POST" -> contact(call)
        call.path == "/plaintes" && call.method == "POST" -> complaint(call)
        call.path == "/forms/book-appointment.php" && call.method == "POST" -> appointment(call)
        call.path == "/reverse" -> reverse(call)
        call.path == "/save_location.php" -> json(JSONObject().put("success", true).also { locations += call.form })
        call.path == "/save_agent_assistance.php" -> agent(call)
        call.path == "/process_inscription.php" -> inscription(call)
        call.path == "/SysaliaDash/check.php" -> proLogin(call)
        call.path.startsWith("/SecteurInformel/") -> member(call)
        else -> html("<h1>Page introuvable</h1>", 404)
    }

    private val pageSize = 3

    /** Articles matching the search, in site.json's order (newest first), a page at a time, with links to every page. */
    private fun blog(call: Call): Reply {
        val search = call.query["search"].orEmpty().trim()
        val found = data.getJSONArray("articles").objects().filter {
            search.isEmpty() || it.getString("title").contains(search, true) || it.getString("excerpt").contains(search, true)
        }
        val pages = maxOf(1, (found.size + pageSize - 1) / pageSize)
        val page = (call.query["page"]?.toIntOrNull() ?: 1).coerceIn(1, pages)
        val cards = found.drop((page - 1) * pageSize).take(pageSize).joinToString("") {
            "<div class=\"department-card\"><img src=\"${it.getString("image")}\" alt=\"\"><h3><a href=\"/blog/article?id=${it.getInt("id")}\">${esc(it.getString("title"))}</a></h3>" +
                "<p>${esc(it.getString("excerpt"))}</p><span class=\"meta-date\">Publié le ${it.getString("date")}</span></div>"
        }
        val links = if (pages < 2) "" else (1..pages).joinToString("") { "<a href=\"/blog?page=$it${if (search.isEmpty()) "" else "&search=$search"}\">$it</a>" }
        return html("<section>$cards</section><nav class=\"pagination\">$links</nav>")
    }

    private fun article(call: Call): Reply {
        val a = data.getJSONArray("articles").objects().find { it.getInt("id").toString() == call.query["id"] }
            ?: return html("<h1>Article introuvable</h1>", 404)
        return html(
            "<h1 class=\"department-title\">${esc(a.getString("title"))}</h1><p class=\"meta-date\">Publié le ${a.getString("date")}</p>" +
                "<img id=\"mainImage\" src=\"${a.getString("image")}\"><div class=\"department-intro\">${esc(a.getString("body"))}</div>",
        )
    }

    private fun gallery() = html(
        data.getJSONArray("gallery").objects().joinToString("") {
            "<div class=\"gallery-item\"><img src=\"${it.getString("image")}\" alt=\"${esc(it.getString("title"))}\"><h4>${esc(it.getString("title"))}</h4></div>"
        },
    )

    /** The contact page shows its answer in a modal whose script the app reads. */
    private fun contact(call: Call): Reply {
        val missing = listOf("noms", "mail", "objet", "msg").any { call[it].isEmpty() }
        val (status, title, message) = when {
            missing -> Triple("error", "Erreur", "Veuillez remplir tous les champs.")
            !call["mail"].contains("@") -> Triple("error", "Erreur", "Adresse e-mail invalide.")
            call["captcha"] != "6" -> Triple("error", "Erreur", "Réponse anti-robot incorrecte.")
            else -> Triple("success", "Merci", "Votre message a bien été envoyé.").also { contacts += call.form }
        }
        return html(
            "<div id=\"modal\"></div><script>modalTitleEl.innerText = \"$title\";\nmodalMessageEl.innerText = \"$message\";\n" +
                "if (\"$status\" === \"success\") { modal.classList.add(\"ok\"); }</script>",
        )
    }

    private fun complaint(call: Call): Reply {
        val required = listOf("titre_plainte", "nom_plaignant", "numero", "email", "date_plainte", "explication")
        val (kind, text) = when {
            call["action"] != "ajouter_plainte" || call["website_hp"].isNotEmpty() -> "danger" to "Requête refusée."
            required.any { call[it].isEmpty() } -> "danger" to "Tous les champs sont obligatoires."
            call["captcha_reponse"] != "6" -> "danger" to "La vérification anti-robot a échoué."
            else -> "success" to "Votre plainte a été enregistrée avec succès.".also { complaints += call.form }
        }
        return html("<div class=\"alert alert-$kind\">$text</div>")
    }

    private fun appointment(call: Call): Reply {
        val missing = listOf("name", "email", "phone", "department", "date", "profile").filter { call[it].isEmpty() }
        if (missing.isNotEmpty()) return Reply(200, "text/plain", "Champs obligatoires manquants : ${missing.joinToString(", ")}")
        appointments += call.form
        return Reply(200, "text/plain", "OK")
    }

    /** Nominatim-shaped address of the nearest place of the stub's table. */
    private fun reverse(call: Call): Reply {
        // A missing or non-numeric lat or lon throws here, and route's runCatching turns that into
        // a 500 plain-text reply, unlike Nominatim, which answers a bad reverse query with an
        // error message of its own.
        val lat = call.query["lat"]!!.toDouble()
        val lon = call.query["lon"]!!.toDouble()
        // The stub picks the place whose stored lat and lon are nearest by summed squared degree
        // differences over site.json's fixed table, so it always names one of those places however
        // far away the point is, unlike Nominatim, which searches its map data and can answer that
        // nothing was found.
        val place = data.getJSONArray("places").objects().minBy {
            Math.pow(it.getDouble("lat") - lat, 2.0) + Math.pow(it.getDouble("lon") - lon, 2.0)
        }
        // The reply echoes the queried coordinates and carries only the stored address, unlike
        // Nominatim, whose reverse answer gives the matched place's own coordinates along with
        // further fields such as display_name.
        return json(JSONObject().put("lat", "$lat").put("lon", "$lon").put("address", place.getJSONObject("address")))
    }

    private fun agent(call: Call): Reply {
        if (listOf("nom", "telephone", "ville").any { call[it].isEmpty() }) {
            return json(JSONObject().put("success", false).put("message", "Nom, téléphone et ville sont obligatoires."))
        }
        agents += call.form
        return json(JSONObject().put("success", true).put("message", "Un agent vous contactera très bientôt."))
    }

    /** Checks the fields the chosen sector needs and the documents, then keeps the inscription. */
    private fun inscription(call: Call): Reply {
        val required = listOf("city", "sector", "nom", "prenom", "naissance", "telephone", "paiement") + when (call["sector"]) {
            "formel" -> listOf("nomOrganisation", "fonction", "paquetFormel")
            "informel" -> listOf("typeActivite", "paquetInformel")
            else -> listOf("paquetFamille")
        } + if (call["paiement"] == "Banque") listOf("banque") else listOf("operateur", "numeroPaiement")
        val documents = listOf("piece", "photo") + if (call["paiement"] == "Banque") listOf("bordereau") else emptyList()
        val reason = required.firstOrNull { call[it].isEmpty() }?.let { "Le champ $it est obligatoire." }
            ?: documents.firstOrNull { it !in call.files }?.let { "Le document $it est manquant." }
            ?: "La déclaration sur l'honneur doit être acceptée.".takeIf { call["honneur"] != "true" }
        if (reason != null) return json(JSONObject().put("success", false).put("message", reason))
        inscriptions += call.form to call.files.toMap()
        return json(JSONObject().put("success", true).put("message", "Inscription enregistrée. Numéro de dossier : ${inscriptions.size}.").put("redirect_url", "/merci.php"))
    }

    /** Pro accounts answer their type (200–208), which the app maps to its dashboard. */
    private fun proLogin(call: Call): Reply {
        val pro = data.getJSONArray("pros").objects().find { it.getString("email").equals(call["users"], true) && it.getString("password") == call["password"] }
            ?: return json(JSONObject().put("status", 404).put("message", "Email ou mot de passe incorrect."))
        return signIn(pro, json(JSONObject().put("status", pro.getInt("type")).put("message", "Connexion réussie")))
    }
}
