/*
 * Shows a character flying a kite: createActors builds a diamond kite and three rope paths as
 * hidden child actors and loads their textures from an atlas in the background, and the first
 * updateBehavior call turns them into physics bodies joined at the kite's lower tip. While the
 * shapes exist, advance applies wind, pins the main rope's first body to "object_l" and turns the
 * kite with a torque each frame. In custom state 2000 the joint lengths shrink over five seconds,
 * then the shapes are removed and the kite eases toward "center_obj". setState handles ids of 2000
 * and above itself and passes lower ids to the base class, and the actors list owns every created
 * actor for color syncing and disposal.
 */
package app.kite

import core.Debug
import core.Log
import core.Physics
import geom.Vector2
import graphics.ColorUtil
import numeric.Transform
import rs.lib.mp.pixi.AtlasLoadTask
import rs.lib.mp.pixi.Convex
import rs.lib.mp.pixi.Path
import scene.CharacterActor
import yo.lib.mp.gl.landscape.actor.LandscapeActor

class GrandpaKiteScene private constructor(controller: ActorController, actor: CharacterActor, kind: Int): KiteBaseActor("grandpa_kite", controller, actor, kind) {
    /**
     * The four lateinit actors are assigned only in createActors, so that must run before
     * createRopeShapes or advance touch them.
     */
    private lateinit var kiteActor: LandscapeActor
    private lateinit var ropeActor: LandscapeActor
    private lateinit var freeRopeActor1: LandscapeActor
    private lateinit var freeRopeActor2: LandscapeActor
    /**
     * True while physics shapes exist; cleared after the reel-in in state 2000, after which the
     * next updateBehavior call rebuilds them.
     */
    private var shapesBuilt = false
    /**
     * Seconds spent in state 2000, reset to zero by setState(2000) and advanced in advance.
     */
    private var timeInState = 0f
    private val actors = ArrayList<LandscapeActor>()

    init {
        setMode(1)
    }

    /**
     * Vertex 2 of the kite convex is its bottom tip (0, 60), and every rope is attached there.
     */
    private fun createRopeShapes() {
        val kiteShape = kiteActor.content as Convex
        kiteActor.addConvexShape(5f, .5f, 1f, .175f, -.7f, -25f)
        val ropeShape = ropeActor.content as Path
        val segments = 15
        val centerVector = findPoint("center_obj")
        // kiteAnchor is the kite's world position plus that vertex offset, so it is the tip in
        // world space.
        val kiteAnchor = kiteActor.getWorldPositionXY().plus(kiteShape.getVertices()[2])
        // spread the rope points evenly between the center point and the kite's lower corner
        for (i in 0 until segments) {
            // The fraction i / 14 places the points evenly: i = 0 lands on center_obj, i = 7 on
            // the midpoint (7/14 = 0.5) and i = 14 on the kite tip.
            ropeShape.getPoints()[i] = centerVector.plus(kiteAnchor.minus(centerVector).times(i / (segments - 1f)))
        }
        ropeActor.setVisible(true)
        val segmentLen = .1f
        // The rope's physics length comes from the path just laid out, split into 0.1-long
        // segments.
        ropeActor.addRopeShape(ropeShape.getLength(), segmentLen, Vector2(0f, 10f), 0f, true, true)
        // Joins the main rope's last point (index 14) to the kite tip, while its first body is
        // pinned to "object_l" in advance.
        kiteActor.addJointBall(ropeActor, 0, segments - 1, kiteShape.getVertices()[2], Vector2(0f, 0f))
        val freeSegments = 8
        val ropeShape2 = freeRopeActor1.content as Path
        // Both free ropes start collapsed onto the tip and get twice the main rope's length,
        // joined only at their point 0, so they hang loose as tails.
        for (i in 0 until freeSegments) {
            ropeShape2.getPoints()[i] = kiteAnchor
        }
        freeRopeActor1.setVisible(true)
        freeRopeActor1.addRopeShape(2 * ropeShape.getLength(), segmentLen, Vector2(0f, 18f), 1.3f, true)
        kiteActor.addJointBall(freeRopeActor1, 0, 0, kiteShape.getVertices()[2], Vector2(0f))
        val ropeShape3 = freeRopeActor2.content as Path
        for (i in 0 until freeSegments) {
            ropeShape3.getPoints()[i] = kiteAnchor
        }
        freeRopeActor2.setVisible(true)
        freeRopeActor2.addRopeShape(2 * ropeShape.getLength(), segmentLen, Vector2(0f, 12f), 1.3f, true)
        kiteActor.addJointBall(freeRopeActor2, 0, 0, kiteShape.getVertices()[2], Vector2(0f))
        shapesBuilt = true
    }

