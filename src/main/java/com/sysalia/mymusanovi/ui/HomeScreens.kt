/*
 * Builds the app's home screen, its "more" menu and thin screen wrappers that show site content
 * inside a titled page with a back action, using Jetpack Compose. Nothing here navigates:
 * HomeScreen and MoreScreen only pass route keys such as "inscription" or "about" to the caller's
 * open callback. The content screens hand a SiteContent or LegalPage to content composables inside
 * PageScaffold and ScrollPage. The only local state is the home screen's flag for the assistance
 * dialog; everything else is drawn from parameters on each recomposition.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Chat
import androidx.compose.material.icons.outlined.Badge
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.CalendarMonth
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Favorite
import androidx.compose.material.icons.outlined.LocalHospital
import androidx.compose.material.icons.outlined.Mail
import androidx.compose.material.icons.outlined.Map
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.PhotoLibrary
import androidx.compose.material.icons.outlined.Psychology
import androidx.compose.material.icons.outlined.Report
import androidx.compose.material.icons.outlined.SupportAgent
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.sysalia.mymusanovi.R
import com.sysalia.mymusanovi.data.DownloadItem
import com.sysalia.mymusanovi.data.LegalPage
import com.sysalia.mymusanovi.data.Site
import com.sysalia.mymusanovi.data.SiteContent
import com.sysalia.mymusanovi.data.TextBlock
import com.sysalia.mymusanovi.ui.theme.Gold
import com.sysalia.mymusanovi.ui.theme.Line
import com.sysalia.mymusanovi.ui.theme.Muted
import com.sysalia.mymusanovi.ui.theme.Navy
import com.sysalia.mymusanovi.ui.theme.Teal

/**
 * Stacks a welcome title, the photo frame and a white card of three actions. Two actions go
 * through open, while the third only sets assistanceOpen, so assistance is shown as a dialog over
 * this screen instead of a new route.
 */
@Composable fun HomeScreen(open: (String) -> Unit) {
    val context = LocalContext.current
    // remember keeps the flag across recompositions; without it every recomposition would reset it
    // to false and the dialog could never stay open.
    var assistanceOpen by remember { mutableStateOf(false) }
    // The two padding calls add up: 20 dp on each side, 18 dp at the top and 12 dp at the bottom.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp).padding(top = 18.dp, bottom = 12.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        // Titre de bienvenue avec un petit séparateur décoratif
        Column(modifier = Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(
                "Bienvenue dans My Musanovi",
                style = MaterialTheme.typography.headlineSmall,
                color = Navy,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(12.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Decorative separator: two 32 dp teal bars around a 5 dp gold dot with 8 dp on
                // each side of it, so the row is 32 + 8 + 5 + 8 + 32 = 85 dp wide.
                Box(Modifier.width(32.dp).height(1.5.dp).clip(RoundedCornerShape(1.dp)).background(Teal))
                Box(Modifier.padding(horizontal = 8.dp).size(5.dp).clip(CircleShape).background(Gold))
                Box(Modifier.width(32.dp).height(1.5.dp).clip(RoundedCornerShape(1.dp)).background(Teal))
            }
        }
        Spacer(Modifier.height(16.dp))
        // Photo d'accueil
        HomePhotoFrame(Modifier.weight(1f))
        Spacer(Modifier.height(16.dp))
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(Color.White).padding(vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            IconActionRow {
                IconAction(Icons.Outlined.PersonAdd, "S'inscrire", size = 56.dp) { open("inscription") }
                IconAction(Icons.Outlined.Badge, "Espace adhérent", size = 56.dp) { open("membre") }
                IconAction(Icons.Outlined.SupportAgent, "Assistance", size = 56.dp) { assistanceOpen = true }
            }
        }
    }
    // The dialog sits outside the Column because Dialog draws in its own window, so its place in
    // the tree does not affect the layout above.
    if (assistanceOpen) {
        // Tapping outside or pressing back clears the flag. The selection callback given to the
        // content clears it as well, so choosing an option also closes the dialog.
        Dialog(onDismissRequest = { assistanceOpen = false }) {
            Surface(shape = RoundedCornerShape(24.dp), color = Color.White) {
                // The context is read from LocalContext at the top of HomeScreen and passed in,
                // instead of being read inside the dialog content.
                homeScreenAssistanceContent(context = context, selection = { assistanceOpen = false })
            }
        }
    }
}

