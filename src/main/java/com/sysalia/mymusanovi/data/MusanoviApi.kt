/*
 * Handles every network exchange the app has with the website: logins, form posts, JSON endpoints,
 * reverse geocoding, and HTML scraping of blog, article, gallery and member pages. Every request
 * is built by request(), which adds fixed headers, and run by call(), which executes it
 * synchronously on the shared client. The public functions wrap this in
 * withContext(Dispatchers.IO), so they can be called from the main thread. The client's cookie jar
 * holds the PHP session that a login sets, so member calls depend on an earlier successful login.
 * syncWebCookies must run before a WebView opens a session page, and logout or logoutMember drops
 * that session.
 */
package com.sysalia.mymusanovi.data

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.webkit.CookieManager
import java.net.InetAddress
import java.net.URLEncoder
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Dns
import okhttp3.FormBody
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject
import org.jsoup.Jsoup

class MusanoviApi {
    /** Cookies de session de l’API, recopiés dans la WebView par [syncWebCookies]. */
    val cookies = MemoryCookieJar()

    /**
     * One client serves every call, so cookies set by a login response are sent on later requests.
     * Connecting may take up to 25 s and reading up to 40 s; past either limit the blocking
     * execute throws.
     */
    private val client = OkHttpClient.Builder()
        .cookieJar(cookies)
        .apply {
            // The musanovi.server setting (an origin such as http://127.0.0.1:8080) sends every
            // request there, path and query unchanged. The host name is kept and resolved to that
            // origin, so cookies stay filed under the site's host.
            System.getProperty("musanovi.server")?.toHttpUrl()?.let { server ->
                dns(object : Dns { override fun lookup(hostname: String) = listOf(InetAddress.getByName(server.host)) })
                addInterceptor { it.proceed(it.request().newBuilder().url(it.request().url.newBuilder().scheme(server.scheme).port(server.port).build()).build()) }
            }
        }
        .connectTimeout(25, TimeUnit.SECONDS)
        .readTimeout(40, TimeUnit.SECONDS)
        .build()

    private val jsonType = "application/json; charset=utf-8".toMediaType()

    /**
     * configure runs after the default headers are set, so callers can add a post body or extra
     * headers. It must return the builder, as post() and header() do.
     */
    private fun request(url: String, configure: Request.Builder.() -> Request.Builder = { this }): Request =
        Request.Builder().url(url).header("User-Agent", "myMusanovi/1.0 (Android; MUSANOVI)").header("Accept-Language", "fr").configure().build()

    /**
     * This call blocks, so it is only used inside the IO-dispatched functions below. The body is
     * read before the status check, so an error page with content still reaches the parser. Only a
     * non-2xx status with a blank body throws here, while network failures propagate as
     * exceptions.
     */
    private fun call(req: Request): String = client.newCall(req).execute().use { response ->
        val body = response.body?.string().orEmpty()
        if (!response.isSuccessful && body.isBlank()) error("Le serveur a répondu ${response.code}.")
        body
    }

