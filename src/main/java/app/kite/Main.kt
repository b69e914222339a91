/*
 * Runs the kite scene from the command line: HOUR and WIND_SPEED are required, FLAGS defaults to 0
 * and SECONDS to 15. Once the run ends, it prints the kite's place, the stage's wind, the
 * joint-length factor and the engine's body count. It then disposes the scene and reports whether
 * the landscape was released.
 */
package app.kite

import core.Debug
import core.Physics
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import scene.CharacterActor
import yo.lib.mp.gl.landscape.Landscape
import yo.lib.mp.gl.landscape.LandscapeContext
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.Spot
import yo.lib.mp.gl.landscape.Spots
import kotlin.system.exitProcess

// Plays the landscape host's part: builds the landscape and the character, then runs the kite scene.
fun main(args: Array<String>) {
    val hour = args.getOrNull(0)?.toIntOrNull()
    val windSpeed = args.getOrNull(1)?.toFloatOrNull()
    // A missing or unparsable hour or wind speed stops here with exit status 2, before anything is
    // built.
    if (hour == null || windSpeed == null) {
        System.err.println("usage: HOUR WIND_SPEED [FLAGS] [SECONDS]")
        exitProcess(2)
    }
    val flags = args.getOrNull(2)?.toIntOrNull() ?: 0
    val seconds = args.getOrNull(3)?.toIntOrNull() ?: 15
    val view = LandscapeView()
    val spots = Spots(listOf(Spot(Vector2(-300f, 40f)), Spot(Vector2(0f, 60f)), Spot(Vector2(250f, 80f))))
    val landscape = Landscape("assets", LandscapeContext(windSpeed, hour), spots)
    val points = mapOf("center_obj" to Vector2(0f, -100f), "object_l" to Vector2(-20f, -80f))
    val character = CharacterActor(view, DisplayObject(), "Grandpa", points)
    character.stage = view.getStage()
    val scene = GrandpaKiteScene.create(ActorController(landscape, view, flags), character, 0)
    Debug.enabled = true
    scene.setTracing(true)
    scene.onEnter()
    // Sixty 16 ms frames a second, so the default 15 seconds is 900 calls.
    repeat(seconds * 60) { scene.advance(16) }
    val kite = character.children[0]
    val engine = Physics.getInstance().getEngine()
    val world = view.getStage().getPhysicsWorld()
    // getWind gives null for a world whose wind was never set, for example with SECONDS 0, and the
    // print then shows null.
    val wind = engine.getWind(world)?.values()?.joinToString(", ")
    println("kite at (${kite.worldX}, ${kite.worldY}), rotation ${kite.rotation}, visible ${kite.isVisible()}; " +
        "wind ($wind), joint length factor ${engine.getGlobalJointLengthFactor(world)}, bodies ${engine.getBodyCount()}")
    scene.dispose()
    println("landscape released: ${landscape.isReleased()}")
}
