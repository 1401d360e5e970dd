/*
 * The four tools of the Test IA page, each opened from the Plus menu.
 */
package com.sysalia.mymusanovi

import org.junit.Assert.assertTrue
import org.junit.Test

class TestIaToolsTest : AppTest() {
    /**
     * Opens the Test IA page and presses its n-th "Ouvrir": 0 to 3 give the BMI, dictionary, quiz
     * and MBI tools.
     */
    private fun tool(n: Int) {
        plus("Test gratuit IA")
        press("Ouvrir", n)
    }

    @Test fun bmiAsksTheCaptchaFirst() {
        tool(0)
        listOf("Poids (kg)" to "70", "Taille (cm)" to "175", "Âge" to "30").forEach { (f, v) -> type(f, v) }
        // Adds the two single digits of the captcha question, for example "3 + 4" gives 7, and
        // first types 8 so the check must fail.
        val sum = Regex("(\\d) \\+ (\\d)").find(read("Combien font"))!!.groupValues.let { it[1].toInt() + it[2].toInt() }
        type("Votre réponse", "${sum + 1}")
        press("Lancer l'analyse IA")
        see("Erreur de vérification anti-robot", true)
        assertTrue(gone("Votre IMC", true))
        retype("Votre réponse", "$sum")
        press("Lancer l'analyse IA")
        // 70 kg and 175 cm give 70 / 1.75² ≈ 22.86, shown as 22.9.
        assertTrue(read("Votre IMC est de").startsWith("Votre IMC est de 22.9 (Corpulence normale (poids idéal).)"))
        assertTrue(gone("Erreur de vérification", true))
    }

    @Test fun dictionaryExplainsKnownTermsAndAnyOther() {
        tool(1)
        // Spaces around a known term do not stop it from matching its stored explanation.
        type("Terme médical", " Paludisme ")
        press("Expliquer par IA")
        see("Maladie transmise par la piqûre de moustique, qui donne de la fièvre.")
        retype("Terme médical", "grippe")
        press("Expliquer par IA")
        see("Explication IA pour : \"grippe\"")
    }

    @Test fun quizCountsRightAnswers() {
        tool(2)
        // The quiz is read from the app's content to learn each question's correct index.
        val quiz = (app.activity.application as MyMusanoviApp).peekContent()!!.quiz
        // Right, wrong, right, in whatever order the questions come.
        listOf(true, false, true).forEach { right ->
            val q = quiz.first { !gone(it.question) }
            // A wrong answer takes the next option modulo the option count, so it is never the
            // correct one.
            press(q.options[if (right) q.correct else (q.correct + 1) % q.options.size])
        }
        see("Vous avez obtenu 2 / 3 bonnes réponses !")
    }

    @Test fun mbiScoresEveryAnswer() {
        tool(3)
        press("Calculer mon score MBI")
        see("Choisissez une fréquence pour chaque question.")
        // Presses the it-th "4" for five questions: 5 × 4 gives 20 of 30.
        repeat(5) { press("4", it) }
        press("Calculer mon score MBI")
        see("Score total MBI : 20 / 30 — Niveau modéré", true)
    }
}
