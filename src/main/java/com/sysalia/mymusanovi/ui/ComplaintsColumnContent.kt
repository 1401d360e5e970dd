/*
 * Renders a complaint form whose field values, loading flag and last result live in MutableState
 * objects supplied by the caller, so this class only reads and writes them. Each Field writes
 * edits straight back into its own state. Pressing the button first checks that no field is blank.
 * It then launches a coroutine on the given scope that sends every value to api.complaint and
 * stores the reply, or a failure message, in result, which the banner above the button shows.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.sysalia.mymusanovi.data.ApiMessage
import com.sysalia.mymusanovi.data.MusanoviApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ComplaintsColumnContent(
    private val scope: CoroutineScope,
    private val api: MusanoviApi,
    private val titre: MutableState<String>,
    private val nom: MutableState<String>,
    private val numero: MutableState<String>,
    private val email: MutableState<String>,
    private val date: MutableState<String>,
    private val explication: MutableState<String>,
    private val captcha: MutableState<String>,
    private val result: MutableState<ApiMessage?>,
    private val loading: MutableState<Boolean>,
) {
    @Composable
    fun ColumnScope.Content() {
        Text(
            "Enregistrez votre plainte ci-dessous. Notre équipe qualifiée la traitera dans les plus brefs délais.",
            style = MaterialTheme.typography.bodyMedium
        )
        SoftCard {
            Text(
                "Faites une réclamation ou enregistrez une plainte contre un employeur. Si vous êtes employé et faites une réclamation, indiquez le nom de votre employeur.",
                style = MaterialTheme.typography.bodyMedium
            )
        }
        Field(titre.value, { titre.value = it }, "Titre de la plainte *", "Ex: Problème de prise en charge")
        Field(nom.value, { nom.value = it }, "Nom du plaignant *", "Nom et Prénom")
        Field(numero.value, { numero.value = it }, "Numéro (+243) *", "991234567")
        Field(email.value, { email.value = it }, "Email *", "email@example.com")
        Field(date.value, { date.value = it }, "Date de la plainte *", "AAAA-MM-JJ")
        Field(explication.value, { explication.value = it }, "Explication détaillée *", "Décrivez les faits en détail...", minLines = 4)
        Text("Vérification anti-robot : Combien font 1 + 5 ?", style = MaterialTheme.typography.bodyMedium)
        Field(captcha.value, { captcha.value = it }, "Votre réponse")
        // The banner appears only while result is non-null, so nothing is shown before the first
        // submit attempt.
        result.value?.let { StatusBanner(it.message, it.ok) }
        PrimaryButton("Enregistrer et envoyer les notifications", loading = loading.value) {
            // isBlank treats whitespace-only input as empty. The captcha answer is only required
            // to be non-blank here and is not compared with any value.
            if (listOf(titre.value, nom.value, numero.value, email.value, date.value, explication.value, captcha.value).any { it.isBlank() }) {
                result.value = ApiMessage(false, "Veuillez remplir tous les champs obligatoires.")
                return@PrimaryButton
            }
            // Running the request in a coroutine keeps the network call off the composition path.
            scope.launch {
                loading.value = true
                // runCatching turns any thrown exception into a failed ApiMessage, using fixed
                // text when the exception has no message.
                result.value = runCatching {
                    api.complaint(
                        mapOf("titre_plainte" to titre.value,
                            "nom_plaignant" to nom.value,
                            "numero" to numero.value,
                            "email" to email.value,
                            "date_plainte" to date.value,
                            "explication" to explication.value,
                            "captcha_reponse" to captcha.value)
                    )
                }.getOrElse { ApiMessage(false, it.message ?: "Impossible de joindre le serveur.") }
                // This line is reached after both success and failure, because runCatching has
                // already absorbed the exception.
                loading.value = false
            }
        }
    }
}
