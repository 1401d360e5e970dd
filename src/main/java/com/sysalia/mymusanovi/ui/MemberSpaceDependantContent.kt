/*
 * Renders the add-dependant dialog body: a title, the shared member form and a close button. The
 * form's submit callback launches a coroutine in the caller's scope that posts the values and
 * files, then writes the outcome into the page, error and open states the caller holds.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MemberPage
import com.sysalia.mymusanovi.data.MusanoviApi
import com.sysalia.mymusanovi.ui.theme.Navy
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Dialog content for adding a dependant; the dialog closes once the server accepts the form.
@Composable
internal fun MemberSpaceDependantContent(
    dependantForm: MemberForm,
    scope: CoroutineScope,
    api: MusanoviApi,
    context: Context,
    slugState: MutableState<String>,
    pageState: MutableState<MemberPage?>,
    errorState: MutableState<String?>,
    dependantOpenState: MutableState<Boolean>,
) {
    // The 560dp height cap plus vertical scrolling keeps a long form inside the dialog.
    Column(Modifier.padding(20.dp).heightIn(max = 560.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(12.dp), horizontalAlignment = Alignment.Start) {
        Text("Nouveau dépendant", color = Navy, style = MaterialTheme.typography.titleLarge)
        MemberFormBlock(dependantForm) { values, files, done ->
            scope.launch {
                // The slug is read when the form is sent, not when the dialog is composed, so the
                // latest value is used; runCatching turns any failure into a result.
                val result = runCatching { api.submitMember(context, slugState.value, dependantForm, values, files) }
                result.onSuccess {
                    pageState.value = it
                    errorState.value = null
                    dependantOpenState.value = false
                }
                // An exception with no message falls back to the fixed French text.
                result.exceptionOrNull()?.let { errorState.value = it.message ?: "Le serveur n'a pas accepté l'envoi." }
                // Runs on both outcomes, after the state writes, so the form's callback is always
                // signalled.
                done()
            }
        }
        // Closes the dialog without sending, leaving page and error states as they were.
        OutlinedButton({ dependantOpenState.value = false }, Modifier.fillMaxWidth().height(52.dp), shape = RoundedCornerShape(16.dp)) { Text("Annuler") }
    }
}
