/*
 * Builds the live space screen from two route arguments, a title and a target address, and passes
 * the shared API client along.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysalia.mymusanovi.data.MusanoviApi

/** Espace en direct : titre (« Espace » par défaut) et adresse depuis les arguments. */
class LiveSpaceRoute(private val api: MusanoviApi, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing or whitespace-only title falls back to "Espace", so "  " becomes "Espace".
        val space = entry.arguments?.getString("title").orEmpty().ifBlank { "Espace" }
        // A missing url becomes an empty string.
        val url = entry.arguments?.getString("url").orEmpty()
        LiveSpaceScreen(
            spaceTitle = space,
            targetUrl = url,
            api = api,
            onArticle = { nav.popBackStack() },
            onBack = { nav.popBackStack() },
        )
    }
}
