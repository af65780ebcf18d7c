/*
 * Draws the Compose controls that sit around an air-traffic scope: a toolbar over the scope, a
 * command panel for the selected aircraft, a short feed of radio lines and a scrolling bay of
 * flight strips. None of these composables keeps aircraft data of its own. They render the
 * StripInfo and ShiftInfo values passed in and turn each tap into one call on the shared
 * ScopeController, or into a selection id handed back through onSelect. The only state held here
 * is a few remembered UI flags, such as the pause toggle, the armed DIRECT mode and the open
 * runway picker. These flags reset when their composable leaves the composition.
 */
package app.phosphor.atc.ui

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.abs

import app.phosphor.gdx.ScopeController
import app.phosphor.gdx.ShiftInfo
import app.phosphor.gdx.StripInfo

/** Phosphor palette. */
val Ink = Color(0xFF06090C)
val Glow = Color(0xFF8CF5B0)
val Dim = Color(0xFF3D6B4D)
val Text2 = Color(0xFFC8E6D2)
val Panel = Color(0xFF0B1410)
val Amber = Color(0xFFFFBF33)
val Line = Color(0xFF163A26)
/**
 * Every text in these controls uses this monospace family, so callsigns, numbers and chip labels
 * line up in columns.
 */
private val mono = FontFamily.Monospace

// ---------------------------------------------------------------- scope overlay

@Composable
fun ScopeOverlay(shift: ShiftInfo?, controller: ScopeController, onBack: () -> Unit) {
    // The flag is remembered only while ScopeOverlay stays composed, so it starts false each time
    // the overlay is shown again.
    var paused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxSize()
            .statusBarsPadding(),
    ) {
        // View toolbar — top right
        Row(
            Modifier.align(Alignment.TopEnd).padding(8.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Pill("‹ BACK", onBack)
            // The flag flips before controller.pause runs, so the controller receives the new state:
            // the first tap sends true.
            Pill(if (paused) "▶ RUN" else "❚❚", {
                paused = !paused
                controller.pause(paused)
            }, color = if (paused) Amber else Glow)
            // The two zoom arguments are close to reciprocals (1.3 × 0.77 ≈ 1.001), so pressing −
            // and then + brings the controller back almost to the level it started from.
            Pill("−", { controller.zoom(1.3f) })
            Pill("+", { controller.zoom(0.77f) })
            Pill("⌂", { controller.recenter() })
        }
    }
}

@Composable
private fun Pill(text: String, onClick: () -> Unit, color: Color = Glow) {
    // The clip comes before background so the fill follows the rounded corners, and clickable
    // comes before padding so the padding is part of the touch area.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Color(0xBB06090C))
            .border(1.dp, Line, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 6.dp),
        color = color,
        fontSize = 13.sp,
        fontFamily = mono,
    )
}

// ---------------------------------------------------------------- command panel

