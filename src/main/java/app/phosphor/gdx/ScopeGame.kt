/*
 * Renders a radar scope for one airport and, when simulation tables are supplied, runs and
 * displays live traffic on it. create builds fonts, the optional World and TrafficLayer, shaders,
 * an optional terrain texture, the projected video-map geometry and touch input; resize sizes the
 * camera in nautical miles and rebuilds the offscreen buffers. Each render advances the sim in
 * fixed 0.1 s steps, paints every layer into the scene buffer, bright-passes and blurs it at half
 * resolution, then composites scene plus bloom to the screen. All draw helpers share cam, batch
 * and shapes, and each one that changes the batch shader or blend mode restores it afterwards.
 * render draws nothing until resize has created the scene buffer.
 */
package app.phosphor.gdx

import app.phosphor.core.Airport
import app.phosphor.core.Polyline
import app.phosphor.core.Runway
import app.phosphor.core.Vec
import app.phosphor.core.sim.Aircraft
import app.phosphor.core.sim.Settings
import app.phosphor.core.sim.Status
import app.phosphor.core.sim.Tables
import app.phosphor.core.sim.World

import com.badlogic.gdx.ApplicationAdapter
import com.badlogic.gdx.Gdx
import com.badlogic.gdx.InputMultiplexer
import com.badlogic.gdx.graphics.Color
import com.badlogic.gdx.graphics.GL20
import com.badlogic.gdx.graphics.OrthographicCamera
import com.badlogic.gdx.graphics.Pixmap
import com.badlogic.gdx.graphics.Texture
import com.badlogic.gdx.graphics.g2d.BitmapFont
import com.badlogic.gdx.graphics.g2d.GlyphLayout
import com.badlogic.gdx.graphics.g2d.SpriteBatch
import com.badlogic.gdx.graphics.g2d.freetype.FreeTypeFontGenerator
import com.badlogic.gdx.graphics.glutils.FrameBuffer
import com.badlogic.gdx.graphics.glutils.ShaderProgram
import com.badlogic.gdx.graphics.glutils.ShapeRenderer
import com.badlogic.gdx.input.GestureDetector
import com.badlogic.gdx.math.EarClippingTriangulator
import com.badlogic.gdx.math.Matrix4
import com.badlogic.gdx.math.Vector3
import com.badlogic.gdx.utils.Align

import kotlin.math.cos
import kotlin.math.sin

/**
 * Radar scope: draws the airport, video map, fixes and traffic into a scene
 * buffer, then composites it to the screen with a phosphor bloom. The sim runs
 * only when [tables] are given.
 */
