/*
 * Sets up the app's navigation: a Scaffold whose bottom bar and NavHost share one
 * NavHostController, with each string route mapped to a screen. The current back-stack route
 * decides whether the bar shows and which item is highlighted. Routes listed in tabs are drawn
 * inside TabFrame. All other routes draw their screen, which owns its page frame and back action.
 * openPublicHome gives screens a way back to the home route that reuses an existing home entry
 * instead of stacking a new one.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Home
import androidx.compose.material.icons.outlined.Menu
import androidx.compose.material.icons.outlined.Sell
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavHostController
import androidx.navigation.NavGraph.Companion.findStartDestination
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.sysalia.mymusanovi.R
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.data.SiteContent
import com.sysalia.mymusanovi.ui.theme.BrandBlue
import com.sysalia.mymusanovi.ui.theme.BrandBlueSoft
import com.sysalia.mymusanovi.ui.theme.Mist
import com.sysalia.mymusanovi.ui.theme.Navy
import com.sysalia.mymusanovi.ui.theme.Slate
import com.sysalia.mymusanovi.ui.theme.fraunces

/** Un onglet de la barre du bas : sa route, son libellé et son icône. */
data class Tab(val route: String, val label: String, val icon: ImageVector)

/**
 * The list order is the bottom-bar order. Each entry's route must exactly equal a NavHost
 * destination, or the bar hides on that screen and no item is selected.
 */
internal val tabs = listOf(
    Tab("home", "Accueil", Icons.Outlined.Home),
    Tab("offers", "Offres", Icons.Outlined.Sell),
    Tab("blog", "Actus", Icons.AutoMirrored.Outlined.Article),
    Tab("more", "Plus", Icons.Outlined.Menu),
)

/** Cadre d'un onglet : barre de marque au-dessus du contenu, qui occupe le reste de l'écran. */
@Composable
internal fun TabFrame(title: String, content: @Composable () -> Unit) {
    // weight(1f) gives the content Box all the height left once BrandBar is measured, so screens
    // fill the space under the bar.
    Column(Modifier.fillMaxSize()) { BrandBar(title); Box(Modifier.weight(1f)) { content() } }
}

/** Barre de marque au-dessus de chaque onglet : le logo et le titre de l'onglet. */
@Composable
fun BrandBar(title: String) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Image(painterResource(R.drawable.musanovi_logo_mark), contentDescription = null, modifier = Modifier.size(32.dp))
        Spacer(Modifier.size(10.dp))
        Text(title, style = MaterialTheme.typography.titleLarge, color = Navy)
    }
}

/** Ouvre un onglet : une seule entrée par onglet, dont l'état est gardé et rendu au retour. */
fun NavHostController.navigateTab(route: String) = navigate(route) {
    // Popping to the start destination keeps the stack at home + this tab, never a pile of tabs.
    popUpTo(graph.findStartDestination().id) { saveState = true }
    launchSingleTop = true
    restoreState = true
}

/** Revient à l'Accueil sans empiler les écrans déjà vus. */
fun NavHostController.openPublicHome() {
    // With inclusive=false, every entry above an existing home entry is popped and home is kept.
    // This returns false only when no home entry is on the stack.
    if (!popBackStack("home", inclusive = false)) {
        // Fallback: popUpTo(graph.id) inclusive clears the whole stack, so home becomes the single
        // entry, and launchSingleTop avoids a duplicate.
        navigate("home") { popUpTo(graph.id) { inclusive = true }; launchSingleTop = true }
    }
}

