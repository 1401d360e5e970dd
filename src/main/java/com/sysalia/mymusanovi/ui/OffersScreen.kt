/*
 * Renders a scrollable offers page from a SiteContent. A row of filter chips, one per region,
 * chooses which region's offer groups are shown, and the family group follows when present. The
 * chosen chip index is kept in remembered local state, so switching chips recomposes only this
 * screen. OfferGroupCard draws each group as a title, an optional subtitle and one white rounded
 * card per plan.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import com.sysalia.mymusanovi.data.OfferGroup
import com.sysalia.mymusanovi.data.SiteContent
import com.sysalia.mymusanovi.ui.theme.Teal

@Composable
fun OffersScreen(content: SiteContent) {
    // Index into content.regions, starting at the first region; it is held by this composable, not
    // stored in SiteContent.
    var region by remember { mutableStateOf(0) }
    Column(Modifier
        .fillMaxSize()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp, vertical = 18.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        Text("Nos offres", style = MaterialTheme.typography.headlineSmall)
        Text("Cotisations par région et par secteur.", style = MaterialTheme.typography.bodyMedium)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Each chip gets weight 1f, so all regions share the row width equally, and each label
            // is cut to one line.
            content.regions.forEachIndexed { index, item ->
                FilterChip(
                    selected = region == index,
                    onClick = { region = index },
                    label = { Text(cityLabel(item.label), Modifier.fillMaxWidth(), textAlign = TextAlign.Center, maxLines = 1) },
                    modifier = Modifier.weight(1f),
                )
            }
        }
        // getOrNull stops an out-of-range index from throwing, for example 0 when regions is
        // empty, and then no region groups are drawn.
        content.regions.getOrNull(region)?.groups?.forEach { group -> OfferGroupCard(group) }
        // The family group, when non-null, appears below the region's groups whichever chip is
        // selected.
        content.family?.let { OfferGroupCard(it) }
    }
}

/**
 * Checks city names in this order, ignoring case: a label containing both "Goma" and "Beni"
 * becomes "Goma", and a label with none of them is returned unchanged.
 */
private fun cityLabel(label: String): String = when {
    label.contains("Kinshasa", ignoreCase = true) -> "Kinshasa"
    label.contains("Goma", ignoreCase = true) -> "Goma"
    label.contains("Beni", ignoreCase = true) -> "Beni"
    else -> label
}

@Composable
private fun OfferGroupCard(group: OfferGroup) {
    Text(group.title, style = MaterialTheme.typography.titleLarge)
    // Blank subtitle, price, badge and note values are skipped, not drawn as empty lines.
    if (group.subtitle.isNotBlank()) Text(group.subtitle, style = MaterialTheme.typography.bodySmall)
    group.plans.forEach { plan ->
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White).padding(18.dp)) {
            Text(plan.name, style = MaterialTheme.typography.titleMedium)
            if (plan.price.isNotBlank()) Text(plan.price, color = Teal, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
            if (plan.badge.isNotBlank()) Text(plan.badge, color = Teal, style = MaterialTheme.typography.labelLarge)
            if (plan.note.isNotBlank()) Text(plan.note, style = MaterialTheme.typography.bodyMedium)
            Spacer(Modifier.size(6.dp))
            plan.features.forEach { Text("• $it", style = MaterialTheme.typography.bodyMedium) }
        }
    }
}
