/*
 * Builds the start screen: a title, a crash report panel shown only while the file from
 * App.crashFile exists, a toggle whose state the caller owns, and a list of fixed airports.
 * Tapping a row passes that airport's ICAO code up through onPlay, and the screen starts nothing
 * itself. The crash text is read once into remembered state. Dismissing the panel therefore both
 * deletes the file and clears that state.
 */
package app.phosphor.atc.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Switch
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import app.phosphor.atc.App

/**
 * Fixed order of the airport list. Each entry's first value is the string onPlay receives when its
 * row is tapped; for example, a tap on the Tokyo row sends "RJTT".
 */
val launchAirports = listOf(
    AirportPick("KJFK", "New York", "John F. Kennedy"),
    AirportPick("KLAX", "Los Angeles", "Los Angeles Intl"),
    AirportPick("KSFO", "San Francisco", "San Francisco Intl"),
    AirportPick("KORD", "Chicago", "O'Hare"),
    AirportPick("EGLL", "London", "Heathrow"),
    AirportPick("EHAM", "Amsterdam", "Schiphol"),
    AirportPick("LFPG", "Paris", "Charles de Gaulle"),
    AirportPick("EDDF", "Frankfurt", "Frankfurt Main"),
    AirportPick("RJTT", "Tokyo", "Haneda"),
    AirportPick("YSSY", "Sydney", "Kingsford Smith"),
    AirportPick("OMDB", "Dubai", "Dubai Intl"),
    AirportPick("CYVR", "Vancouver", "Vancouver Intl"),
)

@Composable
fun HomeScreen(onPlay: (String) -> Unit, amber: Boolean, onAmber: (Boolean) -> Unit) {
    val ctx = LocalContext.current
    // The file is read during the first composition and kept by remember, so later changes to it
    // are not seen while the screen stays composed. The value is null when no file exists, and
    // null hides the panel.
    var crash by remember { mutableStateOf(App.crashFile(ctx).takeIf { it.exists() }?.readText()) }
    val clip = LocalClipboardManager.current
    Column(Modifier.fillMaxSize().background(Ink).systemBarsPadding().padding(20.dp)) {
        Text("PHOSPHOR", color = Glow, fontSize = 34.sp,
            fontFamily = FontFamily.Monospace, letterSpacing = 6.sp)
        Text("approach control · test build", color = Dim, fontSize = 13.sp,
            fontFamily = FontFamily.Monospace)
        Spacer(Modifier.height(16.dp))

        // Report left behind by the previous crash, if any
        crash?.let { text ->
            Column(Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .background(Color(0xFF2A1212)).padding(12.dp)) {
                Text("Last crash (tap to copy, then paste it to Claude)",
                    color = Color(0xFFFFB4A8), fontSize = 13.sp, fontWeight = FontWeight.Bold)
                // Only the first 1200 characters are shown to keep the panel short, but a tap on
                // them copies the full report.
                Text(text.take(1200),
                    color = Color(0xFFE8C8C0), fontSize = 10.sp,
                    fontFamily = FontFamily.Monospace,
                    modifier = Modifier.padding(top = 6.dp).clickable {
                        clip.setText(AnnotatedString(text))
                    })
                Text("dismiss", color = Color(0xFFFFB4A8), fontSize = 12.sp,
                    modifier = Modifier.padding(top = 6.dp).clickable {
                        // Deleting the file keeps the report from appearing again on a later
                        // launch. Setting crash to null removes the panel from the current screen
                        // at once.
                        App.crashFile(ctx).delete(); crash = null
                    })
            }
            Spacer(Modifier.height(12.dp))
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            // Weight 1f gives the label all spare width in the row, which pushes the switch to the
            // right edge.
            Text("Amber phosphor", color = Text2, fontSize = 14.sp, modifier = Modifier.weight(1f))
            // The switch is controlled: it shows amber and only reports taps through onAmber. It
            // changes position only when the caller passes the new value back in.
            Switch(checked = amber, onCheckedChange = onAmber)
        }
        Spacer(Modifier.height(8.dp))
        // Only this list scrolls. The header, crash panel and toggle above it stay in place.
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            items(launchAirports) { pick ->
                AirportRow(pick, onPlay)
            }
        }
    }
}

/** One launch airport: its ICAO, city and name; a tap plays it. */
@Composable
fun AirportRow(pick: AirportPick, onPlay: (String) -> Unit) {
    Row(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(Panel)
            .clickable { onPlay(pick.icao) }
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(pick.icao, color = Glow, fontSize = 18.sp, fontWeight = FontWeight.Bold,
            fontFamily = FontFamily.Monospace, modifier = Modifier.padding(end = 14.dp))
        Column {
            Text(pick.city, color = Text2, fontSize = 14.sp, fontFamily = FontFamily.Monospace)
            Text(pick.name, color = Dim, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
        }
    }
}
