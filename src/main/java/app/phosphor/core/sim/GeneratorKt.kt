@file:JvmName("GeneratorKt")

package app.phosphor.core.sim

val digitWords = listOf("zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "niner")
/**
 * Numbers are spoken digit by digit, so 209 becomes "two zero niner".
 */
fun spokenNumber(n: Int): String = n.toString().map { digitWords[it - '0'] }.joinToString(" ")