@Composable
fun CommandPanel(
    sel: StripInfo?,
    shift: ShiftInfo?,
    controller: ScopeController,
    modifier: Modifier = Modifier,
) {
    // Both flags live only in this panel. directArmed is passed to controller.armDirect on each
    // toggle, while pickRunway never leaves the UI.
    var directArmed by remember { mutableStateOf(false) }
    var pickRunway by remember { mutableStateOf(false) }
    Column(
        modifier
            .background(Panel)
            .border(1.dp, Line)
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // With no selection the panel shows only this hint, and both the value rows and the action
        // buttons are left out.
        if (sel == null) {
            Text(
                "Tap a target, or a strip below. Drag the ring on the scope to turn it.",
                Modifier.padding(vertical = 10.dp),
                color = Dim,
                fontSize = 12.sp,
                fontFamily = mono,
            )
        } else {
            // Header line
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Text(sel.callsign, color = Glow, fontSize = 18.sp, fontWeight = FontWeight.Bold, fontFamily = mono)
                Spacer(Modifier.width(10.dp))
                // Weight 1f lets this text take whatever width the callsign and the readout leave,
                // and it is cut with an ellipsis. The heading, altitude and speed readout after it
                // therefore keeps its full width.
                Text(
                    sel.type + (if (sel.heavy) " H" else "") + "  " +
                        (if (sel.arrival) "ARR" else "DEP") + "  " + sel.mode,
                    modifier = Modifier.weight(1f),
                    color = Text2,
                    fontSize = 12.sp,
                    fontFamily = mono,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis
                )
                // %03d pads the heading to three digits, so a heading of 45 at 3000 ft and 210 kt
                // reads "045° 3000ft 210kt".
                Text(
                    "%03d° %dft %dkt".format(sel.hdgMag, sel.altFt, sel.ias),
                    color = Dim,
                    fontSize = 11.sp,
                    fontFamily = mono
                )
            }

            Spacer(Modifier.height(6.dp))
            Label("ALTITUDE")
            // Fourteen chips from 2000 to 15000. Values of 10000 and above are labelled in
            // hundreds of feet (12000 → "120"), while lower values are labelled in thousands (7000
            // → "7").
            ChipRow(
                values = (2..15).map { it * 1000 },
                current = sel.targetAlt,
                label = { if (it >= 10000) "${it / 1000}0" else "${it / 1000}" },
                onPick = { controller.altitude(it) },
            )
            Spacer(Modifier.height(6.dp))
            Label("SPEED")
            // Fifteen chips from 160 to 300 in steps of 10. Because the steps are only 10 apart,
            // the selection band is 5, so only an exact target lights a chip.
            ChipRow(
                values = (16..30).map { it * 10 },
                current = sel.targetIas,
                label = { "$it" },
                onPick = { controller.speed(it) },
            )

            Spacer(Modifier.height(8.dp))
            // Action row
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // A tap issues controller.ils() with no runway and closes the picker. A long press
                // only toggles the picker.
                Action(
                    if (pickRunway) "RWY?" else "ILS ${shift?.runway ?: ""}",
                    Modifier.weight(1.2f),
                    highlight = pickRunway,
                    onClick = {
                        controller.ils()
                        pickRunway = false
                    },
                    onLong = {
                        pickRunway = !pickRunway
                    },
                )
                // The toggle sends the new value of directArmed to armDirect. A second tap disarms
                // it, and the button turns amber while it is armed.
                Action(
                    if (directArmed) "TAP FIX" else "DIRECT",
                    Modifier.weight(1.0f),
                    highlight = directArmed,
                    onClick = {
                        directArmed = !directArmed; controller.armDirect(directArmed)
                    },
                )
                // HOLD and H/O pass no argument, so they act on whatever aircraft the controller
                // has selected. The weights 1.2, 1.0, 0.8 and 0.7 split the row in proportion,
                // giving ILS about a third of the width (1.2 of 3.7).
                Action("HOLD", Modifier.weight(0.8f), onClick = {
                    controller.hold()
                })
                Action("H/O", Modifier.weight(0.7f), onClick = { controller.handoff() })
            }
            // Runway picker (shown below the action row when armed)
            if (pickRunway && shift != null) {
                Spacer(Modifier.height(6.dp))
                // The row scrolls sideways so that any number of runway ends fits. The chip for
                // the shift's current runway is shown as selected.
                Row(
                    Modifier.horizontalScroll(rememberScrollState()),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.Top
                ) {
                    for (rd in shift.runwayEnds) Chip(
                        rd,
                        selected = rd == shift.runway
                    ) {
                        // Picking a runway sends it to ils and closes the picker in one step, so
                        // the row disappears on the next composition.
                        controller.ils(rd); pickRunway = false
                    }
                }
            }
        }
    }
}

@Composable
private fun Label(t: String) = Text(t, color = Dim, fontSize = 10.sp, fontFamily = mono, letterSpacing = 1.sp)

@Composable
private fun ChipRow(values: List<Int>, current: Int, label: (Int) -> String, onPick: (Int) -> Unit) {
    // The list starts scrolled to three chips before the first value at or above current. For
    // current 7000 that value is at index 5, so the list opens at index 2 (4000). If no value is
    // large enough, indexOfFirst gives -1, and both clamps bring the start to 0. Because the state
    // is remembered, this start position is applied only on first composition, not when current
    // changes later.
    val listState = rememberLazyListState(
        (values.indexOfFirst { it >= current }.coerceAtLeast(0) - 3).coerceAtLeast(0)
    )
    LazyRow(
        Modifier.padding(top = 3.dp),
        state = listState,
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // A chip counts as selected when it lies within 50 of current, and within half the chip
        // spacing, so a current of 7020 still lights the 7000 chip and 250 lights only the 250 chip.
        items(values) { v ->
            Chip(label(v), selected = abs(v - current) < minOf(50, (values[1] - values[0]) / 2)) { onPick(v) }
        }
    }
}