@Composable
fun MusanoviNav(content: SiteContent, api: MusanoviApi) {
    // The controller is remembered, so it survives recomposition, and the bar and NavHost drive
    // the same instance.
    val nav = rememberNavController()
    // This callback is handed to InscriptionScreen and JoinScreen so they can return home without
    // holding the controller themselves.
    val home = { nav.openPublicHome() }
    // Reading the back stack as State recomposes this function on every destination change, which
    // refreshes showBar and the selected item.
    val backStack by nav.currentBackStackEntryAsState()
    // For argument routes this is the pattern, such as "article?url={url}", not the filled-in
    // value.
    val route = backStack?.destination?.route
    // Before the first entry, route is null and the check is false. For example, "blog" shows the
    // bar and "about" hides it.
    val showBar = route in tabs.map { it.route }
    // The status-bar inset is applied once on the outer modifier, and contentWindowInsets is zero
    // so Scaffold adds none of its own. The padding handed to NavHost therefore only covers the
    // bottom bar.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(Color.White)
            .windowInsetsPadding(WindowInsets.statusBars),
        containerColor = Mist,
        contentWindowInsets = WindowInsets(0),
        bottomBar = {
            if (showBar) NavigationBar(containerColor = Color.White) {
                // The selection test is exact string equality, and the bar only appears on tab
                // routes, so exactly one item is highlighted.
                tabs.forEach { tab ->
                    NavigationBarItem(
                        selected = route == tab.route,
                        onClick = { nav.navigateTab(tab.route) },
                        icon = { Icon(tab.icon, contentDescription = tab.label) },
                        label = { Text(tab.label, fontFamily = fraunces, fontSize = 11.sp) },
                        colors = NavigationBarItemDefaults.colors(
                            selectedIconColor = BrandBlue, selectedTextColor = BrandBlue,
                            unselectedIconColor = Slate, unselectedTextColor = Slate,
                            indicatorColor = BrandBlueSoft,
                        ),
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "home", modifier = Modifier.padding(padding)) {
            composable("home") { TabFrame("Accueil") { HomeScreen { nav.navigate(it) } } }
            composable("offers") { TabFrame("Offres") { OffersScreen(content) } }
            composable("blog") { ActusTabRoute(api, nav)(this, it) }
            composable("more") { PlusTabRoute(nav)(this, it) }
            // Every other screen owns its PageScaffold; back pops one entry.
            composable("about") { AboutScreen(padding, content) { nav.popBackStack() } }
            composable("services") { ServicesScreen(padding, content) { nav.popBackStack() } }
            composable("downloads") { DownloadsScreen(content) { nav.popBackStack() } }
            composable("map") { MapScreen { nav.popBackStack() } }
            composable("gallery") { GalleryScreen(content.gallery) { nav.popBackStack() } }
            // Its sole way out passed here is the home callback.
            composable("inscription") { InscriptionScreen(api, home) }
            composable("contact") { ContactScreen(api) { nav.popBackStack() } }
            composable("complaints") { ComplaintsScreen(api) { nav.popBackStack() } }
            composable("appointment") { AppointmentScreen(api) { nav.popBackStack() } }
            composable("testia") { TestIaScreen(content) { nav.popBackStack() } }
            composable("membre") { JoinScreen(api, home, nav) }
            composable("adherent") { AdherentLoginScreen(api, nav) }
            composable("pro") { ProLoginScreen(api, nav) }
            composable("temoignages") { TestimonialsScreen(content) { nav.popBackStack() } }
            composable("faq") { FaqScreen(content) { nav.popBackStack() } }
            composable("conditions") { TermsRoute(content, nav)(this, it) }
            composable("confidentialite") { PrivacyRoute(content, nav)(this, it) }
            // Callers must fill {url} in the route. Since the back-stack route stays the pattern,
            // the bottom bar never shows here.
            composable(
                "article?url={url}",
                arguments = listOf(navArgument("url") { type = NavType.StringType }),
            ) { ArticleRoute(api, nav)(this, it) }
            // The title argument names the space's page; a blank one reads "Espace".
            composable(
                "espace?title={title}&url={url}",
                arguments = listOf(
                    navArgument("title") { type = NavType.StringType },
                    navArgument("url") { type = NavType.StringType },
                ),
            ) { LiveSpaceRoute(api, nav)(this, it) }
        }
    }
}
