/*
 * Builds the body of the "Demander un bon de soin" dialog. Radio buttons write the
 * holder-or-dependant choice and the chosen family member into caller-owned MutableState values.
 * That choice is passed to the member form as fixed values, and the same-named inputs are removed
 * from its editable fields so the form cannot contradict the radios. A submit launches
 * MemberSpaceBonSubmit on the given scope with the slug, page, error and bonOpen states. Cancel closes
 * the dialog by clearing bonOpen.
 */
package com.sysalia.mymusanovi.ui

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.RadioButton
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

/**
 * The MutableState parameters are owned by the caller, so reading their value inside invoke
 * recomposes this content whenever they change; family holds (id, label) pairs.
 */
internal class BonRequestContent(
    private val holderText: String,
    private val family: List<Pair<String, String>>,
    private val ready: Boolean,
    private val bonForm: MemberForm,
    private val scope: CoroutineScope,
    private val api: MusanoviApi,
    private val context: Context,
    private val beneficiary: MutableState<String>,
    private val dependantId: MutableState<String?>,
    private val slug: MutableState<String>,
    private val page: MutableState<MemberPage?>,
    private val error: MutableState<String?>,
    private val bonOpen: MutableState<Boolean>
) {
    @Composable
    operator fun invoke() {
        // The 560 dp height cap combined with verticalScroll makes a long form scroll inside the
        // dialog instead of growing past it.
        Column(
            modifier = Modifier.padding(20.dp)
                .heightIn(max = 560.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Text("Demander un bon de soin", color = Navy, style = MaterialTheme.typography.titleLarge)
            Text("Titulaire ou dépendant", color = Navy, style = MaterialTheme.typography.titleSmall)
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Neither radio is selected while beneficiary holds anything other than
                // "titulaire" or "dependant".
                RadioButton(beneficiary.value == "titulaire", { beneficiary.value = "titulaire" })
                Text(
                    "Titulaire",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            Row(verticalAlignment = Alignment.CenterVertically) {
                RadioButton(
                    beneficiary.value == "dependant",
                    {
                        // Every click on Dépendant resets the pick, even when it is already
                        // selected, so dependant_id is left out of the fixed values until a family
                        // row is chosen again.
                        beneficiary.value = "dependant"; dependantId.value = null
                    })
                Text(
                    "Dépendant",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            // The holder's details are rendered only when there is non-blank text to show.
            if (beneficiary.value == "titulaire" && holderText.isNotBlank()) {
                FieldRows(holderText)
            }
            if (beneficiary.value == "dependant") {
                // With an empty family no id can be picked, so a dependant request never carries
                // dependant_id.
                if (family.isEmpty()) {
                    Text(
                        "Aucun membre validé enregistré.",
                        style = MaterialTheme.typography.bodyMedium
                    )
                } else {
                    // Selection compares ids, so two entries that share an id would be highlighted
                    // together.
                    family.forEach { (id, label) ->
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            RadioButton(
                                dependantId.value == id,
                                { dependantId.value = id })
                            Text(
                                label,
                                style = MaterialTheme.typography.bodyMedium
                            )
                        }
                    }
                }
            }
            // Until the form is ready only the choice controls and the cancel button are shown.
            if (ready) {
                // The beneficiary fields come from the radio choice above, not from the form inputs
                MemberFormBlock(
                    bonForm,
                    bonForm.fields.mapNotNull { f ->
                        f.name.takeIf {
                            // takeIf yields null for hidden fields and the two beneficiary fields,
                            // and mapNotNull drops them from the visible list.
                            f.type != "hidden" &&
                                    it != "beneficiaire_type" && it != "dependant_id"
                        }
                    },
                    showTitle = false,
                    fixedValues = mapOf(
                        "beneficiaire_type" to if (beneficiary.value == "dependant")
                            "dependant"
                        else
                            "titulaire"
                    ).let { m ->
                        if (beneficiary.value == "dependant" && dependantId.value != null)
                            // For example, dependant with id "7" gives
                            // {beneficiaire_type=dependant, dependant_id=7}, while dependant with
                            // no pick gives only {beneficiaire_type=dependant}.
                            m + mapOf("dependant_id" to dependantId.value!!)
                        else
                            m
                    },
                ) { values, files, done ->
                    scope.launch {
                        // Runs in the caller's coroutine scope, so the call can outlive this
                        // composition while it updates slug, page, error and bonOpen.
                        MemberSpaceBonSubmit(
                            done, api, context, bonForm,
                            values, files, slug, page, error, bonOpen
                        )(this)
                    }
                }
            }
            // Cancel only closes the dialog, and the beneficiary and dependant choices are kept in
            // their states.
            OutlinedButton(
                { bonOpen.value = false },
                modifier = Modifier.fillMaxWidth().height(52.dp),
                shape = RoundedCornerShape(16.dp),
                content = { Text("Annuler") })
        }
    }
}
