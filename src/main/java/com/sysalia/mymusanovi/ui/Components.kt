/*
 * Holds the small building blocks every screen shares: the titled page with a back action, the
 * scrolling column, cards, buttons, text fields, status and empty or loading boxes, and the menu
 * and icon rows. They only draw what their parameters say; none holds state of its own beyond a
 * password field's visibility.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.ui.theme.Danger
import com.sysalia.mymusanovi.ui.theme.Mist
import com.sysalia.mymusanovi.ui.theme.Muted
import com.sysalia.mymusanovi.ui.theme.Navy
import com.sysalia.mymusanovi.ui.theme.Success
import com.sysalia.mymusanovi.ui.theme.Teal

/** Page titrée avec un retour ; content reçoit la marge laissée par la barre. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun PageScaffold(title: String, onBack: () -> Unit, content: @Composable (PaddingValues) -> Unit) {
    // Scaffold hands its inner padding, the space taken by the navy top bar, straight to content,
    // so each screen must apply it itself, as ScrollPage does, or its first lines sit under the
    // bar.
    Scaffold(
        containerColor = Mist,
        topBar = {
            TopAppBar(
                title = { Text(title, style = MaterialTheme.typography.titleLarge, color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, "Retour", tint = Color.White) }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Navy),
            )
        },
        content = content,
    )
}

/** Colonne qui défile, sous la marge donnée par la page. */
@Composable
fun ScrollPage(padding: PaddingValues, content: @Composable ColumnScope.() -> Unit) {
    // The page padding is applied outside the scroll so content scrolls below the bar, not under
    // it, while the inner 20 dp sits inside the scroll and moves with the content as a top and
    // bottom margin; children are spaced 12 dp apart.
    Column(
        Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState()).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        content = content,
    )
}

/**
 * A white, rounded, full-width card; the caller's modifier comes first, so a weight or outer
 * padding from the caller (MemberScreens passes Modifier.weight(1f)) applies outside the card.
 */
@Composable
fun SoftCard(modifier: Modifier = Modifier, block: @Composable ColumnScope.() -> Unit) {
    // clip comes before background so the white fill takes the rounded corners, and the 16 dp
    // padding is inside the fill.
    Column(
        modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        content = block,
    )
}

/** Bouton principal ; pendant loading il montre une roue et ne répond plus. */
@Composable
fun PrimaryButton(text: String, modifier: Modifier = Modifier, loading: Boolean = false, enabled: Boolean = true, onClick: () -> Unit) {
    // Disabling while loading stops a second tap from submitting again, and the spinner replaces
    // the label until loading turns false; fillMaxWidth is always added to the caller's modifier.
    Button(onClick = onClick, modifier = modifier.fillMaxWidth(), enabled = enabled && !loading, shape = RoundedCornerShape(14.dp)) {
        // The theme's body style carries its own ink colour, so the button's content colour is given
        // explicitly to keep the label light on teal.
        if (loading) CircularProgressIndicator(Modifier.size(18.dp), color = Color.White, strokeWidth = 2.dp) else Text(text, color = LocalContentColor.current)
    }
}

/**
 * Holds no text itself: the caller owns value and must write back what onValueChange gives, or
 * typing shows nothing.
 */
@Composable
fun Field(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    minLines: Int = 1,
    password: Boolean = false,
    keyboardType: KeyboardType = KeyboardType.Text,
) {
    // singleLine is on only when minLines is 1, so minLines = 3 gives a growing multi-line box;
    // password masks the characters and replaces any keyboardType with the password keyboard.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        label = { Text(label) },
        placeholder = { Text(placeholder) },
        singleLine = minLines == 1,
        minLines = minLines,
        visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = if (password) KeyboardType.Password else keyboardType),
        shape = RoundedCornerShape(14.dp),
    )
}

/** Bandeau de résultat : vert quand ok, rouge sinon. */
@Composable
fun StatusBanner(message: String, ok: Boolean) {
    // The same colour is used twice: at full strength for the text and at 10 % alpha for the
    // background tint.
    val color = if (ok) Success else Danger
    // clip before background gives the tint rounded corners; the 12 dp padding is inside the
    // tinted area.
    Text(
        message,
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(color.copy(alpha = 0.1f)).padding(12.dp),
        color = color,
        style = MaterialTheme.typography.bodyMedium,
    )
}

/**
 * Centred title and muted message, with a text button only when action is non-null.
 */
@Composable
fun EmptyBox(title: String, message: String, action: String? = null, onAction: () -> Unit = {}) {
    Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(message, style = MaterialTheme.typography.bodyMedium, color = Muted)
        // onAction defaults to doing nothing, so passing action alone draws a button with no
        // effect.
        action?.let { TextButton(onClick = onAction) { Text(it) } }
    }
}

@Composable
fun LoadingBox() {
    // The spinner is centred in whatever space the parent gives, with 24 dp of padding around it.
    Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = Teal) }
}

@Composable
fun SectionLabel(text: String) {
    // The text is upper-cased before it is drawn, and the 8 dp top gap separates it from the
    // section above.
    Text(text.uppercase(), Modifier.padding(top = 8.dp), style = MaterialTheme.typography.labelLarge, color = Teal)
}

/** Ligne de menu : icône, titre et sous-titre, toute la ligne est cliquable. */
@Composable
fun MenuRow(icon: ImageVector, title: String, subtitle: String, onClick: () -> Unit) {
    // clip, then background, then clickable, then padding: the ripple stays inside the rounded
    // shape, and the padding is part of the tap target, so the whole row responds.
    Row(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).clickable(onClick = onClick).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Both icons pass a null description because they are decorative; the title and subtitle
        // carry the meaning.
        Icon(icon, null, tint = Teal)
        // weight(1f) gives the text column all the width left over by the two icons, so a long
        // title wraps instead of pushing the arrow out.
        Column(Modifier.weight(1f).padding(horizontal = 12.dp)) {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(subtitle, style = MaterialTheme.typography.bodySmall, color = Muted)
        }
        Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, null, tint = Muted)
    }
}

@Composable
fun IconActionRow(content: @Composable RowScope.() -> Unit) {
    // SpaceEvenly spreads the actions across the row, and top alignment keeps their icons level
    // even when one label wraps to more lines than another.
    Row(Modifier.fillMaxWidth().padding(8.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top, content = content)
}

/** Action ronde avec son libellé dessous. */
@Composable
fun IconAction(icon: ImageVector, label: String, size: Dp = 48.dp, onClick: () -> Unit) {
    // The width cap lets a long label wrap under its icon instead of pushing the row's last action out.
    Column(Modifier.widthIn(max = 96.dp).clip(RoundedCornerShape(16.dp)).clickable(onClick = onClick).padding(6.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        // size sets the circle's diameter (48 dp by default), behind a teal tint at 12 % alpha.
        Box(Modifier.size(size).clip(CircleShape).background(Teal.copy(alpha = 0.12f)), contentAlignment = Alignment.Center) {
            Icon(icon, null, tint = Teal)
        }
        // Fixed 6 dp gap between the circle and the label.
        Spacer(Modifier.size(6.dp))
        // Centred text keeps each line of a wrapped label under the icon.
        Text(label, style = MaterialTheme.typography.bodySmall, color = Navy, textAlign = TextAlign.Center)
    }
}
