/*
 * Builds the password-change dialog body from the app's slug, page, error and passwordOpen state
 * holders. The submit callback posts the entered values and files through api.submitMember on a
 * composition-scoped coroutine. Success swaps in the returned page, clears the error and closes
 * the dialog; failure keeps it open and stores the exception message or a French fallback.
 * PasswordChangeContent lays out the form above a cancel button that only closes the dialog.
 */
package com.sysalia.mymusanovi.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.data.MemberForm
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun EspaceMembreApp.PasswordChangeDialog(form: MemberForm) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Only hides the dialog; nothing is sent and any current error text is left as it is.
    val cancel = { passwordOpen.value = false }
    // Not wrapped in remember, so a fresh lambda is created on every recomposition; slug is still
    // read through its holder at call time, not at capture.
    val submit: (Map<String, String>, Map<String, Uri>, () -> Unit) -> Unit =
        { values, files, done ->
            scope.launch {
                runCatching { api.submitMember(context, slug.value, form, values, files) }
                    .onSuccess {
                        page.value = it
                        error.value = null
                        passwordOpen.value = false
                    }
                    .onFailure {
                        // A dialog closed mid-send cancels its scope: that ends the send, it is no
                        // failure to show.
                        if (it is CancellationException) throw it
                        error.value = it.message ?: "Le serveur n'a pas accepté l'envoi."
                    }
                // Runs after success or failure, telling the form the request has finished (a
                // cancelled send has no form left to tell).
                done()
            }
        }

    PasswordChangeContent(form, cancel, submit)
}

@Composable
private fun PasswordChangeContent(
    passwordForm: MemberForm,
    cancel: () -> Unit,
    submit: (Map<String, String>, Map<String, Uri>, () -> Unit) -> Unit,
) {
    Column(
        Modifier
            .padding(20.dp)
            .heightIn(max = 520.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MemberFormBlock(
            form = passwordForm,
            fieldOrder = passwordFieldOrder,
            fieldLabels = passwordLabels,
            submitLabel = "Modifier",
            showSuccess = false,
            successText = null,
            onSubmit = submit,
        )
        // Placed after the form inside the scrolling column, so on a long form it is reached by
        // scrolling within the 520 dp height cap.
        TextButton(onClick = cancel, Modifier.fillMaxWidth()) {
            Text("Annuler", color = MemberInk)
        }
    }
}
