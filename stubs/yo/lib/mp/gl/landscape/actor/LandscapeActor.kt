// Plain stand-in for the landscape host's actor: it keeps its place and hands its shapes to the physics stand-in.
package yo.lib.mp.gl.landscape.actor

import core.Physics
import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Path
import yo.lib.mp.gl.landscape.LandscapeView

open class LandscapeActor(view: LandscapeView, val content: DisplayObject) {
    var worldX = 0f
    var worldY = 0f
    var worldZ = 0f
    var rotation = 0f
    private var visible = true
    private var zOrderUpdateEnabled = false
    private var coordinateSpace = 0
    private val bodies = ArrayList<Long>()

    fun setVisible(visible: Boolean) {
        this.visible = visible
    }

    fun isVisible(): Boolean {
        return visible
    }

    fun setZOrderUpdateEnabled(enabled: Boolean) {
        zOrderUpdateEnabled = enabled
    }

    fun setCoordinateSpace(space: Int) {
        coordinateSpace = space
    }

    fun getWorldPositionXY(): Vector2 {
        return Vector2(worldX, worldY)
    }

    fun addConvexShape(density: Float, friction: Float, restitution: Float, linearDamping: Float, angularDamping: Float, gravityScale: Float) {
        bodies.add(Physics.getInstance().getEngine().addBody(worldX, worldY))
    }

    // One body per point of the path, each jointed to the one before.
    fun addRopeShape(length: Float, segmentLength: Float, gravity: Vector2, damping: Float, collide: Boolean, fixedLength: Boolean = false) {
        val engine = Physics.getInstance().getEngine()
        for (point in (content as Path).getPoints()) {
            val p = point.values()
            bodies.add(engine.addBody(worldX + p[0], worldY + p[1]))
            if (bodies.size > 1) {
                engine.addJoint(bodies[bodies.size - 2], bodies.last())
            }
        }
    }

    fun addJointBall(other: LandscapeActor, body: Int, otherBody: Int, anchor: Vector2, otherAnchor: Vector2) {
        Physics.getInstance().getEngine().addJoint(bodies[body], other.bodies[otherBody])
    }

    fun getPhysicsBody(): List<Long> {
        return bodies
    }

    fun applyTorque(torque: Float) {
        Physics.getInstance().getEngine().applyTorque(bodies[0], torque)
    }

    fun removeShape() {
        bodies.forEach { Physics.getInstance().getEngine().removeBody(it) }
        bodies.clear()
    }

    open fun dispose() {
        removeShape()
    }
}