    suspend fun loginMember(name: String, password: String): ApiMessage = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().add("users", name).add("password", password).add("validationv", "true").build()
        // Passing true selects the member branch of parseLogin.
        parseLogin(call(request("https://sysalia.com/SecteurInformel/check.php") { post(body) }), true)
    }

    suspend fun loginPro(email: String, password: String): ApiMessage = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().add("users", email).add("password", password).add("validationv", "true").build()
        parseLogin(call(request("https://sysalia.com/SysaliaDash/check.php") { post(body) }), false)
    }

    /**
     * Both login endpoints reply with JSON carrying a numeric status, and a non-JSON body makes
     * JSONObject throw. A status of 404 fails with the server's message. For members, 200 or 208
     * succeeds and points to the member home page. For pros, the status is looked up in
     * Site.proRoutes and the path found is appended to the dashboard base. Any other status fails.
     */
    private fun parseLogin(raw: String, member: Boolean): ApiMessage {
        val json = JSONObject(raw.trim())
        val status = json.optInt("status")
        val message = json.optString("message").ifBlank { "Réponse inattendue du serveur." }
        if (status == 404) return ApiMessage(false, message)
        if (member && (status == 200 || status == 208)) return ApiMessage(true, "Connexion réussie.", "https://sysalia.com/SecteurInformel/AdherentSoft/accueil.php")
        Site.proRoutes[status]?.takeIf { !member }?.let { return ApiMessage(true, "Connexion réussie.", "https://sysalia.com/SysaliaDash/$it") }
        return ApiMessage(false, message.ifBlank { "Réponse inattendue du serveur." })
    }

    /** Copie les cookies de l’API dans la WebView pour conserver la session HTML PHP. */
    fun syncWebCookies(url: String) {
        val manager = CookieManager.getInstance()
        manager.setAcceptCookie(true)
        cookies.loadForRequest(url.toHttpUrl()).forEach { manager.setCookie(url, "${it.name}=${it.value}; Path=${it.path}") }
        manager.flush()
    }

    /**
     * Clears both stores, the OkHttp jar and every WebView cookie, so no session remains in
     * either.
     */
    fun logout() {
        cookies.clear()
        CookieManager.getInstance().removeAllCookies(null)
        CookieManager.getInstance().flush()
    }

    suspend fun contact(noms: String, mail: String, objet: String, msg: String, captcha: String) = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().add("noms", noms).add("mail", mail).add("objet", objet).add("msg", msg).add("captcha", captcha).add("valider", "Envoyer").build()
        val html = call(request("https://sysalia.com/contact") { post(body) })
        // The contact page replies with HTML whose script sets a modal title and message, and
        // regexes pull both out. Success is read from the literal that the script compares with
        // "success". If no message is found, the result is a failure. Otherwise a title T and a
        // message M are joined as "T — M".
        val title = Regex("modalTitleEl\\.innerText = \"(.*?)\";").find(html)?.groupValues?.get(1)
        val message = Regex("modalMessageEl\\.innerText = \"(.*?)\";").find(html)?.groupValues?.get(1)
        val success = Regex("if \\(\"(.*?)\" === \"success\"\\)").find(html)?.groupValues?.get(1) == "success"
        if (message == null) ApiMessage(false, "Réponse inattendue du serveur.") else ApiMessage(success, listOfNotNull(title, message).joinToString(" — "))
    }

    suspend fun complaint(fields: Map<String, String>) = withContext(Dispatchers.IO) {
        // The caller's fields are sent with a fixed action value and an empty website_hp field
        // appended.
        val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) }; add("action", "ajouter_plainte"); add("website_hp", "") }.build()
        val html = call(request("https://sysalia.com/plaintes") { post(body) })
        // Takes up to 400 characters inside the first element whose class contains "alert". If
        // there is none, it falls back to a script innerText string. Jsoup then strips the tags.
        // Success means the text contains "succ" or "enregistr" in any case, so an empty or
        // unrecognised message counts as a failure.
        val message = Regex("class=\"[^\"]*alert[^\"]*\"[^>]*>([\\s\\S]{0,400}?)</").find(html)?.groupValues?.get(1)
            ?: Regex("innerText = \"(.*?)\" ").find(html)?.groupValues?.get(1)
        val text = message?.let { Jsoup.parse(it).text() }.orEmpty()
        ApiMessage(text.contains("succ", ignoreCase = true) || text.contains("enregistr", ignoreCase = true), text.ifBlank { "Le serveur n'a pas confirmé l'enregistrement." })
    }

    suspend fun appointment(fields: Map<String, String>) = withContext(Dispatchers.IO) {
        val body = FormBody.Builder().apply { fields.forEach { (name, value) -> add(name, value) } }.build()
        val raw = call(request("https://sysalia.com/forms/book-appointment.php") { post(body) })
        // Success requires a reply of exactly "OK", ignoring case. Jsoup strips any markup first,
        // and the trimmed raw body is used if that leaves nothing. Any other reply becomes the
        // error message, cut to 280 characters.
        val text = Jsoup.parse(raw).text().ifBlank { raw.trim() }
        if (text.equals("OK", ignoreCase = true)) ApiMessage(true, "Votre demande de rendez-vous administratif a bien été envoyée. Merci !") else ApiMessage(false, text.take(280).ifBlank { "Le formulaire du site n'a pas confirmé l'envoi." })
    }

    suspend fun saveLocation(payload: JSONObject) = withContext(Dispatchers.IO) {
        // Failures are caught, so the caller gets a Result holding either the body or the
        // exception, and nothing is thrown.
        runCatching { call(request("https://sysalia.com/save_location.php") { post(payload.toString().toRequestBody(jsonType)).header("Content-Type", "application/json") }) }
    }

    suspend fun saveAgent(payload: JSONObject): ApiMessage = withContext(Dispatchers.IO) {
        // Success comes from the JSON success field and is false when that field is absent. A
        // non-JSON body throws.
        val json = JSONObject(call(request("https://sysalia.com/save_agent_assistance.php") { post(payload.toString().toRequestBody(jsonType)).header("Content-Type", "application/json") }))
        ApiMessage(json.optBoolean("success"), json.optString("message").ifBlank { "Réponse du serveur reçue." })
    }

    suspend fun geocode(lat: Double, lon: Double): JSONObject = withContext(Dispatchers.IO) {
        // Reverse geocoding uses the public OpenStreetMap Nominatim service. The coordinates are
        // inserted as Double strings, so 4.32 and 15.31 give lat=4.32&lon=15.31.
        JSONObject(call(request("https://nominatim.openstreetmap.org/reverse?format=jsonv2&lat=$lat&lon=$lon") { header("Accept", "application/json") }))
    }

    /** Envoi multipart de « process_inscription.php » (natif, sans WebView). Les fichiers sont lus via ContentResolver. */
    suspend fun submitInscription(context: Context, fields: List<Pair<String, String>>, files: List<Triple<String, Uri, String>>): ApiMessage = withContext(Dispatchers.IO) {
        // Each file is read fully into memory while the body is built. An unreadable Uri therefore
        // throws before anything is sent. Each triple holds the field name, the Uri and the MIME
        // type.
        val builder = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
            fields.forEach { (name, value) -> addFormDataPart(name, value) }
            files.forEach { (name, uri, mime) ->
                val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Fichier illisible.")
                addFormDataPart(name, displayName(context, uri), bytes.toRequestBody(mime.toMediaType()))
            }
        }
        val json = JSONObject(call(request("https://sysalia.com/process_inscription.php") { post(builder.build()) }))
        // redirect_url is returned only when present and non-blank, and null otherwise.
        ApiMessage(json.optBoolean("success"), json.optString("message").ifBlank { "Réponse du serveur reçue." }, json.optString("redirect_url").ifBlank { null })
    }

    /**
     * Falls back to "document" when the query gives no cursor, no row, no such column, or a null
     * name.
     */
    private fun displayName(context: Context, uri: Uri): String = context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME).takeIf { it >= 0 }?.let(cursor::getString) else null
    } ?: "document"

    suspend fun blog(page: Int, search: String): BlogPage = withContext(Dispatchers.IO) {
        // The query is built by hand: page is added only from 2 upwards, and search is
        // URL-encoded. Page 2 with "eau potable" gives ?page=2&search=eau+potable. Page 1 with a
        // blank search requests the bare URL.
        val query = buildList {
            if (page > 1) add("page=$page")
            if (search.isNotBlank()) add("search=" + URLEncoder.encode(search, "UTF-8"))
        }.joinToString("&")
        // The base URI lets absUrl turn relative src and href values into absolute links.
        val doc = Jsoup.parse(call(request("https://sysalia.com/blog" + if (query.isEmpty()) "" else "?$query")), "https://sysalia.com")
        BlogPage(
            doc.select(".department-card").mapNotNull { card ->
                val link = card.selectFirst("h3 a") ?: return@mapNotNull null
                // Cards without an h3 link are skipped, and runs of whitespace in the date
                // collapse to single spaces.
                BlogCard(link.text().trim(), card.selectFirst("p")?.text().orEmpty(), card.selectFirst(".meta-date")?.text()?.replace(Regex("\\s+")," ")?.trim().orEmpty(), card.selectFirst("img")?.absUrl("src").orEmpty(), link.absUrl("href"))
            },
            doc.select("a[href*=page=]").mapNotNull { Regex("page=(\\d+)").find(it.attr("href"))?.groupValues?.get(1)?.toIntOrNull() }.distinct().sorted().ifEmpty { listOf(1) },
            page
        )
    }

    suspend fun article(url: String): Article = withContext(Dispatchers.IO) {
        val doc = Jsoup.parse(call(request(url)), url)
        // The title falls back to "Article". Jsoup's text() normalises newlines to spaces, so the
        // date is the whole text of the first .meta-date or p element if it contains "Publié", and
        // empty otherwise. Images come from #mainImage and thumbnails, or failing that from any
        // src containing Admin/Images, with duplicates removed.
        Article(doc.selectFirst("h1.department-title")?.text()?.trim().orEmpty().ifBlank { "Article" }, doc.selectFirst(".meta-date, p")?.text()?.lineSequence()?.firstOrNull { it.contains("Publié") }.orEmpty(), doc.selectFirst(".department-intro")?.text().orEmpty(), doc.select("#mainImage, .thumbnail-img").map { it.absUrl("src") }.ifEmpty { doc.select("img[src*=Admin/Images]").map { it.absUrl("src") } }.distinct(), url)
    }

    /** Lit une page de l'espace adhérent. */
    suspend fun loadMember(slug: String): MemberPage = withContext(Dispatchers.IO) {
        // The slug is inserted into a URL, so any slug with characters other than letters, digits
        // or underscore is replaced with accueil.
        val safe = slug.takeIf { it.matches(Regex("[A-Za-z0-9_]+")) } ?: "accueil"
        val url = MemberNav.url(safe)
        parseMemberHtml(safe, call(request(url)), url)
    }

    /** Soumet un formulaire de l'espace adhérent (multipart si le formulaire l'exige ou s'il y a des fichiers). */
    suspend fun submitMember(context: Context, slug: String, form: MemberForm, values: Map<String, String>, files: Map<String, Uri>): MemberPage = withContext(Dispatchers.IO) {
        val safe = slug.takeIf { it.matches(Regex("[A-Za-z0-9_]+")) } ?: "accueil"
        // A blank action posts back to the slug's own page.
        val action = form.action.ifBlank { MemberNav.url(safe) }
        // The form is sent URL-encoded when it is not multipart and has no files. Otherwise it is
        // sent as multipart, and text values whose names are also file fields are left out, so
        // each such field is sent once, as its file. The submit button's name and value are added
        // whenever the form names one.
        val raw = if (!form.multipart && files.isEmpty()) {
            val body = FormBody.Builder().apply {
                values.forEach { (name, value) -> add(name, value) }
                if (form.submitName.isNotBlank()) add(form.submitName, form.submitValue)
            }.build()
            call(request(action) { post(body) })
        } else {
            val builder = MultipartBody.Builder().setType(MultipartBody.FORM).apply {
                values.forEach { (name, value) -> if (name !in files) addFormDataPart(name, value) }
                if (form.submitName.isNotBlank()) addFormDataPart(form.submitName, form.submitValue)
                files.forEach { (name, uri) ->
                    val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: error("Fichier illisible.")
                    // The MIME type comes from the content provider and defaults to
                    // application/octet-stream.
                    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
                    addFormDataPart(name, displayName(context, uri), bytes.toRequestBody(mime.toMediaType()))
                }
            }
            call(request(action) { post(builder.build()) })
        }
        // A blank reply triggers a fresh GET of the same member page. Otherwise the reply is
        // parsed against the URL it was posted to.
        if (raw.isBlank()) loadMember(safe) else parseMemberHtml(safe, raw, action)
    }

    suspend fun logoutMember() = withContext(Dispatchers.IO) {
        // Any error from the server logout is dropped, and local cookies are cleared either way.
        runCatching { call(request(MemberNav.url("logout"))) }
        logout()
    }

    suspend fun gallery(): List<GalleryShot> = withContext(Dispatchers.IO) {
        // Items without an img are skipped, and the caption falls back to the alt text. Shots that
        // share an image URL are kept once.
        Jsoup.parse(call(request("https://sysalia.com/gallery")), "https://sysalia.com/gallery").select(".gallery-item").mapNotNull { item ->
            val image = item.selectFirst("img") ?: return@mapNotNull null
            GalleryShot(item.selectFirst("h4")?.text()?.trim().orEmpty().ifBlank { image.attr("alt") }, image.absUrl("src"))
        }.distinctBy { it.image }
    }
}
