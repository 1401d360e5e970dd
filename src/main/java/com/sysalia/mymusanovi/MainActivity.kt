/*
 * The launcher activity: shows the animated launch screen, then the loading screen while the
 * bundled content is read off the main thread, then the themed app with its navigation.
 */
package com.sysalia.mymusanovi

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import com.sysalia.mymusanovi.data.SiteContent
import com.sysalia.mymusanovi.ui.DataLoadingScreen
import com.sysalia.mymusanovi.ui.LaunchScreen
import com.sysalia.mymusanovi.ui.MusanoviNav
import com.sysalia.mymusanovi.ui.theme.MyMusanoviTheme
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val app = application as MyMusanoviApp
        setContent {
            var launched by rememberSaveable { mutableStateOf(false) }
            // peekContent() gives the content at once when an earlier start already loaded it.
            val content by produceState(app.peekContent()) {
                if (value == null) value = withContext(Dispatchers.IO) { app.ensureContent() }
            }
            val ready: SiteContent? = content
            when {
                !launched -> LaunchScreen(onFinished = { launched = true })
                ready == null -> DataLoadingScreen()
                else -> MyMusanoviTheme { MusanoviNav(ready, app.api) }
            }
        }
    }
}
