/*
 * Pairs a Fix with its position; id comes from the fix.
 */
package app.phosphor.core.sim

import app.phosphor.core.Fix
import app.phosphor.core.Vec

class NavFix(val fix: Fix, val pos: Vec) { val id: String get() = fix.id }
