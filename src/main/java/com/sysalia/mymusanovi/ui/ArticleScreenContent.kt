/*
 * Renders one article inside a column: its title, its date when present, every image in order, the
 * body text and a button that shares the article. The class is itself a composable lambda taking a
 * ColumnScope, which a Column's content calls (passed as the content itself, its compiled bridge
 * has the wrong signature and fails at run time). It holds the article to
 * show and the Android context needed to start the share chooser.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.sysalia.mymusanovi.data.Article

internal class ArticleScreenContent(
    private val item: Article,
    private val context: Context
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(scope: ColumnScope) {
        Text(text = item.title, style = MaterialTheme.typography.headlineSmall)
        // A blank or whitespace-only date draws nothing at all, not an empty line.
        if (item.date.isNotBlank()) Text(text = item.date, style = MaterialTheme.typography.bodySmall)
        // Each image becomes a full-width picture 1.5 times wider than tall, cropped to fill that
        // box; an empty list shows no pictures.
        item.images.forEach { model ->
            AsyncImage(
                model = model,
                contentDescription = item.title,
                modifier = Modifier.fillMaxWidth().aspectRatio(1.5f).clip(RoundedCornerShape(18.dp)),
                contentScale = ContentScale.Crop
            )
        }
        Text(text = item.body, style = MaterialTheme.typography.bodyLarge)
        // Opens the system share sheet with the article title and link
        val shareArticle = remember(item, context) {
            fun() {
                val intent = Intent(Intent.ACTION_SEND).apply {
                    type = "text/plain"
                    putExtra(Intent.EXTRA_TEXT, "Découvrez cet article : ${item.title} - ${item.shareUrl}")
                }
                // The chooser lets the user pick the target app on every share.
                context.startActivity(Intent.createChooser(intent, "Partager"))
            }
        }
        PrimaryButton("Partager cet article", onClick = shareArticle)
    }
}
