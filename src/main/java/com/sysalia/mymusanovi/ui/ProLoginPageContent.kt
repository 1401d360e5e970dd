/*
 * Builds the professional login page as the body of a column: a rounded logo, the sign-in form
 * inside a card, and a closing note about the dashboards. It keeps no state of its own. The scope,
 * the API, the callback and all form states pass unchanged to ProLoginFormContent. ProLoginScreen
 * owns those states and opens the dashboard the login names in the live space.
 */
package com.sysalia.mymusanovi.ui

import android.net.Uri
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import coil.compose.AsyncImage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope

internal class ProLoginPageContent(
    private val scope: CoroutineScope,
    private val api: MusanoviApi,
    private val onSuccess: (String?) -> Unit,
    private val email: MutableState<String>,
    private val password: MutableState<String>,
    private val rememberMe: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val loading: MutableState<Boolean>
) {
    @Composable
    operator fun invoke(receiver: ColumnScope) {
        // Coil loads the logo asynchronously from a remote address and draws it at 64 dp, clipped
        // to 16 dp rounded corners.
        AsyncImage(
            model = "https://brand.example/dash/assets/img/logoo.png",
            contentDescription = "Velandra",
            modifier = Modifier.size(64.dp).clip(RoundedCornerShape(16.dp))
        )
        // A new form object is created on each recomposition. It receives the same state objects,
        // so typed input, error and loading status carry over.
        SoftCard { ProLoginFormContent(scope, api, onSuccess, email, password, rememberMe, error, loading)(this) }
        Text(
            "Selon le statut renvoyé par check.php, le site ouvre Admin, FOSA, DirOps, MedCal, Finances, PF, Supervision, IT ou Antennes. Ces tableaux de bord ne sont pas publics.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}

@Composable
fun ProLoginScreen(api: MusanoviApi, nav: NavHostController) {
    val email = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val rememberMe = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // The dashboard opens in the live space; title and address are encoded into the route.
    val onSuccess = { url: String? ->
        nav.navigate(Routes.Space.replace("{title}", Uri.encode("Espace professionnel")).replace("{url}", Uri.encode(url)))
    }
    PageScaffold("Espace professionnel", { nav.popBackStack() }) {
        ScrollPage(it) { ProLoginPageContent(scope, api, onSuccess, email, password, rememberMe, error, loading)(this) }
    }
}
