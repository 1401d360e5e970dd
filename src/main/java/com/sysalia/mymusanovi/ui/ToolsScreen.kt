/*
 * Provides a screen of four self-contained health tools: a body-mass calculator, a dictionary
 * lookup, a shuffled quiz and a burnout questionnaire. TestIaScreen holds one string key that
 * selects which tool fills the page, and any other value shows the menu of cards. Each tool keeps
 * its own remembered state, so leaving a tool's branch discards its inputs and progress. The
 * dictionary, quiz and questionnaire read their data from the SiteContent passed down from the
 * screen, while the calculator needs none. Choice is the shared chip row used for single-value
 * selection.
 */
package com.sysalia.mymusanovi.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.dp
import com.sysalia.mymusanovi.data.SiteContent
import kotlin.random.Random

@Composable
fun TestIaScreen(content: SiteContent, onBack: () -> Unit) {
    // The key starts at "menu". Only "imc", "dict", "quiz" and "mbi" open a tool, and every other
    // value falls through to the else branch, which renders the menu.
    var tool by remember { mutableStateOf("menu") }
    PageScaffold("Test IA gratuit", onBack) { padding ->
        ScrollPage(padding) {
            when (tool) {
                "imc" -> ImcTool()
                "dict" -> DictTool(content)
                "quiz" -> QuizTool(content)
                "mbi" -> MbiTool(content)
                else -> {
                    // Each card's click only rewrites the key, and the recomposition that follows
                    // swaps the menu for the chosen tool.
                    ToolCard("Calculateur IMC & Bien-être IA", "Découvrez votre ratio avec des conseils personnalisés.") { tool = "imc" }
                    ToolCard("Dictionnaire médical intelligent", "Obtenez une explication claire des termes complexes.") { tool = "dict" }
                    ToolCard("Grand quiz santé (Secours & Mutuelles)", "Testez vos connaissances grâce à des mises en situation.") { tool = "quiz" }
                    ToolCard("Test de burnout — Inventaire de Maslach (MBI)", "Évaluez votre niveau d'épuisement professionnel.") { tool = "mbi" }
                }
            }
        }
    }
}

@Composable
private fun ToolCard(title: String, body: String, onClick: () -> Unit) {
    SoftCard {
        Text(title, style = MaterialTheme.typography.titleMedium)
        Text(body, style = MaterialTheme.typography.bodyMedium)
        PrimaryButton("Ouvrir", onClick = onClick)
    }
}