    /**
     * Ids below 2000 belong to the base class and go there unchanged.
     */
    override fun setState(stateId: Int, arg: Int) {
        if (Debug.enabled && isTracing()) {
            Log.info("===" + character.name + ".setState(" + stateToString(stateId) + ", " + arg + ")")
        }
        if (stateId < 2000) {
            super.setState(stateId, arg)
            return
        }
        // The state is recorded before the switch, so getState() already returns 2000 when advance
        // next runs.
        setCurrentState(stateId)
        setCurrentStateArg(arg)
        when (stateId) {
            2000 -> {
                timeInState = 0f
                setAnimation(0, "stand", true)
            }
            2001 -> {
                // State 2001 makes the kite visible and then hands control to base state 3.
                kiteActor.setVisible(true)
                super.setState(3, 0)
            }
        }
    }

    override fun createActors() {
        super.createActors()
        // The diamond is 44 wide and 93 tall, from y = -33 to y = 60.
        val kiteShapeVerts = arrayOf(Vector2(0f, -33f), Vector2(22f, 0f), Vector2(0f, 60f), Vector2(-22f, 0f))
        val kiteShape = Convex()
        kiteShape.setColor(0xffffff)
        kiteShape.setVertices(kiteShapeVerts)
        // Side UVs use v = 33 / 93 = 0.3548387, the side vertices' height (y = 0) measured from
        // the top vertex (y = -33) over the full height.
        val kiteUv = arrayOf(Vector2(.5f, 0f), Vector2(1f, .3548387f), Vector2(.5f, 1f), Vector2(0f, .3548387f))
        kiteShape.setUvs(kiteUv)
        kiteActor = LandscapeActor(getLandscapeView(), kiteShape)
        character.addChild(kiteActor)
        actors.add(kiteActor)
        kiteActor.setZOrderUpdateEnabled(true)
        kiteActor.setVisible(false)
        kiteActor.setCoordinateSpace(1)
        kiteActor.worldX = character.worldX
        // Subtracting the tip's y of 60 gives worldY = -360, so the bottom tip sits at y = -300.
        kiteActor.worldY = -300f - kiteShape.getVertices()[2].values()[1]
        kiteActor.worldZ = character.worldZ
        kiteActor.rotation = 0f
        val segments = 15
        val ropePoints = ArrayList<Vector2>()
        for (i in 0 until segments) {
            // The initial rope points step 20 units upward from 50 above the character;
            // createRopeShapes later overwrites them along the line to the kite.
            ropePoints.add(Vector2(character.worldX, character.worldY - 50 - 20 * i))
        }
        val ropeShape = Path()
        ropeShape.setColor(0xffffff)
        ropeShape.setLineWidth(1f)
        ropeShape.setSmoothing(4)
        ropeShape.setPoints(ropePoints.toTypedArray())
        ropeActor = LandscapeActor(getLandscapeView(), ropeShape)
        character.addChild(ropeActor)
        actors.add(ropeActor)
        ropeActor.setZOrderUpdateEnabled(true)
        ropeActor.setVisible(false)
        ropeActor.setCoordinateSpace(1)
        ropeActor.worldX = 0f
        ropeActor.worldY = 0f
        ropeActor.worldZ = character.worldZ
        val freeSegments = 8
        val ropePoints2 = ArrayList<Vector2>()
        for (i in 0 until freeSegments) {
            // The first free rope's points start at the kite tip and step 36 units down, and the
            // second rope uses 24-unit steps.
            ropePoints2.add(Vector2(kiteActor.worldX + kiteShape.getVertices()[2].values()[0], kiteActor.worldY + kiteShape.getVertices()[2].values()[1] + 36 * i))
        }
        val ropeShape2 = Path(true)
        ropeShape2.setColor(0xffffff)
        ropeShape2.setLineWidth(4f)
        ropeShape2.setSmoothing(4)
        ropeShape2.setPoints(ropePoints2.toTypedArray())
        freeRopeActor1 = LandscapeActor(getLandscapeView(), ropeShape2)
        character.addChild(freeRopeActor1)
        actors.add(freeRopeActor1)
        freeRopeActor1.setZOrderUpdateEnabled(true)
        freeRopeActor1.setVisible(false)
        freeRopeActor1.setCoordinateSpace(1)
        freeRopeActor1.worldX = 0f
        freeRopeActor1.worldY = 0f
        freeRopeActor1.worldZ = character.worldZ
        val ropePoints3 = ArrayList<Vector2>()
        for (i in 0 until freeSegments) {
            ropePoints3.add(Vector2(kiteActor.worldX + kiteShape.getVertices()[2].values()[0], kiteActor.worldY + kiteShape.getVertices()[2].values()[1] + 24 * i))
        }
        val ropeShape3 = Path(true)
        ropeShape3.setColor(0xffffff)
        ropeShape3.setLineWidth(4f)
        ropeShape3.setSmoothing(4)
        ropeShape3.setPoints(ropePoints3.toTypedArray())
        freeRopeActor2 = LandscapeActor(getLandscapeView(), ropeShape3)
        character.addChild(freeRopeActor2)
        actors.add(freeRopeActor2)
        freeRopeActor2.setZOrderUpdateEnabled(true)
        freeRopeActor2.setVisible(false)
        freeRopeActor2.setCoordinateSpace(1)
        freeRopeActor2.worldX = 0f
        freeRopeActor2.worldY = 0f
        freeRopeActor2.worldZ = character.worldZ
        val renderer = getLandscapeView().getRenderer()
        val atlasLoader = AtlasLoadTask(renderer, getLandscape().getAssetsPath() + "/kite", 4)
        // Textures are set only when the atlas finishes loading, which can be after the actors are
        // first shown.
        atlasLoader.onFinishSignal.add {
            val atlas = atlasLoader.getAtlas()
            kiteShape.setTexture(atlas.getTexture("rhomb_classic"))
            ropeShape2.setTexture(atlas.getTexture("rope1"))
            ropeShape3.setTexture(atlas.getTexture("rope2"))
        }
        atlasLoader.start()
    }

