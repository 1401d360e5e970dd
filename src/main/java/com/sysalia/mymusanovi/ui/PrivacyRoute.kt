/*
 * Shows the privacy text from the shared content on the same legal screen used for the terms.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.sysalia.mymusanovi.data.SiteContent

/** Politique de confidentialité. */
class PrivacyRoute(private val content: SiteContent, private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops one entry off the stack, returning to the screen that opened this one.
        LegalScreen(content.privacy, "Confidentialité") { nav.popBackStack() }
    }
}
