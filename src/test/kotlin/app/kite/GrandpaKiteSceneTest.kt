/*
 * Drives GrandpaKiteScene through the stubs frame by frame. It checks the steps the scene traces,
 * the child actors it builds, and the bodies, joints, wind and torque it hands the engine, as well
 * as cleanup on dispose. Each test builds a fresh Kite, which enters the scene with tracing on;
 * frames advances it and captures the trace lines from standard output. The physics engine is a
 * single shared object, so each test reads only the bodies and world it made itself.
 */
package app.kite

import core.Debug
import core.Physics
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path
import scene.CharacterActor
import yo.lib.mp.gl.landscape.Landscape
import yo.lib.mp.gl.landscape.LandscapeContext
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.Spot
import yo.lib.mp.gl.landscape.Spots
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue

class GrandpaKiteSceneTest {
    private val engine = Physics.getInstance().getEngine()

    // Joins the classes as the start does: wind speed 2, center_obj at (0, -100), object_l at (-20, -80).
    private class Kite(hour: Int = 12, flags: Int = 0) {
        // Each LandscapeView makes a new Stage and so a new physics world id, which keeps wind and
        // joint factors apart between Kite instances.
        val view = LandscapeView()
        // The spots lie at (0, 7), (40, 7) and (80, 7).
        val landscape = Landscape("assets", LandscapeContext(2f, hour), Spots(List(3) { Spot(Vector2(40f * it, 7f)) }))
        val character = CharacterActor(view, DisplayObject(), "Grandpa", mapOf("center_obj" to Vector2(0f, -100f), "object_l" to Vector2(-20f, -80f)))
        val scene = GrandpaKiteScene.create(ActorController(landscape, view, flags), character, 0)

        init {
            character.stage = view.getStage()
            Debug.enabled = true
            scene.setTracing(true)
            scene.onEnter()
        }

        fun actor(i: Int) = character.children[i]

        // Advances n frames and returns what they traced.
        fun frames(n: Int, ms: Long = 16): List<String> {
            val out = System.out
            val buffer = ByteArrayOutputStream()
            // Tracing goes to System.out, so it is swapped for a buffer; the finally block
            // restores it even if advance throws.
            System.setOut(PrintStream(buffer))
            try {
                repeat(n) { scene.advance(ms) }
            } finally {
                System.setOut(out)
            }
            // Dropping empty lines removes the one left by the final line break.
            return buffer.toString().lines().filter { it.isNotEmpty() }
        }
    }

    private fun trace(vararg steps: String) = steps.map { "===Grandpa.setState($it)" }

    @Test
    fun enterCreatesTheHiddenKiteAndRopesAndQueuesTheSteps() {
        val k = Kite()
        assertTrue(k.character.children.none { it.isVisible() })
        assertEquals(listOf(15, 8, 8), k.character.children.drop(1).map { (it.content as Path).getPoints().size })
        assertEquals(listOf("assets/kite/rhomb_classic", null, "assets/kite/rope1", "assets/kite/rope2"), k.character.children.map { it.content.getTexture()?.path })
        // The seven frames trace seven steps, one per frame.
        assertEquals(trace("1001, 0", "1002, 0", "18, 0", "2001, 0", "501, 0", "502, 0", "19, 0"), k.frames(7))
        val onSpot = Kite(flags = 1)
        // Flag 1 puts the character on spot 2, (80, 7), with the spot's y as worldZ, and its first
        // five steps leave out 18 and 501.
        assertEquals(80f, onSpot.character.worldX)
        assertEquals(7f, onSpot.character.worldZ)
        assertEquals(trace("1001, 0", "1002, 0", "2001, 0", "502, 0", "19, 0"), onSpot.frames(5))
    }

    @Test
    fun launchShowsTheKiteAndHandsOverToState3() {
        val k = Kite()
        k.frames(4)
        assertTrue(k.actor(0).isVisible())
        assertEquals(3, k.scene.getState())
    }

    @Test
    fun flyBuildsThePhysicsOnceTheQueueIsDryThenAppliesWindPinAndTorque() {
        val k = Kite()
        k.frames(7)
        // Bodies are still absent after the seven queued steps; the eighth frame, with the queue
        // dry, builds them.
        assertTrue(k.actor(0).getPhysicsBody().isEmpty())
        k.actor(0).rotation = .5f
        k.frames(1)
        val kite = k.actor(0).getPhysicsBody()[0]
        val rope = k.actor(1).getPhysicsBody()
        // One rope body per point of the 15-point path.
        assertEquals(15, rope.size)
        // the rope runs straight from center_obj to the kite's bottom tip, 60 below the kite
        assertContentEquals(floatArrayOf(0f, -40f), engine.getBodyPosition(rope.last())?.values())
        assertTrue(engine.hasJoint(kite, rope.last()))
        assertTrue(engine.hasJoint(kite, k.actor(2).getPhysicsBody()[0]))
        assertTrue(engine.hasJoint(kite, k.actor(3).getPhysicsBody()[0]))
        // With wind speed 2, the test expects a wind of (100, 0).
        assertContentEquals(floatArrayOf(100f, 0f), engine.getWind(k.view.getStage().getPhysicsWorld())?.values())
        assertContentEquals(floatArrayOf(-20f, -80f), engine.getBodyPosition(rope[0])?.values())
        // A rotation of .5 gives (1.5708 - 0.5) × 60 ≈ 64.25.
        assertEquals((Math.PI / 2 - .5).toFloat() * 60f, engine.getTorque(kite)!!, 1e-3f)
    }

