/*
 * Shows one step of a multi-step registration form inside a column, picked by `draft.step`. Steps
 * 1 and 2 (location and sector) are drawn inline here, steps 3 to 7 go to dedicated step
 * composables, step 8 is the declaration, and any other value goes to `AgentStep`. The pickers,
 * permission launcher, api, scope and the two `MutableState` holders are only passed down.
 * `loading` and `result` are shared between the agent step, the declaration banner and the step
 * buttons.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope

/**
 * Implements a composable lambda with a `ColumnScope` receiver, so an instance can be passed
 * directly as column content. It keeps no state of its own: every change goes into `draft` or the
 * two `MutableState` holders.
 */
private class InscriptionStepContent(
    private val draft: InscriptionDraft,
    private val piecePicker: ManagedActivityResultLauncher<String, Uri?>,
    private val photoPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val attestPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val bordereauPicker: ManagedActivityResultLauncher<String, Uri?>,
    private val api: MusanoviApi,
    private val context: Context,
    private val permission: ManagedActivityResultLauncher<Array<String>, Map<String, @JvmSuppressWildcards Boolean>>,
    private val coroutineScope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val result: MutableState<ApiMessage?>
) : @Composable ColumnScope.() -> Unit {
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        // Negative values and values above 8 fall to the `else` branch, which renders `AgentStep`
        // without the missing-fields list or the step buttons.
        when (draft.step) {
            0 -> {
                Text("Comment souhaitez-vous procéder ?", style = MaterialTheme.typography.titleLarge)
                SoftCard { SoftCardOptionOne(draft) }
                SoftCard { SoftCardOptionTwo(context) }
                SoftCard { SoftCardOptionThree(draft) }
            }

            1 -> {
                Text("I. Localisation", style = MaterialTheme.typography.titleLarge)
                Text(
                    "Cliquez sur le bouton ci-dessous pour détecter votre ville automatiquement via votre position GPS.",
                    style = MaterialTheme.typography.bodyMedium
                )
                // Location detection runs from this row, which receives the permission launcher,
                // api, scope and loading flag.
                IconActionRow { IconActionContent(context, permission, api, draft, coroutineScope, loading) }
                // The banner counts as positive only when `eligible` is exactly true, so both a
                // null and a false value show it as not ok.
                if (draft.geoMessage.isNotBlank()) StatusBanner(draft.geoMessage, draft.eligible == true)
                // `eligible` is a nullable Boolean, and comparing with false keeps a null value
                // from showing the refusal. For example, before detection `eligible` is null, so
                // neither this text nor the address fields below appear.
                if (draft.eligible == false) Text(
                    "Désolé, nos paquets ne sont pas encore ouverts pour la ville de ${draft.city}. Seules les villes de Kinshasa, Goma et Beni sont actuellement éligibles aux souscriptions.",
                    style = MaterialTheme.typography.bodyMedium
                )
                if (draft.eligible == true) {
                    Text(
                        "${draft.city} · ${draft.commune} · ${draft.province}",
                        style = MaterialTheme.typography.bodyMedium
                    )
                    Field(draft.quartier, { draft.quartier = it }, "Quartier / groupement")
                    Field(draft.avenue, { draft.avenue = it }, "Avenue et numéro")
                }
            }

            2 -> {
                Text("II. Identification du type d'adhérent", style = MaterialTheme.typography.titleLarge)
                // The sector is stored as a plain string. "Individuel" writes "famille", so any
                // code that reads `draft.sector` must match these exact literals.
                SectorChoice(
                    "Secteur formel",
                    "Entreprise, ONG, Fonction publique",
                    draft.sector == "formel"
                ) { draft.sector = "formel" }
                SectorChoice(
                    "Secteur informel",
                    "Commerçant, artisan, agriculteur…",
                    draft.sector == "informel"
                ) { draft.sector = "informel" }
                SectorChoice(
                    "Individuel",
                    "Inscription à titre personnel ou familial",
                    draft.sector == "famille"
                ) { draft.sector = "famille" }
            }

            3 -> IdentityStep(draft)
            4 -> SpecificStep(draft)
            5 -> DependantsStep(draft)
            6 -> DocumentsStep(draft, piecePicker, photoPicker, attestPicker)
            7 -> PaymentStep(draft, bordereauPicker)
            8 -> {
                Text("Déclaration", style = MaterialTheme.typography.titleLarge)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Checkbox(checked = draft.honneur, onCheckedChange = { draft.honneur = it })
                    Text("Je certifie l'exactitude des informations fournies.", style = MaterialTheme.typography.bodyMedium)
                }
                // A null `result` hides the banner. A non-null one shows its message, coloured by
                // `ok`.
                result.value?.let { StatusBanner(it.message, it.ok) }
            }

            else -> AgentStep(draft, api, loading.value, result.value, { loading.value = it }, { result.value = it })
        }
        // Step 0 is excluded because its cards drive the choice on their own, and steps outside
        // 0..8 render `AgentStep` with its own loading and result callbacks.
        if (draft.step in 1..8) {
            // Computed once per composition, so the list shown to the user and the one given to
            // the buttons always match.
            val missing = missingFields(draft)
            MissingFields(missing)
            StepButtonRow { StepButtonContent(draft, missing, coroutineScope, context, api, loading, result) }
        }
    }

}
