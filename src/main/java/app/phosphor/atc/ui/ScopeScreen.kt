package app.phosphor.atc.ui

import android.view.View
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.movableContentOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentContainerView
import app.phosphor.atc.scope.ScopeFragment
import app.phosphor.gdx.ScopeController
import kotlinx.coroutines.delay

@Composable
fun ScopeScreen(icao: String, amber: Boolean, onBack: () -> Unit) {
  BackHandler(onBack = onBack)

  // This throws ClassCastException if the context is not a FragmentActivity.
  val activity = LocalContext.current as FragmentActivity
  // Remember the container id across recompositions — the FragmentManager tag
  // "scope" ensures only one live instance.
  val containerId = remember { View.generateViewId() }

  // Shared with the scope fragment below; the panels poll their state from it.
  val controller = remember { ScopeController() }

  // Remove the fragment on exit (scope change or back-nav).
  DisposableEffect(icao) {
    // Keyed on icao: a scope change or leaving the screen removes the tagged fragment, so a later
    // factory run finds no "scope" fragment and creates a fresh one.
    onDispose {
      val fm = activity.supportFragmentManager
      fm.findFragmentByTag("scope")?.let { f ->
        if (!fm.isStateSaved) {
          fm.beginTransaction().remove(f).commitNowAllowingStateLoss()
        }
      }
    }
  }

  // Poll the controller for fresh strips, shift and comms every 300 ms.
  val strips by produceState(controller.strips) {
    // These loops stop when ScopeScreen leaves composition.
    while (true) { value = controller.strips; delay(300) }
  }
  val shift by produceState(controller.shift) {
    while (true) { value = controller.shift; delay(300) }
  }
  val comms by produceState(controller.comms) {
    while (true) { value = controller.comms; delay(300) }
  }
  // Selection is polled more often (150 ms) than the other state.
  val selectedId by produceState(controller.selectedId) {
    while (true) { value = controller.selectedId; delay(150) }
  }
  // This is null when nothing is selected or the selected id is no longer among the strips.
  val selected = strips.firstOrNull { it.id == selectedId }

  // Shared scope slot: a full-bleed black Box hosting the GL AndroidView and
  // the ScopeOverlay. Its size modifiers are supplied by the layout block below. It is movable
  // content, so a move to the other branch keeps its container and the fragment in it.
  val scopeSlot: @Composable (Modifier) -> Unit = remember { movableContentOf { slotMod: Modifier ->
    Box(modifier = slotMod.background(Color.Black), contentAlignment = Alignment.TopStart) {
      AndroidView(
        modifier = Modifier.fillMaxSize(),
        factory = { ctx ->
          FragmentContainerView(ctx).apply {
            id = containerId
            // The factory runs before the view is attached to a window. The fragment transaction
            // is deferred until attach so the FragmentManager can find the container by
            // containerId.
            if (isAttachedToWindow) {
              val fm = activity.supportFragmentManager
              // The "scope" tag check stops a second fragment being added. Nothing is committed
              // once state is saved, because the transaction would be lost after
              // onSaveInstanceState.
              if (fm.findFragmentByTag("scope") == null && !fm.isStateSaved) {
                val frag = ScopeFragment.newInstance(icao, amber)
                frag.controller = controller
                fm.beginTransaction()
                  .replace(containerId, frag, "scope")
                  .commitNowAllowingStateLoss()
              }
            } else {
              addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
                override fun onViewAttachedToWindow(v: View) {
                  // Unregister first so a later re-attach of this view cannot run the add path a
                  // second time.
                  removeOnAttachStateChangeListener(this)
                  val fm = activity.supportFragmentManager
                  if (fm.findFragmentByTag("scope") == null && !fm.isStateSaved) {
                    val frag = ScopeFragment.newInstance(icao, amber)
                    frag.controller = controller
                    fm.beginTransaction()
                      .replace(containerId, frag, "scope")
                      .commitNowAllowingStateLoss()
                  }
                }

                override fun onViewDetachedFromWindow(v: View) {}
              })
            }
          }
        },
      )
      // Declared after the AndroidView so the overlay draws on top of the GL view.
      ScopeOverlay(shift = shift, controller = controller, onBack = onBack)
    }
  } }

  BoxWithConstraints(Modifier.fillMaxSize().background(Ink)) {
    // For example, a 720dp-wide window takes the Row branch: the rail gets 360dp and the scope
    // gets the remaining 360dp. Crossing the threshold moves scopeSlot, with its fragment, to the
    // other branch.
    val landscape = maxWidth > 700.dp
    if (landscape) {
      // LANDSCAPE: scope left (flex) | 360dp right rail (command panel, comms strip, strip bay).
      Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        scopeSlot(Modifier.weight(1f).fillMaxHeight())
        Column(
          Modifier.width(360.dp).fillMaxHeight(),
          verticalArrangement = Arrangement.Top,
          horizontalAlignment = Alignment.Start,
        ) {
          CommandPanel(selected, shift, controller, Modifier.fillMaxWidth())
          CommsStrip(comms, Modifier.fillMaxWidth().height(110.dp))
          // Fills whatever height is left below the command panel and the 110dp comms strip.
          StripBay(strips, selectedId, { controller.select(it) }, Modifier.fillMaxWidth().weight(1f))
        }
      }
    } else {
      // PORTRAIT: scope top (flex) | CommandPanel | CommsStrip (74dp) | StripBay (132dp).
      Column(Modifier.fillMaxSize(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        scopeSlot(Modifier.weight(1f).fillMaxWidth())
        CommandPanel(selected, shift, controller, Modifier.fillMaxWidth())
        CommsStrip(comms, Modifier.fillMaxWidth().height(74.dp))
        StripBay(strips, selectedId, { controller.select(it) }, Modifier.fillMaxWidth().height(132.dp))
      }
    }
  }
}
