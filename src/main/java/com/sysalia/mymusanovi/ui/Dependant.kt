/*
 * Keeps one dependant's fields as Compose state, so readers recompose on change; lien starts as
 * "Enfant".
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

class Dependant {
    var nom by mutableStateOf(""); var postnom by mutableStateOf("")
    var prenom by mutableStateOf(""); var naissance by mutableStateOf("")
    var lien by mutableStateOf("Enfant")
}
