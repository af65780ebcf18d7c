/*
 * Defines a CRT palette as eight opaque colours, one per drawing role, plus two presets, GREEN and
 * AMBER, shared from the companion object.
 */
package app.phosphor.gdx

import com.badlogic.gdx.graphics.Color

/** One CRT phosphor palette. */
data class Phosphor(
    val glow: Color,   // bright phosphor
    val dim: Color,    // dimmer traces
    val map: Color,    // map geometry
    val text: Color,   // read-outs
    val alert: Color,  // warnings
    val bg: Color,
    val land: Color,   // land mass fill
    val water: Color,  // water fill, barely lifted off `bg`
) {
    /**
     * These presets are shared, and libGDX Color is mutable, so callers copy with cpy() before
     * tinting.
     */
    companion object {
        /**
         * The background is near black with a green cast, and water sits just above it.
         */
        val GREEN = Phosphor(
            glow = Color(0.55f, 1.00f, 0.66f, 1f),
            dim = Color(0.25f, 0.50f, 0.32f, 1f),
            map = Color(0.18f, 0.36f, 0.24f, 1f),
            text = Color(0.85f, 1.00f, 0.90f, 1f),
            alert = Color(1.00f, 0.75f, 0.20f, 1f),
            bg = Color(0.012f, 0.030f, 0.022f, 1f),
            land = Color(0.07f, 0.13f, 0.09f, 1f),
            water = Color(0.020f, 0.070f, 0.075f, 1f),
        )
        /**
         * Uses the same roles as GREEN, but alert is red instead of orange.
         */
        val AMBER = Phosphor(
            glow = Color(1.00f, 0.78f, 0.35f, 1f),
            dim = Color(0.50f, 0.38f, 0.16f, 1f),
            map = Color(0.36f, 0.27f, 0.12f, 1f),
            text = Color(1.00f, 0.93f, 0.80f, 1f),
            alert = Color(1.00f, 0.35f, 0.30f, 1f),
            bg = Color(0.030f, 0.022f, 0.012f, 1f),
            land = Color(0.13f, 0.10f, 0.06f, 1f),
            water = Color(0.050f, 0.045f, 0.035f, 1f),
        )
    }
}
