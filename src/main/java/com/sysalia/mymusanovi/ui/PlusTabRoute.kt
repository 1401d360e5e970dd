/*
 * Shows the "Plus" menu inside a tab frame.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

/** Onglet « Plus » : chaque entrée navigue vers sa route. */
class PlusTabRoute(private val nav: NavHostController) {
    @Composable operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Each entry hands over a route string, which is navigated to unchanged and pushed on the
        // back stack.
        TabFrame("Plus") { MoreScreen { nav.navigate(it) } }
    }
}
