/*
 * Shows the terms-of-use text from the shared content on a legal screen with a French title.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysalia.mymusanovi.data.SiteContent

/** Conditions d'utilisation. */
class TermsRoute(private val content: SiteContent, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops one entry, returning to whichever screen navigated here.
        LegalScreen(content.terms, "Conditions d'utilisation") { nav.popBackStack() }
    }
}
