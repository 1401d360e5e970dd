/*
 * Builds the Compose screens for the blog list, a single article, the photo gallery and the office
 * map. BlogScreen fetches the first blog page through MusanoviApi and passes a tapped card's url
 * to openArticle, and ArticleScreen fetches that article again by url. GalleryScreen needs no
 * network, because it shows the given shots and keeps the chosen shot in local state. MapScreen
 * and OfficeMap load a fixed embed url into ReadyWebView, which covers the web view with a loading
 * box until the page reports it has finished. All state lives in remember, so it is lost when a
 * screen leaves composition.
 */
package com.sysalia.mymusanovi.ui

import android.annotation.SuppressLint
import android.graphics.BitmapFactory
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.sysalia.mymusanovi.data.Article
import com.sysalia.mymusanovi.data.BlogPage
import com.sysalia.mymusanovi.data.GalleryShot
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.ui.theme.Line
import com.sysalia.mymusanovi.ui.theme.Mist

@Composable
fun BlogScreen(api: MusanoviApi, openArticle: (String) -> Unit) {
    // These three states work together: a set error wins over any page data, and loading hides
    // both.
    val blog = remember { mutableStateOf<BlogPage?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(true) }
    // Tapping Réessayer increments this counter, and the effect is keyed on it, so it runs again
    // (for example 0 becomes 1 and a new request starts).
    val retryKey = remember { mutableIntStateOf(0) }
    LaunchedEffect(retryKey.intValue) {
        // Both values are reset before the request so a retry shows the spinner rather than the
        // old error message.
        loading.value = true; error.value = null
        // This always asks for page 1 with the same fixed arguments. runCatching turns any thrown
        // exception into the error text, using the French fallback when the exception has no
        // message.
        runCatching { api.blog(1, "") }
            .onSuccess { blog.value = it }
            .onFailure { error.value = it.message ?: "Impossible de joindre le blog." }
        // Loading is cleared after either outcome, so the when below then chooses between error,
        // empty and list.
        loading.value = false
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 20.dp, vertical = 12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), horizontalAlignment = Alignment.Start) {
        Text("Notre blog et actualités", style = MaterialTheme.typography.headlineSmall)
        Text("Conseils de santé, guides pratiques et informations utiles.", style = MaterialTheme.typography.bodyMedium)
        // The order matters: loading is checked first, then error, then an empty page, so the list
        // branch only runs with a page that is present.
        when {
            loading.value -> Box(Modifier.weight(1f).fillMaxWidth()) { LoadingBox() }
            error.value != null -> EmptyBox("Blog indisponible", error.value!!, "Réessayer") { retryKey.intValue++ }
            // isNullOrEmpty covers both a missing page and a page with zero cards.
            blog.value?.cards.isNullOrEmpty() -> EmptyBox("Aucun article", "Aucun article n'est publié pour le moment.")
            else -> LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(bottom = 12.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
                // Each item is drawn by BlogItemContent, which reads its card from the page state by
                // index and passes only the article url on, so the article screen fetches its own
                // copy of the article.
                items(blog.value!!.cards.size) { BlogItemContent(blog, openArticle)(this, it) }
            }
        }
    }
}

@Composable
fun ArticleScreen(url: String, api: MusanoviApi, onBack: () -> Unit) {
    // There is no separate loading flag, because loading is inferred from both article and error
    // being null.
    val article = remember { mutableStateOf<Article?>(null) }
    val error = remember { mutableStateOf<String?>(null) }
    val context = LocalContext.current
    // The effect is keyed on url, so a different url starts a new fetch, and a failure stores the
    // message or the French fallback.
    LaunchedEffect(url) { runCatching { api.article(url) }.onSuccess { article.value = it }.onFailure { error.value = it.message ?: "Article introuvable." } }
    PageScaffold("Détails de l'article", onBack) { padding ->
        when {
            article.value == null && error.value == null -> Box(Modifier.fillMaxSize().padding(padding)) { LoadingBox() }
            // Checking error before the else means the else only runs with error null and article
            // set, so the `!!` below holds.
            error.value != null -> EmptyBox("Article indisponible", error.value!!)
            else -> {
                val item = article.value!!
                // Title, date, images, body and the share action, drawn by ArticleScreenContent.
                ScrollPage(padding) { ArticleScreenContent(item, context)(this) }
            }
        }
    }
}

