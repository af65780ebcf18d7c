package app.phosphor.core

/**
 * Kotlin's % keeps the sign, so -30 maps to 330.
 */
fun Double.wrap360(): Double = ((this % 360) + 360) % 360
/**
 * Signed shortest turn in (-180, 180]; 350 to 10 gives +20.
 */
fun Double.turnTo(to: Double): Double { var d = (to - this).wrap360(); if (d > 180) d -= 360; return d }
fun Double.sqr() = this * this
fun ftToNm(ft: Double) = ft / 6076.12
