/*
 * Renders a member login form inside a column: headings, name and password fields, a remember-me
 * checkbox, an error banner and a submit button. Every form value lives in a MutableState supplied
 * by the caller, so the caller owns the state and it outlives this function's recompositions. This
 * function only reads those states for display and writes them from input callbacks. Submitting
 * launches a coroutine on the given scope that sets loading, calls loginMember with the trimmed
 * inputs, then either stores the name preference and calls onSuccess, or puts the response message
 * in the error state.
 */
package com.sysalia.mymusanovi.ui

import android.content.SharedPreferences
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
import androidx.compose.ui.Modifier
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
internal fun ColumnScope.MemberLoginFormContent(
    scope: CoroutineScope,
    api: MusanoviApi,
    prefs: SharedPreferences,
    onSuccess: () -> Unit,
    nameState: MutableState<String>,
    passwordState: MutableState<String>,
    rememberMeState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>
) {
    Text(
        text = "Se connecter à votre espace",
        style = MaterialTheme.typography.titleLarge
    )
    Text(
        text = "Veuillez entrer vos identifiants pour continuer",
        style = MaterialTheme.typography.bodyMedium
    )

    Field(
        value = nameState.value,
        onValueChange = remember { { value: String -> nameState.value = value } },
        label = "Nom de l'adhérent",
        placeholder = "Entrez votre nom"
    )

    Field(
        value = passwordState.value,
        onValueChange = remember { { value: String -> passwordState.value = value } },
        label = "Mot de passe",
        placeholder = "Votre numéro de téléphone",
        password = true
    )

    Row(
        modifier = Modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start
    ) {
        Checkbox(
            checked = rememberMeState.value,
            onCheckedChange = remember { { value: Boolean -> rememberMeState.value = value } }
        )
        Text(
            text = "Se souvenir de moi",
            style = MaterialTheme.typography.bodyMedium
        )
    }

    errorState.value?.let { error -> StatusBanner(error, false) }
    // The label turns to "Réessayer" once an error is set; onSubmit clears the error at its start,
    // so the label shows "Connexion" again while loading.
    val submitLabel = if (errorState.value != null) "Réessayer" else "Connexion"

    val onSubmit: () -> Unit = remember(scope, api, prefs, onSuccess) {
        {
            scope.launch {
                loadingState.value = true
                errorState.value = null
                // The states are read when the coroutine runs, so the values used are the ones
                // typed at click time, not at composition.
                val name = nameState.value.trim()
                val password = passwordState.value.trim()
                // Any exception from loginMember, such as a network failure, becomes a failed
                // ApiMessage, so the banner shows instead of the coroutine failing.
                val response = runCatching {
                    api.loginMember(name, password)
                }.getOrElse {
                    ApiMessage(false, "Impossible de joindre le serveur.")
                }
                // Loading is cleared before branching, so both outcomes end with the button out of
                // its loading state.
                loadingState.value = false
                // Success needs both ok and a non-null redirect; an ok response without a redirect
                // takes the error branch and shows its message.
                if (response.ok && response.redirect != null) {
                    // The name is only kept for the next visit when "remember me" is checked
                    prefs.edit()
                        .putString("nom", if (rememberMeState.value) nameState.value.trim() else "")
                        .apply()
                    onSuccess()
                } else {
                    errorState.value = response.message
                }
            }
        }
    }

    PrimaryButton(
        text = submitLabel,
        loading = loadingState.value,
        onClick = onSubmit
    )
}
