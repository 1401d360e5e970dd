/*
 * Submits the member form for the current slug and writes the outcome into Compose state: success
 * stores the returned page, clears the error and closes the location section, while failure only
 * sets the error text.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MemberPage
import com.sysalia.mymusanovi.data.MusanoviApi

internal suspend fun submitLocationMember(
    context: Context,
    api: MusanoviApi,
    slug: MutableState<String>,
    form: MemberForm,
    values: Map<String, String>,
    files: Map<String, Uri>,
    page: MutableState<MemberPage?>,
    error: MutableState<String?>,
    locationOpen: MutableState<Boolean>,
    done: () -> Unit
) {
    runCatching { api.submitMember(context, slug.value, form, values, files) }
        .onSuccess {
            page.value = it
            error.value = null
            locationOpen.value = false
        }
        .onFailure { error.value = it.message ?: "Le serveur n'a pas accepté l'envoi." }
    // Called after either outcome, once the state has been updated.
    done()
}
