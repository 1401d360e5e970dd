/*
 * Runs the bon submission as a suspend function object taking a CoroutineScope, so a caller can
 * pass it wherever such a block is expected. It posts the captured values and files, stores the
 * returned page or an error message in the states the caller holds, and calls done last.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.sysalia.mymusanovi.data.MemberForm
import com.sysalia.mymusanovi.data.MemberPage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope

// Sends the bon form and closes its dialog when the server accepts it.
internal class MemberSpaceBonSubmit(
    private val done: () -> Unit,
    private val api: MusanoviApi,
    private val context: Context,
    private val bonForm: MemberForm,
    private val values: Map<String, String>,
    private val files: Map<String, Uri>,
    private val slugState: MutableState<String>,
    private val pageState: MutableState<MemberPage?>,
    private val errorState: MutableState<String?>,
    private val bonOpenState: MutableState<Boolean>,
) : suspend (CoroutineScope) -> Unit {

    override suspend fun invoke(
        scope: CoroutineScope,
    ) {
        // The slug is read at call time, so it matches the current state rather than construction
        // time.
        val result = runCatching { api.submitMember(context, slugState.value, bonForm, values, files) }
        result.onSuccess {
            pageState.value = it
            errorState.value = null
            bonOpenState.value = false
        }
        result.exceptionOrNull()?.let { errorState.value = it.message ?: "Le serveur n'a pas accepté l'envoi." }
        // Called whether the send succeeded or failed.
        done()
    }
}