@Composable
fun GalleryScreen(shots: List<GalleryShot>, onBack: () -> Unit) {
    // When this is null the grid is shown, and when it holds a shot that shot is shown full size.
    // Only the Retour button sets it back to null.
    val selected = remember { mutableStateOf<GalleryShot?>(null) }
    PageScaffold("Galerie", onBack) { padding ->
        if (selected.value != null) Column(Modifier.fillMaxSize().padding(padding).padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text(selected.value!!.title, style = MaterialTheme.typography.headlineSmall)
            // weight(1f) gives the image all the height left between the title and the button.
            BundledImage(selected.value!!.image, selected.value!!.title, Modifier.fillMaxWidth().weight(1f).clip(RoundedCornerShape(20.dp)), ContentScale.Fit)
            PrimaryButton("Retour à l'album") { selected.value = null }
        } else Column(Modifier.fillMaxSize().padding(padding)) {
            Text("Album des activités", Modifier.padding(start = 20.dp, top = 16.dp, end = 20.dp), style = MaterialTheme.typography.headlineSmall)
            // An empty list shows the empty box instead of an empty grid.
            if (shots.isEmpty()) EmptyBox("Aucune photo", "L'album est vide.")
            else LazyVerticalGrid(GridCells.Fixed(2), Modifier.fillMaxSize(), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                items(shots) { item ->
                    Surface(Modifier.fillMaxWidth().clickable { selected.value = item }, shape = RoundedCornerShape(18.dp), border = BorderStroke(1.dp, Line), color = MaterialTheme.colorScheme.surface) {
                        Column {
                            BundledImage(item.image, item.title, Modifier.fillMaxWidth().height(130.dp), ContentScale.Fit)
                            Text(item.title, modifier = Modifier.padding(10.dp), style = MaterialTheme.typography.labelMedium)
                        }
                    }
                }
            }
        }
    }
}

/**
 * An image shipped with the app: name is the asset path content.json gives (gallery/<file>.png under
 * src/main/assets), decoded once per name. A missing file leaves a plain mist box in its place.
 */
@Composable
fun BundledImage(name: String, contentDescription: String?, modifier: Modifier = Modifier, contentScale: ContentScale = ContentScale.Fit) {
    val context = LocalContext.current
    val bitmap = remember(name) { runCatching { context.assets.open(name).use { BitmapFactory.decodeStream(it) }.asImageBitmap() }.getOrNull() }
    if (bitmap != null) Image(bitmap, contentDescription, modifier, contentScale = contentScale) else Box(modifier.background(Mist))
}

@Composable
fun MapScreen(onBack: () -> Unit) {
    // This screen only places OfficeMap inside the shared page scaffold.
    PageScaffold("Cartographie", onBack) { OfficeMap() }
}

@Composable
fun OfficeMap() {
    // The embed url is fixed, so every call shows the same map view.
    val url = "https://www.google.com/maps/embed?pb=!1m18!1m12!1m3!1d3978.508210352514!2d0.0000!3d0.0000!2m3!1f0!2f0!3f0!3m2!1i1024!2i768!4f13.1!3m3!1m2!1s0x0%3A0x0!2sExample%20Office!5e0!3m2!1sfr!2scd!4v1700000000000!5m2!1sfr!2scd"
    // Height follows width at a 1.4 ratio, for example 350dp wide gives 250dp tall.
    ReadyWebView(url, Modifier.fillMaxWidth().aspectRatio(1.4f).clip(RoundedCornerShape(18.dp)))
}

@Composable
@SuppressLint("SetJavaScriptEnabled")
fun ReadyWebView(url: String, modifier: Modifier = Modifier, prepare: (WebView) -> Unit = {}) {
    // One state for the view's life: the page-finished callback, made once with the view, sets
    // it, and the update block clears it when the url changes.
    val ready = remember { mutableStateOf(false) }
    Box(modifier) { AndroidView(factory = {
        WebView(it).apply {
            // JavaScript and DOM storage are turned on for every page this view loads.
            settings.javaScriptEnabled = true; settings.domStorageEnabled = true
            // onPageFinished sets ready, which removes the loading overlay drawn below.
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    ready.value = true
                }
            }
            // The tag records the loaded url so the update block can tell when the url has
            // changed. prepare runs before loadUrl, so caller settings apply to the first load.
            tag = url; prepare(this); loadUrl(url)
        }
    }, modifier = Modifier.fillMaxSize(), update = {
        // Reload only when the view is bound to another url
        if (it.tag != url) { it.tag = url; ready.value = false; it.loadUrl(url) }
    })
        // The overlay is declared after AndroidView in the same Box, so it draws on top of it.
        // matchParentSize sizes it to the box without changing how the box is measured.
        if (!ready.value) Box(Modifier.matchParentSize().background(Mist)) { LoadingBox() } }
}

@Composable
fun LiveSpaceScreen(spaceTitle: String, targetUrl: String, api: MusanoviApi, onArticle: () -> Unit, onBack: () -> Unit) {
    // prepare runs before loadUrl, so the web view already holds the login's session cookies.
    PageScaffold(spaceTitle, onBack) { padding ->
        ReadyWebView(targetUrl, Modifier.fillMaxSize().padding(padding), prepare = { api.syncWebCookies(targetUrl) })
    }
}