@Composable
private fun ImcTool() {
    // Each operand comes from nextInt(1, 6), whose upper bound is exclusive, so both are 1 to 5
    // and the expected sum is 2 to 10. Because the pair is remembered, it stays the same across
    // recompositions while this tool is shown.
    val captcha = remember { Random.nextInt(1, 6) to Random.nextInt(1, 6) }
    var weight by remember { mutableStateOf("") }
    var height by remember { mutableStateOf("") }
    var age by remember { mutableStateOf("") }
    var gender by remember { mutableStateOf("homme") }
    var activity by remember { mutableStateOf("sedentaire") }
    var captchaAnswer by remember { mutableStateOf("") }
    // The result and error are independent states. A failed attempt sets the error but leaves any
    // earlier result on screen below it.
    var result by remember { mutableStateOf<String?>(null) }
    var error by remember { mutableStateOf<String?>(null) }

    Text("Calculateur IMC intelligent et analyse IA", style = MaterialTheme.typography.titleLarge)
    Field(weight, { weight = it }, "Poids (kg)", "Ex: 70")
    Field(height, { height = it }, "Taille (cm)", "Ex: 175")
    Field(age, { age = it }, "Âge", "Ex: 30")
    Choice("Sexe", listOf("homme" to "Homme", "femme" to "Femme", "autre" to "Autre"), gender) { gender = it }
    Choice(
        "Niveau d'activité",
        listOf("sedentaire" to "Sédentaire", "modere" to "Modérément actif", "actif" to "Très actif"),
        activity,
    ) { activity = it }
    Text("Vérification anti-robot : Combien font ${captcha.first} + ${captcha.second} ?", style = MaterialTheme.typography.bodyMedium)
    Field(captchaAnswer, { captchaAnswer = it }, "Votre réponse")
    error?.let { StatusBanner(it, false) }
    PrimaryButton("Lancer l'analyse IA", onClick = {
        val answer = captchaAnswer.toIntOrNull()
        val w = weight.toDoubleOrNull()
        val h = height.toDoubleOrNull()
        val a = age.toIntOrNull()
        if (answer == null || answer != captcha.first + captcha.second) {
            error = "Erreur de vérification anti-robot : Veuillez résoudre correctement l'addition."
        } else if (w == null || h == null || a == null || h == 0.0) {
            error = "Veuillez saisir le poids, la taille et l'âge."
        } else {
            // The height is entered in centimetres and converted to metres before squaring. For
            // example, 70 kg at 175 cm gives 70 / (1.75 × 1.75) ≈ 22.86, which falls in the
            // "normale" band. The earlier h == 0.0 check keeps this division finite.
            val imc = w / ((h / 100) * (h / 100))
            // The bands are checked in ascending order with strict less-than comparisons, so a
            // value of exactly 25.0 lands in "Surpoids".
            val category = when {
                imc < 18.5 -> "Insuffisance pondérale (maigreur)."
                imc < 25 -> "Corpulence normale (poids idéal)."
                imc < 30 -> "Surpoids."
                else -> "Obésité."
            }
            error = null
            // "%.1f".format uses the default locale, so the decimal separator follows the device
            // settings. Apart from the filled-in IMC, category, age, gender and activity, the
            // advice paragraph is fixed text.
            result =
                "Votre IMC est de ${"%.1f".format(imc)} ($category)\n\nAnalyse IA personnalisée (Profil: $a ans, $gender, activité $activity) : Basé sur vos paramètres, nos algorithmes recommandent un apport nutritionnel équilibré, une hydratation optimale et une adaptation de votre activité physique pour maintenir ou atteindre votre poids de forme en toute sécurité."
        }
    })
    result?.let { StatusBanner(it, true) }
}