@Composable
private fun HomePhotoFrame(modifier: Modifier = Modifier) {
    // Modifier order matters here. The shadow comes before clip, so it falls outside the 28 dp
    // rounded shape. The 8 dp padding comes after the border, which leaves a white mat between the
    // border and the image, whose 20 dp corners sit inside the frame's 28 dp ones.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .heightIn(min = 160.dp)
            .shadow(elevation = 16.dp, shape = RoundedCornerShape(28.dp))
            .clip(RoundedCornerShape(28.dp))
            .background(Color.White)
            .border(
                1.dp,
                Line,
                RoundedCornerShape(28.dp)
            )
            .padding(8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        // Crop scales the image to fill the frame and cuts off the overflow, so the photo keeps
        // its aspect ratio whatever height the weight gives the frame.
        Image(
            painter = painterResource(R.drawable.accueil_famille_medecin),
            contentDescription = "Une famille avec un médecin",
            modifier = Modifier
                .fillMaxSize()
                .clip(RoundedCornerShape(20.dp)),
            contentScale = ContentScale.Crop
        )
    }
}
/**
 * Draws the value in teal titleMedium above the label in bodySmall on a rounded white tile. The
 * caller sets the size through modifier, which is applied before the clip and padding.
 */
@Composable private fun StatTile(value: String, label: String, modifier: Modifier) = Column(modifier.clip(RoundedCornerShape(18.dp)).background(Color.White).padding(12.dp), Arrangement.Top, Alignment.Start) { Text(value, style = MaterialTheme.typography.titleMedium, color = Teal); Text(label, style = MaterialTheme.typography.bodySmall) }
/**
 * These screens share one pattern: PageScaffold gets a fixed title and the back callback, and the
 * padding it supplies as it is passed to ScrollPage, which holds the content composable.
 */
@Composable fun AboutScreen(padding: PaddingValues, content: SiteContent, onBack: () -> Unit) = PageScaffold("Historique", onBack) { ScrollPage(it) { aboutScreenContent(content = content) } }

@Composable fun ServicesScreen(padding: PaddingValues, content: SiteContent, onBack: () -> Unit) = PageScaffold("Services", onBack) { ScrollPage(it) { servicesScreenContent(content = content) } }
@Composable fun FaqScreen(content: SiteContent, onBack: () -> Unit) = PageScaffold("Questions fréquentes", onBack) { ScrollPage(it) { faqScreenContent(content = content) } }

/**
 * The scaffold title is always fallbackTitle; page only feeds the content.
 */
@Composable fun LegalScreen(page: LegalPage, fallbackTitle: String, onBack: () -> Unit) = PageScaffold(fallbackTitle, onBack) { ScrollPage(it) { legalScreenContent(page = page) } }

@Composable fun TestimonialsScreen(content: SiteContent, onBack: () -> Unit) = PageScaffold("Témoignages", onBack) { ScrollPage(it) { testimonialsScreenContent(content = content) } }

@Composable fun DownloadsScreen(content: SiteContent, onBack: () -> Unit) {
    val context = LocalContext.current
    // Les documents réservés aux membres ne sont pas proposés ici.
    val documents = content.downloads.filterNot { it.title.contains("pour Membres", ignoreCase = true) }
    PageScaffold("Télécharger", onBack) { ScrollPage(it) { downloadsScreenContent(documents = documents, context = context) } }
}

@Composable fun MoreScreen(open: (String) -> Unit) {
    // Zero padding is passed because this screen has no scaffold of its own, so any outer insets
    // must come from the caller.
    ScrollPage(PaddingValues(0.dp)) {
        SectionLabel("La mutuelle")
        // Each route key must match a route the caller's open handles; "inscription" is shared
        // with the home screen's sign-up action.
        MenuRow(Icons.Outlined.Favorite, "Historique", "Parcours, valeurs et partenaires") { open("about") }
        MenuRow(Icons.Outlined.LocalHospital, "Services", "Prestations prises en charge") { open("services") }
        MenuRow(Icons.Outlined.Download, "Télécharger", "Application, rapports et formulaires") { open("downloads") }
        MenuRow(Icons.Outlined.Map, "Cartographie", "Réseau des structures partenaires") { open("map") }
        MenuRow(Icons.Outlined.PhotoLibrary, "Galerie", "Album des activités") { open("gallery") }
        SectionLabel("Démarches")
        MenuRow(Icons.Outlined.Person, "S'inscrire", "Secteur formel, informel ou familial") { open("inscription") }
        MenuRow(Icons.Outlined.Mail, "Contact", "Message et coordonnées") { open("contact") }
        MenuRow(Icons.Outlined.Report, "Plaintes & Suggestions", "Enregistrer une plainte") { open("complaints") }
        MenuRow(Icons.Outlined.CalendarMonth, "Rendez-vous administratif", "Formulaire public /appointment") { open("appointment") }
        // Outils IA — IMC, dictionnaire médical, quiz, burn-out, etc.
        MenuRow(Icons.Outlined.Psychology, "Test gratuit IA", "IMC, dictionnaire, quiz, burnout") { open("testia") }
        SectionLabel("À propos")
        SoftCard {
            Text("My Musanovi", style = MaterialTheme.typography.titleMedium)
            Text("Application officielle de la mutuelle. Toutes les informations présentées dupliquent fidèlement les rubriques du site web de My Musanovi et reprennent le slogan « Pour la santé des familles ».", Modifier.padding(top = 6.dp), style = MaterialTheme.typography.bodyMedium, color = Muted)
        }
    }
}