@Composable
private fun Chip(text: String, selected: Boolean, onClick: () -> Unit) {
    // When a chip is selected its colours swap: the fill becomes Glow and the text becomes Ink.
    // Clickable sits before padding so the whole padded chip responds to taps.
    Text(
        text,
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(if (selected) Glow else Color(0xFF102018))
            .border(1.dp, if (selected) Glow else Line, RoundedCornerShape(6.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 8.dp),
        color = if (selected) Ink else Glow,
        fontSize = 14.sp,
        fontFamily = mono,
    )
}

@OptIn(ExperimentalFoundationApi::class)
@Composable
private fun Action(
    text: String,
    modifier: Modifier,
    highlight: Boolean = false,
    onLong: (() -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The caller's modifier is applied first, so a weight set in the Row acts on this Box. Passing
    // a null onLong to combinedClickable turns off long-press handling for that button.
    Box(
        modifier
            .clip(RoundedCornerShape(8.dp))
            .background(if (highlight) Amber else Line)
            .border(1.dp, if (highlight) Amber else Glow.copy(0.5f), RoundedCornerShape(8.dp))
            .combinedClickable(onClick = onClick, onLongClick = onLong)
            .padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text,
            color = if (highlight) Ink else Glow,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            fontFamily = mono,
        )
    }
}

// ---------------------------------------------------------------- comms strip

@Composable
fun CommsStrip(lines: List<Pair<Boolean, String>>, modifier: Modifier = Modifier) {
    // Arrangement.Bottom packs the lines at the bottom of the strip when the column is taller than
    // its content.
    Column(
        modifier
            .background(Ink)
            .padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.Bottom,
        horizontalAlignment = Alignment.Start,
    ) {
        // Only the newest three lines are shown. The Boolean in each pair picks the colour: lines
        // marked true use Text2, and the rest use Glow at 80% opacity.
        lines.takeLast(3).forEach { (mine, t) ->
            Text(
                t,
                color = if (mine) Text2 else Glow.copy(0.8f),
                fontSize = 11.sp,
                fontFamily = mono,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
    }
}

// ---------------------------------------------------------------- strip bay

@Composable
fun StripBay(
    strips: List<StripInfo>,
    selectedId: Int?,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    LazyColumn(
        modifier
            .background(Panel)
            .border(1.dp, Line)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        // Keying items by id keeps each row's state with its own strip when the list is reordered
        // or a strip is removed.
        items(strips, key = { it.id }) { s ->
            val selected = s.id == selectedId
            // flashUntil is compared against System.nanoTime(), so it must be given on that same
            // clock. The check runs only when this item is recomposed.
            val flash = System.nanoTime() < s.flashUntil
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(4.dp))
                    .background(
                        when {
                            // Selection takes priority over flash, so a selected strip shows Dim
                            // even while its flash is still running.
                            selected -> Dim; flash -> Color(0xFF14391F); else -> Color(
                                0xFF142A1B
                            )
                        }
                    )
                    .border(1.dp, if (selected) Glow else Line, RoundedCornerShape(4.dp))
                    .clickable { onSelect(s.id) }
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(
                    s.callsign,
                    color = if (selected) Glow else Text2,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = mono
                )
                Spacer(Modifier.weight(1f))
                Text(
                    s.type, color = Dim, fontSize = 12.sp, fontFamily = mono, modifier = Modifier.padding(
                        horizontal = 8.dp
                    )
                )
                // Condensed target (what we asked for)
                val tgt = buildString {
                    if (s.targetAlt > 0) append("A${s.targetAlt / 1000}0")
                    if (s.targetIas > 0) append(" ${s.targetIas}")
                    if (s.vectored) append(" V")
                }
                // When no target is set and the aircraft is not vectored, the string is empty, and
                // the cell shows a dash so it never appears blank.
                Text(
                    tgt.ifEmpty { "—" },
                    color = Glow.copy(0.7f),
                    fontSize = 11.sp,
                    fontFamily = mono
                )
            }
        }
    }
}