@Composable
private fun DictTool(content: SiteContent) {
    var term by remember { mutableStateOf("") }
    var output by remember { mutableStateOf<Pair<String, String>?>(null) }
    Text("Dictionnaire médical intelligent IA", style = MaterialTheme.typography.titleLarge)
    Field(term, { term = it }, "Terme médical", "Ex: Hypertension, tachycardie, arthrose...")
    PrimaryButton("Expliquer par IA", onClick = {
        val normalized = term.trim().lowercase()
        val found = content.dictionary.find { it.term == normalized }
        output = if (found != null) {
            // When there is no match, the fallback title and body echo the raw, untrimmed input.
            found.title to found.content
        } else {
            "Explication IA pour : \"$term\"" to
                "Définition vulgarisée (générée par IA) : le terme \"$term\" fait référence à un état ou une condition médicale nécessitant une attention adaptée. Pour toute précision, il est recommandé de consulter un professionnel de santé qualifié."
        }
    })
    output?.let { (title, body) ->
        SoftCard {
            Text(title, style = MaterialTheme.typography.titleMedium)
            Text(body, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
private fun QuizTool(content: SiteContent) {
    // The shuffle happens once, when the tool first enters composition. Restarting keeps the same
    // order, and reopening the tool from the menu reshuffles.
    val questions = remember { content.quiz.shuffled() }
    var index by remember { mutableIntStateOf(0) }
    var score by remember { mutableIntStateOf(0) }
    var finished by remember { mutableStateOf(false) }
    Text("Grand quiz santé (secours et mutuelles)", style = MaterialTheme.typography.titleLarge)
    // This early return stops the questions[index] lookup below from running on an empty list.
    if (questions.isEmpty()) {
        EmptyBox("Quiz indisponible", "Les questions du site n'ont pas pu être chargées.")
        return
    }
    if (finished) {
        Text("Résultat de votre quiz", style = MaterialTheme.typography.titleMedium)
        Text("Vous avez obtenu $score / ${questions.size} bonnes réponses !", style = MaterialTheme.typography.bodyLarge)
        PrimaryButton("Recommencer le quiz", onClick = {
            index = 0
            score = 0
            finished = false
        })
    } else {
        val q = questions[index]
        Text("Question ${index + 1} / ${questions.size}", style = MaterialTheme.typography.labelLarge)
        Text(q.question, style = MaterialTheme.typography.titleMedium)
        // Every answer moves forward: a correct choice adds one to the score, and the last
        // question sets finished instead of incrementing. This keeps index within 0..size-1, so
        // with 5 questions, answering question 5 ends the quiz while index stays at 4.
        q.options.forEachIndexed { optionIndex, label ->
            PrimaryButton(label, onClick = {
                if (optionIndex == q.correct) score += 1
                if (index + 1 >= questions.size) finished = true else index += 1
            })
        }
    }
}

@Composable
private fun MbiTool(content: SiteContent) {
    val questions = remember { content.mbi.shuffled() }
    // There is one state holder per question, created from the shuffled list, so scores[i] always
    // belongs to the question shown as Q(i+1). A null value means the question is still
    // unanswered.
    val scores = remember { questions.map { mutableStateOf<Int?>(null) } }
    var result by remember { mutableStateOf<String?>(null) }
    Text("Test de burnout — inventaire de Maslach (MBI)", style = MaterialTheme.typography.titleLarge)
    Text("Évaluez à quelle fréquence vous ressentez les situations suivantes (de 0 = Jamais à 6 = Chaque jour).", style = MaterialTheme.typography.bodyMedium)
    questions.forEachIndexed { i, question ->
        SoftCard {
            Text("Q${i + 1}. $question", style = MaterialTheme.typography.bodyMedium)
            // Seven chips cover the 0–6 frequency scale. Clicking a chip overwrites that
            // question's single value, so only one chip per row is ever selected.
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                (0..6).forEach { value ->
                    FilterChip(
                        selected = scores[i].value == value,
                        onClick = { scores[i].value = value },
                        label = { Text(value.toString()) },
                    )
                }
            }
        }
    }
    PrimaryButton("Calculer mon score MBI", onClick = {
        if (scores.any { it.value == null }) {
            result = "Choisissez une fréquence pour chaque question."
        } else {
            val total = scores.sumOf { it.value ?: 0 }
            // The total is compared against fixed cut-offs of 10 and 22. For example, three
            // answers of 4 sum to 12, which is above 10 and at most 22, so it reads as moderate.
            val interpretation = when {
                total <= 10 -> "Faible niveau d’épuisement professionnel."
                total <= 22 -> "Niveau modéré d’épuisement professionnel. Vigilance recommandée."
                else -> "Niveau élevé d’épuisement professionnel (Risque de Burnout). Un accompagnement est vivement conseillé."
            }
            result = "Score total MBI : $total / 30 — $interpretation\n\nAnalyse professionnelle : ce test basé sur l'inventaire de Maslach évalue l'épuisement émotionnel. Pensez à aménager vos temps de pause, à déléguer et à échanger avec un professionnel de santé au travail si nécessaire."
        }
    })
    // The flag passed is false only for the incomplete-answers message, which is recognized by its
    // opening word, and true for a computed score.
    result?.let { StatusBanner(it, !it.startsWith("Choisissez")) }
}

@Composable
private fun Choice(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    Text(label, style = MaterialTheme.typography.titleSmall)
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
        options.forEach { (value, text) ->
            FilterChip(selected = selected == value, onClick = { onSelect(value) }, label = { Text(text) })
        }
    }
}
