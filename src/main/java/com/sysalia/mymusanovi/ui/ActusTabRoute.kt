/*
 * Shows the blog list in the "Actus" tab frame, and picking an article navigates to the article
 * route.
 */
package com.sysalia.mymusanovi.ui

import android.net.Uri

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysalia.mymusanovi.data.MusanoviApi

/** Onglet « Actus » : le blog (le détail d'un article s'ouvre via la route `article`). */
class ActusTabRoute(private val api: MusanoviApi, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        TabFrame("Actus") {
            // Encoding keeps characters such as ? or & inside the url query value, so ArticleRoute
            // reads back the full address.
            BlogScreen(api) { url -> nav.navigate("article?url=" + Uri.encode(url)) }
        }
    }
}
