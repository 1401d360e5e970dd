/*
 * Renders the appointment request form inside a Column: contact fields, two dropdowns built from
 * label pairs, a date field, notes, a status banner and a submit button. All form state lives in
 * MutableState holders passed in by the caller, so every edit here writes straight back to the
 * caller's state and survives recomposition. On submit, the required fields are checked locally
 * first. Only if they pass is submitAppointment launched in the caller's coroutine scope, with the
 * same holders so it can update loading and result.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each dropdown entry is a pair: the first element is the value tested for blankness on submit,
 * and the second is the text shown. A selection whose first element is blank counts as nothing
 * chosen. Each dropdown has its own open flag.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun ColumnScope.AppointmentScreenContent(
    scope: CoroutineScope,
    api: MusanoviApi,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    memberId: MutableState<String>,
    deptOpen: MutableState<Boolean>,
    department: MutableState<Pair<String, String>>,
    departments: List<Pair<String, String>>,
    date: MutableState<String>,
    profileOpen: MutableState<Boolean>,
    profile: MutableState<Pair<String, String>>,
    profiles: List<Pair<String, String>>,
    message: MutableState<String>,
    result: MutableState<ApiMessage?>,
    loading: MutableState<Boolean>
) {
    Text("Planifiez votre rencontre auprès des services administratifs de notre mutuelle.", style = MaterialTheme.typography.bodyMedium)
    Text("Prenez rendez-vous avec l'administration", style = MaterialTheme.typography.titleLarge)
    Text("Planifiez votre entretien en quelques clics. Nos conseillers mutualistes sont à votre disposition.", style = MaterialTheme.typography.bodyMedium)
    Field(name.value, { name.value = it }, "Nom complet du demandeur / affilié *")
    Field(email.value, { email.value = it }, "Adresse email *")
    Field(phone.value, { phone.value = it }, "Numéro de téléphone *")
    Field(memberId.value, { memberId.value = it }, "N° de carte de membre (si déjà affilié)")
    // The text field is read-only and its change handler does nothing, so the department can only
    // change through a menu item. menuAnchor positions the menu against this field.
    ExposedDropdownMenuBox(expanded = deptOpen.value, onExpandedChange = { deptOpen.value = it }) {
        OutlinedTextField(department.value.second, {}, readOnly = true, label = { Text("Service ou département souhaité *") }, trailingIcon = { ExposedDropdownMenuDefaults.TrailingIcon(deptOpen.value) }, modifier = Modifier.fillMaxWidth().menuAnchor())
        ExposedDropdownMenu(expanded = deptOpen.value, onDismissRequest = { deptOpen.value = false }) {
            // Clicking an item stores the whole pair and closes the menu in the same step.
            departments.forEach { item -> DropdownMenuItem(text = { Text(item.second) }, onClick = { department.value = item; deptOpen.value = false }) }
        }
    }
    // The date is free text. The placeholder shows the expected format, but nothing here checks
    // the value beyond it being non-blank.
    Field(date.value, { date.value = it }, "Date *", "AAAA-MM-JJ")
    ExposedDropdownMenuBox(expanded = profileOpen.value, onExpandedChange = { profileOpen.value = it }) {
        with(AppointmentProfileContent(profiles, profile, profileOpen)) { Content() }
    }
    Field(message.value, { message.value = it }, "Notes additionnelles", "Précisez l'objet de votre visite", minLines = 3)
    // The banner shows only once a result exists, whether it came from the local check below or
    // from submitAppointment.
    result.value?.let { StatusBanner(it.message, it.ok) }
    PrimaryButton("Confirmer la demande de rendez-vous", loading = loading.value) {
        // All starred fields must be filled before the request is sent
        if (name.value.isBlank() || email.value.isBlank() || phone.value.isBlank() || department.value.first.isBlank() || date.value.isBlank() || profile.value.first.isBlank()) {
            result.value = ApiMessage(false, "Veuillez renseigner les champs obligatoires.")
        } else {
            // submitAppointment runs asynchronously, so this click handler returns at once. The
            // outcome reaches the screen only through the shared loading and result states.
            scope.launch { submitAppointment(loading, api, name, email, phone, memberId, department, date, profile, message, result) }
        }
    }
    Text("Pour toute question urgente relative à un accord de prise en charge immédiat en milieu hospitalier, contactez la permanence au +243 555 010 010.", style = MaterialTheme.typography.bodySmall)
}

/** Sends the request through api.appointment; the site's answer, or the failure, lands in result. */
private suspend fun submitAppointment(
    loading: MutableState<Boolean>,
    api: MusanoviApi,
    name: MutableState<String>,
    email: MutableState<String>,
    phone: MutableState<String>,
    memberId: MutableState<String>,
    department: MutableState<Pair<String, String>>,
    date: MutableState<String>,
    profile: MutableState<Pair<String, String>>,
    message: MutableState<String>,
    result: MutableState<ApiMessage?>,
) {
    loading.value = true
    // The dropdowns send their keys, not the labels shown.
    result.value = runCatching {
        api.appointment(
            mapOf("name" to name.value,
                "email" to email.value,
                "phone" to phone.value,
                "member_id" to memberId.value,
                "department" to department.value.first,
                "date" to date.value,
                "profile" to profile.value.first,
                "message" to message.value)
        )
    }.getOrElse { ApiMessage(false, it.message ?: "Impossible de joindre le serveur.") }
    loading.value = false
}
