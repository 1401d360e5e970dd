/*
 * Builds the payment dialog body. An extension on EspaceMembreApp captures the app's slug, page,
 * error and paymentOpen state holders and wraps them in a submit callback, which PaymentContent
 * passes to MemberFormBlock together with an amount read from the form. On submit, the callback
 * sends the values and files through api.submitMember on a coroutine tied to the composition. It
 * then either replaces the page and closes the dialog, or records an error message and leaves the
 * dialog open.
 */
package com.sysalia.mymusanovi.ui

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.data.MemberForm
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

@Composable
internal fun EspaceMembreApp.PaymentDialog(form: MemberForm) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered per scope, api, context and form so MemberFormBlock keeps the same lambda across
    // recompositions; slug is read through its holder when the lambda runs, so a later slug change
    // is still used without re-keying.
    val submit: (Map<String, String>, Map<String, Uri>, () -> Unit) -> Unit =
        remember(scope, api, context, form) {
            { values, files, done ->
                scope.launch {
                    runCatching { api.submitMember(context, slug.value, form, values, files) }
                        .onSuccess {
                            page.value = it
                            error.value = null
                            paymentOpen.value = false
                        }
                        .onFailure {
                            // A dialog closed mid-send cancels its scope: that ends the send, it is no
                            // failure to show.
                            if (it is CancellationException) throw it
                            error.value = it.message ?: "Le serveur n'a pas accepté l'envoi."
                        }
                    // Called after either outcome, so the form always learns that the request has
                    // finished (a cancelled send has no form left to tell).
                    done()
                }
            }
        }

    PaymentContent(form, submit)
}

@Composable
private fun PaymentContent(
    paymentForm: MemberForm,
    submit: (Map<String, String>, Map<String, Uri>, () -> Unit) -> Unit,
) {

    // Null when no field is named montant_total or its value is null; amountCents is then null and
    // nothing is parsed.
    val amount = paymentForm.fields.firstOrNull { it.name == "montant_total" }?.value

    Column(
        Modifier
            .padding(20.dp)
            .heightIn(max = 560.dp)
            .verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        MemberFormBlock(
            form = paymentForm,
            fieldOrder = paymentFieldOrder,
            fieldLabels = paymentLabels,
            submitLabel = "Soumettre",
            showSuccess = false,
            amountCents = amount?.let { parseAmount(it) },
            onSubmit = submit,
        )
    }

}