    override fun getStartState(): Int {
        return 0
    }

    /**
     * Physics shapes are built lazily here, so they are recreated after the reel-in cleared
     * shapesBuilt.
     */
    override fun updateBehavior() {
        if (!shapesBuilt) {
            createRopeShapes()
        }
        val h = getHour()
        // Hours after 18 queue the reel-in sequence with state 2000, while earlier hours queue
        // states 9, 14 and 3.
        if (h > 18) {
            enqueue(8)
            schedule(14, 2)
            enqueue(2000)
            enqueue(18)
            enqueue(500)
            enqueue(5)
        } else {
            enqueue(9)
            schedule(14, 9)
            schedule(14, 3)
        }
    }

    /**
     * Disposes the owned actors and empties the list, so a repeated dispose finds none to release.
     */
    override fun dispose() {
        super.dispose()
        actors.forEach { it.dispose() }
        actors.clear()
        getLandscape().release()
    }

    override fun onEnter() {
        schedule(1001, 0)
        schedule(1002, 0)
        // With flag 1 the character starts at spot 2 and goes straight to state 2001; otherwise 18
        // and 501 are queued around it.
        if (hasFlag(1)) {
            val p = getSpots().getSpot(2).getPoint()
            character.worldX = p.values()[0]
            character.worldZ = p.values()[1]
            enqueue(2001)
        } else {
            enqueue(18)
            enqueue(2001)
            enqueue(501)
        }
        schedule(502, 0)
        enqueue(19)
        super.onEnter()
    }

