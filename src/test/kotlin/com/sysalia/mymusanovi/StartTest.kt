/*
 * Checks that launching reaches the welcome screen with the Accueil, Offres, Actus and Plus tabs
 * shown.
 */
package com.sysalia.mymusanovi

import org.junit.Assert.assertTrue
import org.junit.Test

class StartTest : AppTest() {
    @Test fun launchReachesHomeWithFourTabs() {
        see("Bienvenue dans My Musanovi")
        listOf("Accueil", "Offres", "Actus", "Plus").forEach { assertTrue(it, !gone(it)) }
    }
}
