/*
 * Shows a read-only dropdown field with the chosen profile's second value and a menu for picking
 * another profile. The selection and the open flag are MutableStates passed in from outside, so
 * the caller shares them. Picking an item writes the selection and closes the menu. Content must
 * run inside an ExposedDropdownMenuBox scope.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBoxScope
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier

@OptIn(ExperimentalMaterial3Api::class)
internal class AppointmentProfileContent(
    private val profiles: List<Pair<String, String>>,
    private val profile: MutableState<Pair<String, String>>,
    private val profileOpen: MutableState<Boolean>
) {

    @Composable
    fun ExposedDropdownMenuBoxScope.Content() {
        // PrimaryNotEditable anchors the menu to the field without keyboard input, which matches
        // readOnly.
        val modifier = Modifier.menuAnchor(MenuAnchorType.PrimaryNotEditable).fillMaxWidth()
        // onValueChange is empty, so the text changes only when profile.value is reassigned.
        OutlinedTextField(
            value = profile.value.second,
            onValueChange = {},
            readOnly = true,
            label = { AppointmentProfileLabel() },
            trailingIcon = { AppointmentProfileTrailingIcon(profileOpen) },
            modifier = modifier
        )
        // Dismissing the menu only clears profileOpen and leaves the selection unchanged.
        ExposedDropdownMenu(
            expanded = profileOpen.value,
            onDismissRequest = { profileOpen.value = false }
        ) {
            // The first entry is skipped in the dropdown list.
            profiles.drop(1).forEach { option ->
                DropdownMenuItem(
                    text = { AppointmentProfileItemText(option) },
                    onClick = {
                        profile.value = option
                        profileOpen.value = false
                    }
                )
            }
        }
    }
}

@Composable private fun AppointmentProfileLabel() = Text("Je suis *")

@OptIn(ExperimentalMaterial3Api::class)
@Composable private fun AppointmentProfileTrailingIcon(profileOpen: MutableState<Boolean>) = ExposedDropdownMenuDefaults.TrailingIcon(profileOpen.value)

@Composable private fun AppointmentProfileItemText(option: Pair<String, String>) = Text(option.second)