    override fun advance(deltaMillis: Long) {
        super.advance(deltaMillis)
        // Converts milliseconds to seconds, so a 16 ms frame gives dt = 0.016.
        val dt = deltaMillis / 1000f
        if (getState() == 2000) {
            timeInState += dt
            val reelDuration = 5f
            // The factor falls linearly from 1 to 0 over reelDuration seconds and is clamped, so at 2.5 s
            // it is 0.5 and after 5 s it stays 0.
            val factor = 1f - Math.min(Math.max(timeInState / reelDuration, 0f), 1f)
            val engine = Physics.getInstance().getEngine()
            engine.setGlobalJointLengthFactor(checkNotNull(character.stage).getPhysicsWorld(), factor)
            // Once the ropes are fully reeled in, the physics shapes are removed and the rope
            // actors hidden.
            if (shapesBuilt && timeInState >= reelDuration) {
                kiteActor.removeShape()
                ropeActor.removeShape()
                freeRopeActor1.removeShape()
                freeRopeActor2.removeShape()
                freeRopeActor1.setVisible(false)
                freeRopeActor2.setVisible(false)
                freeRopeActor1.setVisible(false)
                ropeActor.setVisible(false)
                shapesBuilt = false
            }
            var positionReached = false
            if (!shapesBuilt) {
                val approachRate = 4f
                val initLimit = 1f
                val centerVector = findPoint("center_obj")
                // Each frame the remaining offset from center_obj is multiplied by exp(-4 * dt),
                // so at dt = 0.016 about 93.8% of it remains.
                kiteActor.worldX = centerVector.values()[0] + (kiteActor.worldX - centerVector.values()[0]) * Math.exp((-dt * approachRate).toDouble()).toFloat()
                kiteActor.worldY = centerVector.values()[1] + (kiteActor.worldY - centerVector.values()[1]) * Math.exp((-dt * approachRate).toDouble()).toFloat()
                kiteActor.rotation = Transform.interpolate(0f, kiteActor.rotation, Math.exp((-dt * approachRate).toDouble()).toFloat())
                // The target counts as reached when x, y and rotation are each within 1 of their
                // goal, and tickState receives this as its predicate.
                positionReached = Math.abs(kiteActor.worldX - centerVector.values()[0]) < initLimit && Math.abs(kiteActor.worldY - centerVector.values()[1]) < initLimit && Math.abs(kiteActor.rotation - 0f) < initLimit
            }
            tickState(dt) { positionReached }
        }
        if (shapesBuilt) {
            val windSpeed = getLandscape().context.getWindSpeed()
            val engine = Physics.getInstance().getEngine()
            engine.setWind(getLandscapeView().getStage().getPhysicsWorld(), windSpeed * 50, 0f)
            val objectL = findPoint("object_l")
            // Pins the main rope's first body to "object_l" every frame, so the rope's base
            // follows that point.
            engine.setBodyPosition(ropeActor.getPhysicsBody().get(0), objectL.values()[0], objectL.values()[1])
            // Kotlin's % keeps the sign of the dividend, so the next line adds 2π to negatives,
            // giving an offset in the range -π to π.
            val avgAngle = (kiteActor.rotation + Math.PI.toFloat()) % (2 * Math.PI.toFloat())
            val offset = (if (avgAngle < 0) avgAngle + 2 * Math.PI.toFloat() else avgAngle) - Math.PI.toFloat()
            // Rotation 0 gives offset 0 and no torque, while rotation 0.5 gives 1 * (1.571 - 0.5)
            // = 1.071, scaled to a torque of about 64.3.
            val torqueRatio = Math.signum(offset) * (Math.PI.toFloat() / 2 - Math.abs(offset))
            kiteActor.applyTorque(torqueRatio * 60f)
        } else if (getState() != 2000) {
            // Without physics shapes and outside state 2000, the kite is placed directly at
            // center_obj with zero rotation.
            val centerVector = findPoint("center_obj")
            kiteActor.worldX = centerVector.values()[0]
            kiteActor.worldY = centerVector.values()[1]
            kiteActor.worldZ = character.worldZ
            kiteActor.rotation = 0f
        }
        // Copies the character's color transform onto each owned actor every frame, so the kite
        // and ropes follow its tint.
        actors.forEach { actor ->
            val colorTransCharacter = character.content.requestColorTransform()
            val colorTransActor = actor.content.requestColorTransform()
            ColorUtil.copy(colorTransCharacter, colorTransActor)
        }
    }

    companion object {
        /**
         * The constructor is private, so instances come only from this factory.
         */
        fun create(controller: ActorController, actor: CharacterActor, kind: Int): GrandpaKiteScene {
            return GrandpaKiteScene(controller, actor, kind)
        }
    }

}
