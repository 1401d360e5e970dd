/*
 * Submits the member form for the current slug and writes the outcome into Compose state. Success
 * stores the returned page, clears the error and closes the dependant, payment, bon, password and
 * location sections. Failure leaves the page and the open sections as they were and sets only the
 * error text.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MemberPage
import com.sysalia.mymusanovi.data.MusanoviApi

internal suspend fun submitMemberWithSections(
    context: Context,
    api: MusanoviApi,
    slug: MutableState<String>,
    form: MemberForm,
    values: Map<String, String>,
    files: Map<String, Uri>,
    page: MutableState<MemberPage?>,
    error: MutableState<String?>,
    dependantOpen: MutableState<Boolean>,
    paymentOpen: MutableState<Boolean>,
    bonOpen: MutableState<Boolean>,
    passwordOpen: MutableState<Boolean>,
    locationOpen: MutableState<Boolean>,
    done: () -> Unit
) {
    runCatching { api.submitMember(context, slug.value, form, values, files) }
        .onSuccess {
            page.value = it
            error.value = null
            // All five flags are reset together, so the next render shows the saved page with
            // every section collapsed.
            dependantOpen.value = false
            paymentOpen.value = false
            bonOpen.value = false
            passwordOpen.value = false
            locationOpen.value = false
        }
        .onFailure { error.value = it.message ?: "Le serveur n'a pas accepté l'envoi." }
    done()
}