class ScopeGame(
    private val airport: Airport,
    private val theme: Phosphor = Phosphor.GREEN,
    private val tables: Tables? = null,
    private val settings: Settings = Settings(),
    private val localHour: Double = 12.0,
    private val controller: ScopeController? = null,
) : ApplicationAdapter() {

    /**
     * World units are nautical miles centred on the airport projection origin; the viewport size
     * comes from resize and zoom from gestures, zoomBy and debugView.
     */
    private lateinit var cam: OrthographicCamera
    private lateinit var shapes: ShapeRenderer
    private lateinit var batch: SpriteBatch
    /**
     * Also carries the data blocks and the comms strip, so it is the one font generated with the
     * two extra arrow glyphs.
     */
    private var fontMono: BitmapFont? = null  // terminal-style font
    private lateinit var fontSmall: BitmapFont
    private lateinit var fontLabel: BitmapFont

    private lateinit var sweep: ShaderProgram
    private lateinit var bright: ShaderProgram
    private lateinit var blur: ShaderProgram
    private lateinit var composite: ShaderProgram

    private lateinit var white: Texture
    /**
     * Recreated on every resize; ping and pong are half size, and render returns early while scene
     * is still null.
     */
    private var scene: FrameBuffer? = null
    private var ping: FrameBuffer? = null
    private var pong: FrameBuffer? = null
    private lateinit var passVert: String

    private lateinit var terrainShader: ShaderProgram
    private var terrainTex: Texture? = null

    /**
     * Pixel-space projection for HUD text and the final composite, reset to the window size in
     * resize.
     */
    private val screenMatrix = Matrix4()

    /**
     * Fixed display range: it sets nmPerPx, the number of rings and numerals, the sweep quad size
     * and the terrain fade distances.
     */
    private var rangeNm = 40f
    private var time = 0f
    /**
     * Zoom captured on each touch down, so a pinch scales relative to the zoom at the start of the
     * gesture.
     */
    private var zoomStart = 1f
    /**
     * Scaled sim seconds not yet consumed by 0.1 s steps; a fraction is carried into the next
     * frame.
     */
    private var simAccum = 0f
    private var lastPublish = 0f
    private var lastLeaderArrange = 0f
    /** Live sim (null when no tables were given). */
    var world: World? = null
        private set
    /** Time compression for the sim clock. */
    var timeScale = 1f
    var paused = false

    /** Selection callback. */
    var onSelect: ((Aircraft?) -> Unit)? = null
    private var traffic: TrafficLayer? = null

    // airport projection
    private val proj = airport.projection
    /**
     * Each runway paired with its two ends in local NM; the draw code treats index 0 and 1 as the
     * two thresholds.
     */
    private val runways: List<Pair<Runway, List<Vec>>> = airport.runways.map { r ->
        r to r.ends.map { proj.toLocal(it.lat, it.lon) }
    }
    private val mapLines = mutableListOf<MapLine>()
    private val mapFills = mutableListOf<MapFill>()
    private val coastLines = mutableListOf<MapLine>()
    /** A projected map outline, and a triangulated map area. */
    private class MapLine(val kind: String, val xy: FloatArray, val ref: String?)
    /**
     * tris is flat x,y data, six floats per triangle, as produced by prepareMap.
     */
    private class MapFill(val kind: String, val tris: FloatArray)

    override fun create() {
        // With pedantic off, setting a uniform that a shader does not declare is ignored instead
        // of throwing, which the shared uniform calls depend on.
        ShaderProgram.pedantic = false
        cam = OrthographicCamera()
        shapes = ShapeRenderer()
        batch = SpriteBatch()

        // B612 Mono for every HUD/label readout. Sizes carry the display
        // density (override: -Dscope.scale=<n>).
        val fgen = FreeTypeFontGenerator(Gdx.files.internal("fonts/B612Mono-Regular.ttf"))
        // Font pixel sizes scale with the display: at density 2 the small, label and mono fonts
        // are 18, 22 and 20 px.
        val k = uiScale
        fontSmall = fgen.generateFont(
            FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                size = (9 * k).toInt(); color = Color.WHITE
                minFilter = Texture.TextureFilter.Linear
                magFilter = Texture.TextureFilter.Linear
            },
        )
        fontLabel = fgen.generateFont(
            FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                size = (11 * k).toInt(); color = Color.WHITE
                minFilter = Texture.TextureFilter.Linear
                magFilter = Texture.TextureFilter.Linear
            },
        )
        fontMono = fgen.generateFont(
            FreeTypeFontGenerator.FreeTypeFontParameter().apply {
                size = (10 * k).toInt(); color = Color.WHITE
                // the data block's climb and descent arrows
                characters = FreeTypeFontGenerator.DEFAULT_CHARS + "↑↓"
                minFilter = Texture.TextureFilter.Linear
                magFilter = Texture.TextureFilter.Linear
            },
        )
        // The generated fonts keep their own textures, so the generator can be released here.
        fgen.dispose()

        // The sim runs only when tables are given.
        if (tables != null) {
            // World and TrafficLayer exist together or not at all; everything else checks world or
            // traffic for null to stay in a map-only mode.
            world = World(airport, tables, settings, localHour)
            traffic = TrafficLayer(theme, fontMono!!, k)
        }
        // Gives the controller a back-reference so it can call centerOn, zoomBy and the other
        // public members.
        controller?.game = this

        // The dial is built even without a sim; its world is then null.
        dial = HeadingDial(theme, fontSmall, k).also { it.world = world }

        // Must be read before any shader() call, because each fragment shader is paired with this
        // vertex source.
        passVert = Gdx.files.internal("shaders/pass.vert").readString()
        bright = shader("bright.frag")
        blur = shader("blur.frag")
        composite = shader("composite.frag")
        sweep = shader("sweep.frag")

        terrainShader = shader("terrain.frag")
        val tex = Gdx.files.internal("terrain/${airport.icao.lowercase()}.png")
        // The texture is loaded only when the airport has terrain metadata and a matching PNG
        // exists; drawTerrain and drawCoast key off terrainTex being set.
        if (airport.terrain != null && tex.exists()) {
            terrainTex = Texture(tex, true).apply {
                setFilter(
                    Texture.TextureFilter.MipMapLinearLinear,
                    Texture.TextureFilter.Linear,
                )
            }
        }

        prepareMap()

        // 1×1 white texture for the sweep quad.
        val pm = Pixmap(1, 1, Pixmap.Format.RGBA8888).apply { setColor(Color.WHITE); fill() }
        white = Texture(pm)
        pm.dispose()

        val gestures = GestureDetector(object : GestureDetector.GestureAdapter() {
            override fun tap(x: Float, y: Float, count: Int, button: Int): Boolean {
                val w = world ?: return false; val tr = traffic ?: return false
                // Converts the tap from screen pixels to world NM using the current pan and zoom.
                val point = cam.unproject(Vector3(x, y, 0f)).let { Vec(it.x.toDouble(), it.y.toDouble()) }
                // Direct-to: while armed, a tap near a fix sends the selected
                // aircraft direct to it.
                controller?.let { c ->
                    if (c.directArmed) {
                        // The nearest fix is accepted only within 3 × zoom NM of the tap, e.g. 1.5
                        // NM at zoom 0.5; otherwise the tap falls through to normal selection and
                        // direct-to stays armed.
                        val fix = w.fixes.values.minByOrNull { it.pos.distanceTo(point) }
                        val ac = w.aircraft.firstOrNull { it.selected }
                        if (fix != null && ac != null && fix.pos.distanceTo(point) < 3.0 * cam.zoom) {
                            w.direct(ac, fix); c.directArmed = false; return true
                        }
                    }
                }
                // Pick radius shrinks as you zoom in; all aircraft are deselected first, so a miss
                // clears the selection and reports null to the dial, controller and callback.
                val hit = tr.pick(w, point, 2.2 * cam.zoom)
                w.aircraft.forEach { it.selected = false }
                hit?.selected = true
                dial?.target = hit
                controller?.setSelected(hit)
                onSelect?.invoke(hit)
                return true
            }
            override fun pan(x: Float, y: Float, dx: Float, dy: Float): Boolean {
                // Pixel drag becomes NM through zoom × nmPerPx; x is negated to drag the map with
                // the finger, y is not because screen y points down.
                cam.translate(-dx * cam.zoom * nmPerPx(), dy * cam.zoom * nmPerPx())
                return true
            }
            override fun zoom(initialDistance: Float, distance: Float): Boolean {
                // Spreading fingers makes distance exceed initialDistance, lowering zoom and
                // magnifying; pinch is clamped to 0.25–3 while zoomBy allows down to 0.1.
                cam.zoom = (zoomStart * initialDistance / distance).coerceIn(0.25f, 3f)
                return true
            }
            override fun touchDown(x: Float, y: Float, pointer: Int, button: Int): Boolean {
                // Returns false so the detector still tracks the touch for tap, pan and zoom.
                zoomStart = cam.zoom; return false
            }
        })
        // The dial is listed first, so it sees each input event before the gesture detector.
        Gdx.input.inputProcessor = InputMultiplexer(dial, gestures)
    }

    private var dial: HeadingDial? = null

    /**
     * The display density the GL backend reports, at least 1 — the source of
     * truth for sizing hand-drawn HUD. Override with -Dscope.scale=<n>.
     */
    private val uiScale: Float
        get() = (System.getProperty("scope.scale")?.toFloatOrNull()
            ?: Gdx.graphics.density).coerceAtLeast(1f)

    /** Center the picture on an aircraft (or back to home). */
    fun centerOn(a: Aircraft?) {
        // A null aircraft resets both pan and zoom to the home view; an aircraft only recentres
        // and keeps the zoom.
        if (a == null) { cam.position.set(0f, 0f, 0f); cam.zoom = 1f }
        else cam.position.set(a.pos.x.toFloat(), a.pos.y.toFloat(), 0f)
        dial?.target = a
    }

    fun zoomBy(factor: Float) { cam.zoom = (cam.zoom * factor).coerceIn(0.1f, 3f) }

    /** Debug-only: pin the camera. */
    fun debugView(panX: Float, panY: Float, zoom: Float) {
        // Updates immediately so a single rendered frame already uses the pinned view.
        cam.position.set(panX, panY, 0f); cam.zoom = zoom; cam.update()
    }

    private fun prepareMap() {
        val earcl = EarClippingTriangulator()
        // Projects each lat/lon point into interleaved x,y floats in NM.
        fun flat(p: Polyline): FloatArray {
            val out = FloatArray(p.points.size * 2)
            p.points.forEachIndexed { i, (lat, lon) ->
                val l = proj.toLocal(lat, lon); out[i * 2] = l.x.toFloat(); out[i * 2 + 1] = l.y.toFloat()
            }
            return out
        }
        // Closed areas (aprons, the terminal, runways drawn as closed rings)
        // are triangulated and filled; everything else stays an outline.
        val closed = setOf("apron", "terminal", "runway")
        for (p in airport.videoMap) {
            val xy = flat(p)
            // Aprons and terminals count as closed by kind alone; a runway polyline does only with
            // at least four points whose first and last coincide.
            val isClosed = p.kind in closed &&
                (p.kind != "runway" || (xy.size >= 8 && xy[0] == xy[xy.size - 2] && xy[1] == xy[xy.size - 1]))
            // At least four points are needed so a triangle remains after the closing point is
            // dropped.
            if (isClosed && xy.size >= 8) {
                // earcut wants an OPEN ring; trim the repeated closing point
                val ring = xy.copyOfRange(0, xy.size - 2)
                val idx = earcl.computeTriangles(ring)
                val tris = FloatArray(idx.size * 2)
                // Expands triangle indices into coordinates: a square ring gives six indices,
                // hence twelve floats.
                for (i in 0 until idx.size) { tris[i * 2] = ring[idx[i] * 2]; tris[i * 2 + 1] = ring[idx[i] * 2 + 1] }
                mapFills += MapFill(p.kind, tris)
                // runways get no outline over their own fill
                if (p.kind != "runway") mapLines += MapLine(p.kind, xy, p.ref)
            } else {
                // Open shapes and closed kinds with too few points are kept as outlines only.
                mapLines += MapLine(p.kind, xy, p.ref)
            }
        }
        // coast/lakes: outlines only, drawn when there is no terrain texture
        for (p in airport.coast) coastLines += MapLine(p.kind, flat(p), null)
    }

    /**
     * Fails with the compile log, so a broken shader stops create instead of rendering nothing.
     */
    private fun shader(frag: String): ShaderProgram =
        ShaderProgram(passVert, Gdx.files.internal("shaders/$frag").readString())
            .also { require(it.isCompiled) { "$frag: ${it.log}" } }

    /** World units (NM) per screen pixel at zoom 1. */
    private fun nmPerPx(): Float = (rangeNm * 2f) / minOf(Gdx.graphics.width, Gdx.graphics.height)

    override fun resize(width: Int, height: Int) {
        // With 1080 × 1920 pixels, 80 NM / 1080 ≈ 0.074 NM per pixel, so the shorter side spans
        // the full 40 NM range each way at zoom 1.
        val ppu = nmPerPx()
        cam.setToOrtho(false, width * ppu, height * ppu)
        // Every resize recentres the camera, discarding any pan.
        cam.position.set(0f, 0f, 0f)
        cam.update()
        screenMatrix.setToOrtho2D(0f, 0f, width.toFloat(), height.toFloat())
        // Old buffers are released before replacement so GPU memory does not grow with each
        // resize.
        scene?.dispose(); ping?.dispose(); pong?.dispose()
        scene = FrameBuffer(Pixmap.Format.RGB888, width, height, false)
        ping = FrameBuffer(Pixmap.Format.RGB888, width / 2, height / 2, false)
        pong = FrameBuffer(Pixmap.Format.RGB888, width / 2, height / 2, false)
    }

    override fun render() {
        // Capping dt at 0.1 s keeps a stalled frame from jumping the sweep and sim far ahead.
        val dt = Gdx.graphics.deltaTime.coerceAtMost(0.1f)
        time += dt

        // ── simulation ticks: 10 Hz fixed, time-compressed, pause-aware ──
        world?.let { w ->
            if (!paused) {
                simAccum += dt * timeScale
                var guard = 0
                // Example: dt 0.016 at timeScale 8 adds 0.128 s, giving one step with 0.028
                // carried; the guard allows at most 400 steps (40 sim seconds) per frame and
                // leaves any excess in simAccum.
                while (simAccum >= 0.1f && guard < 400) {
                    w.step(0.1); simAccum -= 0.1f; guard++
                }
            }
            if (time - lastLeaderArrange > 1f) {        // re-arrange leaders once a second
                traffic?.arrangeLeaders(w); lastLeaderArrange = time
            }
            if (time - lastPublish > 0.33f) {           // publish ~3 Hz
                controller?.publish(w); lastPublish = time
            }
            // the heading dial follows the selected active aircraft
            dial?.let { d ->
                val sel = w.aircraft.firstOrNull { it.selected && it.status == Status.ACTIVE }
                // Identity check so the dial target is reassigned only when the selection actually
                // changes.
                if (d.target !== sel) d.target = sel
            }
            // A controller overrides paused; read after stepping, so a change takes effect on the
            // next frame.
            paused = controller?.paused ?: paused
        }
        cam.update()
        // The dial gets the updated camera before it draws in this frame.
        dial?.cam = cam

        // No scene buffer until the first resize, so nothing is drawn before then.
        val sc = scene ?: return

        // ── scene pass ──
        sc.begin()
        // Layers below are painted back to front: terrain, coast, sweep, rings, map, runways,
        // fixes, traffic, then text and the dial on top.
        Gdx.gl.glClearColor(theme.bg.r, theme.bg.g, theme.bg.b, 1f); Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        Gdx.gl.glEnable(GL20.GL_BLEND)
        Gdx.gl.glBlendFunc(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
        drawTerrain()
        shapes.projectionMatrix = cam.combined
        drawCoast()
        drawSweep()
        drawRangeRings()
        drawVideoMap()
        drawRunways()
        drawFixes()
        world?.let { w -> traffic?.drawShapes(shapes, w, cam, time) }
        drawLabels()
        world?.let { w ->
            traffic?.drawText(batch, w, cam, screenMatrix)
            if (controller == null) drawComms(w)    // standalone mode only
        }
        dial?.draw(shapes, batch, screenMatrix)
        sc.end()

        // ── bloom: bright-pass → blur ping-pong (two passes, the second wider) ──
        val a = ping!!; val b = pong!!
        // Only pixels above the 0.35 threshold feed the bloom, written to ping at half resolution.
        blit(sc.colorBufferTexture, a, bright) { it.setUniformf("u_threshold", 0.35f) }
        for (k in 1..2) {
            // Pass k samples k texels apart: horizontal into pong, vertical back into ping, so the
            // final bloom ends in ping (a).
            blit(a.colorBufferTexture, b, blur) { u -> u.setUniformf("u_dir", k / a.width.toFloat(), 0f) }
            blit(b.colorBufferTexture, a, blur) { u -> u.setUniformf("u_dir", 0f, k / a.height.toFloat()) }
        }

        // ── composite to screen: scene + bloom ──
        Gdx.gl.glViewport(0, 0, Gdx.graphics.width, Gdx.graphics.height)
        Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT)
        // Bloom goes on unit 1 (matched by u_bloom = 1), and unit 0 is bound last so the batch's
        // scene texture uses the active unit.
        a.colorBufferTexture.bind(1)
        sc.colorBufferTexture.bind(0)
        batch.projectionMatrix = screenMatrix
        batch.shader = composite
        batch.begin()
        composite.setUniformi("u_bloom", 1)
        composite.setUniformf("u_bloomStrength", 1.35f)
        composite.setUniformf("u_time", time)
        composite.setUniformf("u_res", Gdx.graphics.width.toFloat(), Gdx.graphics.height.toFloat())
        batch.draw(sc.colorBufferTexture, 0f, 0f, Gdx.graphics.width.toFloat(),
            Gdx.graphics.height.toFloat(), 0f, 0f, 1f, 1f)
        batch.end()
        // Resets the shader so the next frame's draws start with the default one.
        batch.shader = null
    }

    private fun blit(src: Texture, dst: FrameBuffer, sh: ShaderProgram, uniforms: (ShaderProgram) -> Unit) {
        dst.begin()
        // Pixel-space projection matched to the destination buffer's size for a full-cover quad.
        batch.projectionMatrix = Matrix4().setToOrtho2D(0f, 0f, dst.width.toFloat(), dst.height.toFloat())
        batch.shader = sh
        batch.begin()
        uniforms(sh)
        batch.draw(src, 0f, 0f, dst.width.toFloat(), dst.height.toFloat(), 0f, 0f, 1f, 1f)
        batch.end()
        batch.shader = null
        dst.end()
    }

    private fun drawTerrain() {
        val tex = terrainTex ?: return
        // terrainTex is set only when airport.terrain is non-null, so reaching this line implies
        // terrain data.
        val p = airport.terrain!!
        // The texture covers a square of ±halfNm around the origin.
        val hm = p.halfNm.toFloat()
        batch.projectionMatrix = cam.combined
        batch.shader = terrainShader
        batch.begin()
        terrainShader.setUniformf("u_land", theme.land.r, theme.land.g, theme.land.b)
        terrainShader.setUniformf("u_water", theme.water.r, theme.water.g, theme.water.b)
        terrainShader.setUniformf("u_ridge", theme.dim.r, theme.dim.g, theme.dim.b)
        terrainShader.setUniformf("u_strength", 0.6f)
        // coastline in theme color, line width ≈ 1.5 screen px at the UI scale
        terrainShader.setUniformf("u_coast", theme.glow.r * 0.85f, theme.glow.g * 0.85f, theme.glow.b * 0.85f)
        terrainShader.setUniformf("u_texel", 1f / p.size)
        // Example: halfNm 50 over 1000 texels is 0.1 NM per texel; at 0.074 NM per pixel that is
        // about 1.35 px per texel.
        val pxPerTexel = (2f * hm / p.size) / (cam.zoom * nmPerPx())     // screen px per texel
        // Coast width in texels for about 1.5 device px, clamped; with the example above at scale
        // 1 it computes about 0.56 and clamps to 0.5.
        terrainShader.setUniformf("u_lineW", (uiScale * 1.5f / pxPerTexel * 0.5f).coerceIn(0.04f, 0.5f))
        // fade the texture out between 82% and 100% of the radar range,
        // relative to the terrain box's half size
        terrainShader.setUniformf("u_fade", rangeNm * 0.82f / hm, rangeNm / hm)
        // Drawn in world space, so the terrain pans and zooms with the camera.
        batch.draw(tex, -hm, -hm, 2f * hm, 2f * hm)
        batch.end()
        batch.shader = null
    }

    private fun drawCoast() {
        if (coastLines.isEmpty()) return
        // Skipped whenever terrain is drawn, so the coastline is not painted twice.
        if (terrainTex != null) return // the terrain shader draws the coastline
        shapes.begin(ShapeRenderer.ShapeType.Line)
        for (c in coastLines) {
            // Lakes use a dimmed copy so the theme colour is not changed.
            shapes.setColor(if (c.kind == "lake") theme.map.cpy().mul(0.8f) else theme.map)
            shapes.polyline(c.xy)
        }
        shapes.end()
    }

    /** Airport chart: triangulated fills plus detail strokes, faded in as the
     *  camera zooms in. */
    private fun drawVideoMap() {
        // detail ramps linearly: zoom 0.8 gives 0.5, so non-runway fills sit halfway between their
        // colour and the background.
        if (mapLines.isEmpty() && mapFills.isEmpty()) return
        // detail: 0 at zoom ≥ 1.1, 1 at zoom ≤ 0.5
        val detail = ((1.1f - cam.zoom) / 0.6f).coerceIn(0f, 1f)
        // fills first: runway/apron/terminal triangles
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        for (f in mapFills) {
            val fc = when (f.kind) {
                "terminal" -> theme.map.cpy().mul(0.9f).also { it.a = 1f }
                "runway" -> theme.glow.cpy().mul(0.9f)
                else -> theme.map.cpy().mul(0.55f)
            }
            shapes.setColor(fc)
            // Zoomed out, only runway fills remain visible.
            if (f.kind != "runway" && detail <= 0f) continue   // zoomed out: runways only
            // The lerp acts on the renderer's copy of the colour, fading toward the background as
            // detail drops.
            if (f.kind != "runway") shapes.color.lerp(theme.bg, 1f - detail)
            var i = 0
            // Steps six floats at a time; any trailing incomplete triangle is ignored.
            while (i + 5 < f.tris.size) {
                shapes.triangle(f.tris[i], f.tris[i + 1], f.tris[i + 2],
                    f.tris[i + 3], f.tris[i + 4], f.tris[i + 5])
                i += 6
            }
        }
        shapes.end()
        // No outlines at all while detail is zero, i.e. at zoom 1.1 and beyond.
        if (detail <= 0f) return
        shapes.begin(ShapeRenderer.ShapeType.Line)
        for (l in mapLines) {
            val c = when (l.kind) {
                "terminal" -> theme.map
                "apron" -> theme.map
                "taxiway" -> theme.dim.cpy().mul(0.9f)
                "taxilane" -> theme.map.cpy().mul(0.8f)
                "hold" -> theme.alert.cpy().mul(0.6f)
                else -> theme.map
            }
            // As with the fills, the lerp acts on the renderer's copy, so theme colours are left
            // unchanged.
            shapes.setColor(c); shapes.color.lerp(theme.bg, 1f - detail)
            // Taxilanes need detail of at least 0.6, which is zoom 0.74 or closer.
            if (l.kind == "taxilane" && detail < 0.6f) continue
            shapes.polyline(l.xy)
        }
        shapes.end()
    }

    /** Rotating sweep wedge, drawn additively. */
    private fun drawSweep() {
        batch.projectionMatrix = cam.combined
        batch.shader = sweep
        // Additive blending brightens what is already drawn and never darkens the terrain
        // underneath.
        batch.setBlendFunction(GL20.GL_ONE, GL20.GL_ONE)   // additive into the scene
        batch.begin()
        // 0.55 rad/s gives one turn about every 11.4 s; the modulo keeps the angle in 0–2π.
        sweep.setUniformf("u_angle", (time * 0.55f) % ((Math.PI * 2.0).toFloat()))
        sweep.setUniformf("u_color", theme.dim.r * 0.6f, theme.dim.g * 0.6f, theme.dim.b * 0.6f)
        // The quad spans the range square; the sweep shader shapes the wedge inside it.
        batch.draw(white, -rangeNm, -rangeNm, rangeNm * 2f, rangeNm * 2f)
        batch.end()
        batch.shader = null
        // Restores normal alpha blending, which every later layer assumes.
        batch.setBlendFunction(GL20.GL_SRC_ALPHA, GL20.GL_ONE_MINUS_SRC_ALPHA)
    }

    private fun drawRangeRings() {
        shapes.begin(ShapeRenderer.ShapeType.Line)
        Gdx.gl.glLineWidth(1f)
        shapes.setColor(theme.map.cpy().mul(0.9f))
        var r = 5f
        // Rings every 5 NM up to the range: eight rings at 40 NM.
        while (r <= rangeNm) { shapes.circle(0f, 0f, r, 180); r += 5f }
        // 10° ticks, long every 30°
        for (deg in 0 until 360 step 10) {
            val a = Math.toRadians(deg.toDouble())
            val len = if (deg % 30 == 0) 1.6f else 0.8f
            val r1 = rangeNm - len
            // sin for x and cos for y puts 0° at north and runs clockwise; ticks point inward from
            // the outer ring, 1.6 NM long every 30°, else 0.8 NM.
            shapes.line((sin(a) * r1).toFloat(), (cos(a) * r1).toFloat(),
                (sin(a) * rangeNm).toFloat(), (cos(a) * rangeNm).toFloat())
        }
        shapes.end()
    }

    private fun drawRunways() {
        val widthNm = 0.09f // maximum strip width
        // Are there runway fills from the video map?
        val osmChart = mapFills.any { it.kind == "runway" }
        shapes.begin(ShapeRenderer.ShapeType.Filled)
        shapes.setColor(theme.glow)
        for ((rw, ends) in runways) {
            val (a, b) = ends
            // No runway fills → draw the strip at its width; with fills only
            // a thin line.
            shapes.rectLine(a.x.toFloat(), a.y.toFloat(), b.x.toFloat(), b.y.toFloat(),
                if (osmChart) 0.03f else minOf(widthNm, rw.widthFt / 6076f * 3f))
        }
        shapes.end()
        // Dashed extended centrelines, 10 NM out from each threshold.
        shapes.begin(ShapeRenderer.ShapeType.Line)
        shapes.setColor(theme.dim)
        for ((rw, ends) in runways) for (idx in 0..1) {
            val thr = ends[idx]
            // Reverse of the end's heading, pointing away from the runway along the approach side.
            val into = Vec.heading(rw.ends[idx].headingTrue + 180.0)
            var d = 0.0
            // Ten 0.5 NM dashes, one starting at every whole NM out to 10 NM.
            while (d < 10.0) {
                val p1 = thr + into * d; val p2 = thr + into * (d + 0.5)
                shapes.line(p1.x.toFloat(), p1.y.toFloat(), p2.x.toFloat(), p2.y.toFloat())
                d += 1.0
            }
        }
        shapes.end()
    }

    private fun drawFixes() {
        val w = world ?: return
        // 3.5 device pixels × UI scale, converted to NM so symbols keep a constant screen size at
        // any zoom.
        val size = 3.5f * uiScale * (cam.zoom * nmPerPx()) // device px, in world units
        shapes.begin(ShapeRenderer.ShapeType.Line)
        shapes.setColor(theme.map.cpy().mul(1.3f))
        w.fixes.values.forEach { f ->
            val x = f.pos.x.toFloat(); val y = f.pos.y.toFloat()
            // Fixes more than 5 NM beyond the range are skipped.
            if (f.pos.length > rangeNm + 5) return@forEach
            // Kind "wp" draws a triangle; every other kind draws a circle with a cross.
            if (f.fix.kind == "wp") { shapes.triangle(x, y + size, x - size * 0.87f, y - size * 0.5f, x + size * 0.87f, y - size * 0.5f) }
            else { shapes.circle(x, y, size * 0.8f, 10); shapes.line(x - size, y, x + size, y); shapes.line(x, y - size, x, y + size) }
        }
        shapes.end()
    }

    /** Comms strip bottom-left: the last four transmissions. */
    private fun drawComms(w: World) {
        val comm = fontMono ?: return
        batch.projectionMatrix = screenMatrix
        batch.begin()
        val pad = 12f * uiScale
        // One layout is reused for every line so wrapped text height can be measured before
        // drawing.
        val layout = GlyphLayout()
        var y = pad + 6f * uiScale
        // Newest first, drawn from the bottom up, so the newest transmission sits lowest and wraps
        // to the window width.
        for (t in w.log.takeLast(4).reversed()) {
            comm.color = if (t.toPilot) theme.text else theme.glow.cpy().mul(0.85f)
            val who = if (t.toPilot) "APP" else t.from
            layout.setText(comm, "$who  ${t.text}", comm.color, Gdx.graphics.width - 2 * pad, Align.left, true)
            // The font draws downward from y, so y is raised by the wrapped height before each
            // line.
            y += layout.height
            comm.draw(batch, layout, pad, y)
            y += comm.lineHeight * 0.35f
        }
        // corner readouts: wind · runway in use · clock · count
        val hr = w.localHour.toInt(); val mn = ((w.localHour - hr) * 60).toInt()
        comm.color = theme.dim
        // Wind direction is shown through World.magnetic; the count includes only ACTIVE aircraft.
        comm.draw(
            batch,
            "WIND %03d/%02d   RWY %s   %02d:%02dL   %d ACFT".format(
                w.magnetic(w.wind.fromDeg).toInt(), w.wind.kts.toInt(), w.runwayInUse.id,
                hr, mn, w.aircraft.count { it.status == Status.ACTIVE },
            ),
            pad, Gdx.graphics.height - pad - 36f * uiScale,
        )
        batch.end()
    }

    private fun drawLabels() {
        batch.projectionMatrix = screenMatrix
        batch.begin()
        // runway end labels just outboard of each threshold
        for ((rw, ends) in runways) {
            for (i in 0..1) {
                val out = Vec.heading(rw.ends[i].headingTrue + 180.0)
                // Each label sits 0.45 NM outboard of its threshold and is projected to pixels,
                // since the batch uses screenMatrix here.
                val p = ends[i] + out * 0.45
                val s = cam.project(Vector3(p.x.toFloat(), p.y.toFloat(), 0f))
                fontSmall.color = theme.text
                fontSmall.draw(batch, rw.ends[i].id, s.x - 10f, s.y + 6f)
            }
        }
        // range numerals along the north axis
        var r = 10f
        while (r <= rangeNm) {
            // Numerals every 10 NM, placed 0.3 NM east of the north axis.
            val s = cam.project(Vector3(0.3f, r, 0f))
            fontSmall.color = theme.dim
            fontSmall.draw(batch, r.toInt().toString(), s.x, s.y); r += 10f
        }
        fontLabel.color = theme.text
        // Header and range line are anchored from the top-left and scaled with uiScale.
        fontLabel.draw(batch, "${airport.icao}  ${airport.name.uppercase()}", 16f * uiScale, Gdx.graphics.height - 16f * uiScale)
        fontSmall.color = theme.dim
        fontSmall.draw(batch, "RANGE ${rangeNm.toInt()} NM   ${airport.runways.size} RWY   ELEV ${airport.elevFt} FT", 16f * uiScale, Gdx.graphics.height - 16f * uiScale - 20f * uiScale)
        batch.end()
    }

    override fun dispose() {
        shapes.dispose(); batch.dispose()
        fontSmall.dispose(); fontLabel.dispose(); fontMono?.dispose(); white.dispose()
        terrainTex?.dispose(); terrainShader.dispose()
        bright.dispose(); blur.dispose(); composite.dispose(); sweep.dispose()
        // Framebuffers may still be null if resize never ran, hence the safe calls.
        scene?.dispose(); ping?.dispose(); pong?.dispose()
    }
}
