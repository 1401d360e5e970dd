/*
 * Draws one blog card in a lazy list: the image when present, the date, the title, up to three
 * lines of excerpt and a button that opens the full article by its URL. The class is a composable
 * lambda taking a LazyItemScope and the item index; each item's content calls it, since passed as
 * the content itself its compiled bridge has the wrong signature and fails at run time. It reads
 * the card at that index from the shared page state on every composition,
 * so the card follows changes to the page held in that state.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysalia.mymusanovi.data.BlogPage
import com.sysalia.mymusanovi.ui.theme.Teal

internal class BlogItemContent(
    private val pageState: MutableState<BlogPage?>,
    private val openArticle: (String) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The page must be non-null when a card is drawn, or the !! throws; index must fall within
        // the page's cards.
        val card = pageState.value!!.cards[index]
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(22.dp)).background(Color.White)
        ) {
            // A blank image URL skips the picture, so the padded text block sits directly at the
            // rounded top.
            if (card.image.isNotBlank()) AsyncImage(
                model = card.image,
                contentDescription = card.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.7f),
                contentScale = ContentScale.Crop
            )
            Column(
                Modifier.padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                if (card.date.isNotBlank()) Text(card.date, color = Teal, style = MaterialTheme.typography.labelLarge)
                Text(card.title, style = MaterialTheme.typography.titleMedium)
                // A long excerpt is cut at three lines and ends with an ellipsis; a blank one is
                // left out.
                if (card.excerpt.isNotBlank())
                    Text(
                        card.excerpt,
                        maxLines = 3,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodyMedium
                    )
                // Remembered per callback and card, so the click lambda stays the same object
                // across recompositions while still opening this card's URL.
                val openArticle = remember(openArticle, card) { { openArticle(card.url) } }
                PrimaryButton("Lire la suite", onClick = openArticle)
            }
        }
    }

}
