package app.phosphor.gdx

import app.phosphor.core.Vec
import app.phosphor.core.sim.Shipped
import app.phosphor.core.sim.Settings
import com.badlogic.gdx.ApplicationListener
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration
import com.badlogic.gdx.graphics.OrthographicCamera

/** ScopeGame on libGDX's desktop backend (an 800×600 window; Xvfb here), as the desktop start and ScopeFragment make it. */
object ScopeRun {
    const val W = 800
    const val H = 600

    fun game(icao: String = "KJFK", theme: Phosphor = Phosphor.GREEN, controller: ScopeController? = null) =
        ScopeGame(Shipped.airport(icao), theme, Shipped.tables, Settings(seed = 3), 12.0, controller)

    /** Runs [game] and plays [steps] in the render thread, one a frame after the game's own, each until it answers true. */
    fun play(game: ScopeGame, vararg steps: (ScopeGame) -> Boolean) {
        val left = ArrayDeque(steps.toList())
        var failure: Throwable? = null
        var frames = 0
        val config = Lwjgl3ApplicationConfiguration().apply { setWindowedMode(W, H); disableAudio(true) }
        Lwjgl3Application(object : ApplicationListener by game {
            override fun render() {
                game.render()
                try {
                    check(++frames < 2000) { "steps left undone" }
                    if (left.firstOrNull()?.invoke(game) != false) left.removeFirstOrNull()
                } catch (t: Throwable) {
                    failure = t; left.clear()
                }
                if (left.isEmpty()) Gdx.app.exit()
            }
        }, config)
        failure?.let { throw it }
    }

    /** A private field of the game, for what the tests look at but the game keeps to itself. */
    fun ScopeGame.field(name: String): Any? = ScopeGame::class.java.getDeclaredField(name).apply { isAccessible = true }.get(this)

    val ScopeGame.cam: OrthographicCamera get() = field("cam") as OrthographicCamera

    /** Where a world point shows on the screen, in input coordinates (y down). */
    fun ScopeGame.screenOf(p: Vec): Pair<Int, Int> {
        val nmPerPx = cam.zoom * 80f / H
        return Math.round(W / 2 + (p.x.toFloat() - cam.position.x) / nmPerPx) to Math.round(H / 2 - (p.y.toFloat() - cam.position.y) / nmPerPx)
    }

    fun tap(x: Int, y: Int) = Gdx.input.inputProcessor.run { touchDown(x, y, 0, 0); touchUp(x, y, 0, 0) }
}
