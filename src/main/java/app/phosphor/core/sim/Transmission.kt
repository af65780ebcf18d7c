/*
 * Records one radio transmission: its time, sender, text and toPilot flag.
 */
package app.phosphor.core.sim

data class Transmission(val time: Double, val from: String, val text: String, val toPilot: Boolean)
