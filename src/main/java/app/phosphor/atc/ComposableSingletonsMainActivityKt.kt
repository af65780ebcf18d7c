package app.phosphor.atc

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import app.phosphor.atc.ui.AppTheme
import app.phosphor.atc.ui.HomeScreen
import app.phosphor.atc.ui.ScopeScreen

public object ComposableSingletonsMainActivityKt {
  /**
   * Both values are saveable, so the chosen airport and colour survive activity recreation;
   * clearing playing through onBack returns to HomeScreen.
   */
  public val lambda: @Composable () -> Unit = {
    // The selected ICAO; null shows the main screen, non-null shows the scope
    var playing by rememberSaveable { mutableStateOf<String?>(null) }
    var amber by rememberSaveable { mutableStateOf(false) }
    AppTheme(true) {
      (playing)?.let { icao ->
        ScopeScreen(icao = icao, amber = amber, onBack = { playing = null })
      } ?: HomeScreen(
        onPlay = { playing = it }, amber = amber, onAmber = { amber = it },
      )
    }
  }
}