    @Test
    fun torqueFollowsTheRotationWrappedIntoMinusPiToPi() {
        val k = Kite()
        k.frames(8)
        val kite = k.actor(0)
        // -4 wraps through the negative branch, 4 through the modulo; both lie past pi/2 from 0
        for ((rotation, torque) in listOf(-4f to -42.74f, 4f to 42.74f)) {
            kite.rotation = rotation
            k.frames(1)
            assertEquals(torque, engine.getTorque(kite.getPhysicsBody()[0])!!, .01f)
        }
    }

    @Test
    fun planQueuesStepsByTheHour() {
        val day = Kite(hour = 18)
        day.frames(7)
        // Hours 18 and 19 queue different plans once the first seven steps are done.
        assertEquals(trace("9, 0", "14, 9", "14, 3"), day.frames(3))
        val evening = Kite(hour = 19)
        evening.frames(7)
        assertEquals(trace("8, 0", "14, 2", "2000, 0"), evening.frames(3))
    }

    @Test
    fun reelInShrinksTheJointsHidesTheRopesAndGlidesTheKiteHome() {
        val k = Kite(hour = 20)
        k.frames(10)
        val world = k.view.getStage().getPhysicsWorld()
        assertEquals("stand", k.character.animation)
        k.actor(0).worldX = 30f
        k.actor(0).rotation = 2f
        // No trace means the reel-in step is still running after 2484 ms, when the factor is
        // halfway down from 1 at 0.5.
        assertTrue(k.frames(1, 2484).isEmpty())
        assertEquals(.5f, engine.getGlobalJointLengthFactor(world), 1e-3f)
        assertTrue(k.character.children.all { it.isVisible() })
        // at 5.5 s the factor stays clamped at 0
        assertTrue(k.frames(1, 3000).isEmpty())
        assertEquals(0f, engine.getGlobalJointLengthFactor(world))
        assertTrue(k.actor(0).getPhysicsBody().isEmpty())
        assertTrue(k.character.children.drop(1).none { it.isVisible() })
        assertEquals(0f, k.actor(0).worldX, 1f)
        assertEquals(0f, k.actor(0).rotation, 1f)
        // Once reel-in ends, the next three frames start steps 18, 500 and 5.
        assertEquals(trace("18, 0", "500, 0", "5, 0"), k.frames(3))
    }

    @Test
    fun restHoldsTheKiteAtCenterObj() {
        val k = Kite()
        k.character.worldX = 10f
        k.character.worldZ = 5f
        k.actor(0).rotation = 1f
        k.frames(1)
        // The character at (10, 0) plus center_obj (0, -100); worldZ is copied from the character
        // and the rotation is reset.
        assertContentEquals(floatArrayOf(10f, -100f), k.actor(0).getWorldPositionXY().values())
        assertEquals(5f, k.actor(0).worldZ)
        assertEquals(0f, k.actor(0).rotation)
    }

    @Test
    fun tintCopiesTheCharactersColourTransform() {
        val k = Kite()
        // Index 0 is the red multiplier.
        k.character.content.requestColorTransform()[0] = .5f
        k.frames(1)
        assertTrue(k.character.children.all { it.content.requestColorTransform()[0] == .5f })
    }

    @Test
    fun traceLogsEachStateChangeOnlyWhileTracing() {
        val k = Kite()
        k.scene.setTracing(false)
        // The first frame starts 1001 silently, and the second traces 1002 once tracing is back
        // on.
        assertTrue(k.frames(1).isEmpty())
        k.scene.setTracing(true)
        assertEquals(listOf("===Grandpa.setState(1002, 0)"), k.frames(1))
    }

    @Test
    fun leaveRemovesTheBodiesAndJointsAndReleasesTheLandscape() {
        val k = Kite()
        k.frames(8)
        val bodies = k.character.children.flatMap { it.getPhysicsBody() }
        k.scene.dispose()
        assertTrue(bodies.all { engine.getBodyPosition(it) == null })
        // bodies[0] is the kite and bodies[1..15] are the 15 rope bodies, so bodies[15] is the
        // rope's last body, which was jointed to the kite before dispose.
        assertFalse(engine.hasJoint(bodies[0], bodies[15]))
        assertTrue(k.landscape.isReleased())
    }
}
