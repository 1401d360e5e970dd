package com.sysalia.mymusanovi.data

/**
 * Question text with its list of answer options and an Int named correct.
 */
data class QuizQuestion(val question: String, val options: List<String>, val correct: Int)
