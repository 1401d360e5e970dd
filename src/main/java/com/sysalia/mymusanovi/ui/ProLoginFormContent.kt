/*
 * Renders the professional sign-in form as the body of a Compose column: a title, email and
 * password fields, a remember-me checkbox, an optional status banner and a submit button. The
 * caller owns every input as a MutableState, so edits made here are visible to it, and changes to
 * those states recompose the form. The button starts submitLogin on the supplied scope and passes
 * it the error and loading states, so the result is reported back into this same form. submitLogin,
 * defined here, signs in through api.loginPro.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Draws into the caller's ColumnScope from a column content block (a class on a composable
 * function type gets no bridge the Compose runtime can call).
 */
internal class ProLoginFormContent(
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
        Text("Se connecter", style = MaterialTheme.typography.titleLarge)
        Text("Accédez à votre espace professionnel Velandra", style = MaterialTheme.typography.bodyMedium)
        // Each setter lambda is remembered, so the field gets the same instance on every
        // recomposition. It writes straight into the caller's state.
        Field(
            email.value,
            remember { { value: String -> email.value = value } },
            "Adresse email",
            "nom@exemple.com"
        )
        Field(
            password.value,
            remember { { value: String -> password.value = value } },
            "Mot de passe",
            "••••••••",
            password = true
        )
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
            Checkbox(
                checked = rememberMe.value,
                onCheckedChange = remember { { value: Boolean -> rememberMe.value = value } }
            )
            Text("Se souvenir de moi", style = MaterialTheme.typography.bodyMedium)
        }
        Text("Mot de passe oublié ? Le lien du site reste sur la page, sans parcours.", style = MaterialTheme.typography.bodySmall)
        // The banner appears only while error holds a message. On the same condition the button
        // label switches from "Connexion" to "Réessayer".
        error.value?.let { StatusBanner(it, ok = false) }
        PrimaryButton(
            text = if (error.value == null) "Connexion" else "Réessayer",
            loading = loading.value,
            onClick = remember(scope, api, onSuccess) {
                {
                    // The field values are read when the click happens, not when the lambda was
                    // remembered, so the latest typed text is submitted.
                    scope.launch { submitLogin(email.value, password.value, api, onSuccess, error, loading) }
                }
            }
        )
    }
}

/**
 * Signs a professional in: success hands the dashboard address the answer names to onSuccess,
 * failure puts the site's message in error.
 */
suspend fun submitLogin(
    email: String,
    password: String,
    api: MusanoviApi,
    onSuccess: (String?) -> Unit,
    error: MutableState<String?>,
    loading: MutableState<Boolean>,
) {
    loading.value = true
    error.value = null
    // A network failure becomes a failed answer, so the banner shows instead of the coroutine failing.
    val response = runCatching { api.loginPro(email.trim(), password.trim()) }
        .getOrElse { ApiMessage(false, "Impossible de joindre le serveur.") }
    loading.value = false
    if (response.ok) onSuccess(response.redirect) else error.value = response.message
}
