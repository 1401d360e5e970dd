/*
 * Opens the article detail screen for the address in the route's url argument, and back pops the
 * stack.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysalia.mymusanovi.data.MusanoviApi

/** Détail d'un article, dont l'adresse arrive par l'argument `url`. */
class ArticleRoute(private val api: MusanoviApi, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or url key gives an empty string, never null.
        val article = entry.arguments?.getString("url").orEmpty()
        ArticleScreen(article, api) { nav.popBackStack() }
    }
}