/**
 * Shows a teal icon, an 8 dp gap and the title. The icon has a null content description, so
 * accessibility services read only the title.
 */
@Composable private fun IconTitle(icon: ImageVector, title: String) = Row(verticalAlignment = Alignment.CenterVertically) { Icon(icon, null, tint = Teal); Spacer(Modifier.size(8.dp)); Text(title, style = MaterialTheme.typography.titleMedium) }
private const val PHONE_LABEL = "+243 800 000 000"

/** The Assistance dialog's choices: each one starts its intent, then closes the dialog. */
@Composable
private fun homeScreenAssistanceContent(context: Context, selection: () -> Unit) {
    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
        Text("Assistance", style = MaterialTheme.typography.titleLarge)
        Text("Comment souhaitez-vous nous joindre ?", style = MaterialTheme.typography.bodyMedium, color = Muted)
        MenuRow(Icons.Outlined.Call, "Appeler", PHONE_LABEL) { context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${Site.PHONE}"))); selection() }
        MenuRow(Icons.AutoMirrored.Outlined.Chat, "WhatsApp", Site.PHONE_DISPLAY) { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(Site.WHATSAPP))); selection() }
        MenuRow(Icons.Outlined.Mail, "E-mail", Site.EMAIL) { context.startActivity(Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:${Site.EMAIL}"))); selection() }
    }
}

@Composable
private fun aboutScreenContent(content: SiteContent) {
    val about = content.about
    Text(about.lead, style = MaterialTheme.typography.titleLarge)
    about.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    // Two tiles a row, each half the width.
    about.stats.chunked(2).forEach { pair ->
        Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { pair.forEach { (value, label) -> StatTile(value, label, Modifier.weight(1f)) } }
    }
    SectionLabel("Nos valeurs")
    about.values.forEach { (title, body) -> SoftCard { IconTitle(Icons.Outlined.Favorite, title); Text(body, style = MaterialTheme.typography.bodyMedium) } }
    if (about.photo.isNotBlank()) BundledImage(about.photo, about.photoAlt, Modifier.fillMaxWidth().height(200.dp).clip(RoundedCornerShape(20.dp)), ContentScale.Crop)
    SectionLabel("Nos partenaires")
    about.partners.forEach { SoftCard { Text(it.name, style = MaterialTheme.typography.titleMedium); Text(it.url, style = MaterialTheme.typography.bodySmall, color = Teal) } }
}

@Composable
private fun servicesScreenContent(content: SiteContent) = content.services.forEach { service ->
    SoftCard {
        IconTitle(Icons.Outlined.LocalHospital, service.title)
        Text(service.body, style = MaterialTheme.typography.bodyMedium)
        service.features.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
    }
}

/** A titled block: paragraphs, then bullets; FAQ entries and legal sections share it. */
@Composable
private fun TextBlockCard(block: TextBlock) = SoftCard {
    Text(block.title, style = MaterialTheme.typography.titleMedium)
    block.paragraphs.forEach { Text(it, style = MaterialTheme.typography.bodyMedium) }
    block.bullets.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
}

@Composable
private fun faqScreenContent(content: SiteContent) = content.faq.forEach { TextBlockCard(it) }

@Composable
private fun legalScreenContent(page: LegalPage) {
    Text(page.title, style = MaterialTheme.typography.headlineSmall)
    if (page.updated.isNotBlank()) Text(page.updated, style = MaterialTheme.typography.bodySmall, color = Muted)
    Text(page.intro, style = MaterialTheme.typography.bodyMedium)
    page.sections.forEach { TextBlockCard(it) }
}

@Composable
private fun testimonialsScreenContent(content: SiteContent) = content.testimonials.forEach { item ->
    SoftCard {
        Text("★".repeat(item.stars), color = Gold)
        Text("« ${item.quote} »", style = MaterialTheme.typography.bodyMedium)
        Text(item.author, style = MaterialTheme.typography.titleMedium)
        Text(listOf(item.role, item.date).filter { it.isNotBlank() }.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = Muted)
        if (item.badge.isNotBlank()) Text(item.badge, style = MaterialTheme.typography.labelLarge, color = Teal)
    }
}

/** Available documents open their url in the browser; the others only show their status. */
@Composable
private fun downloadsScreenContent(documents: List<DownloadItem>, context: Context) = documents.forEach { item ->
    SoftCard {
        IconTitle(Icons.Outlined.Download, item.title)
        Text(item.detail, style = MaterialTheme.typography.bodyMedium)
        if (item.available) PrimaryButton("Télécharger") { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.url))) }
        else Text(item.status, style = MaterialTheme.typography.labelLarge, color = Muted)
    }
}
