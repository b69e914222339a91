// Plain stand-in for the host's physics engine: it keeps bodies, joints, wind and joint-length factors and simulates nothing.
package core

import geom.Vector2

class Physics private constructor() {
    private val engine = PhysicsEngine()

    fun getEngine(): PhysicsEngine {
        return engine
    }

    companion object {
        private val instance = Physics()

        fun getInstance(): Physics {
            return instance
        }
    }
}

class PhysicsEngine {
    private var lastId = 0L
    private val bodies = HashMap<Long, Vector2>()
    private val torques = HashMap<Long, Float>()
    private val joints = ArrayList<Pair<Long, Long>>()
    private val winds = HashMap<Long, Vector2>()
    private val jointLengthFactors = HashMap<Long, Float>()

    fun addBody(x: Float, y: Float): Long {
        bodies[++lastId] = Vector2(x, y)
        return lastId
    }

    fun removeBody(body: Long) {
        bodies.remove(body)
        torques.remove(body)
        joints.removeAll { it.first == body || it.second == body }
    }

    fun addJoint(body: Long, otherBody: Long) {
        joints.add(Pair(body, otherBody))
    }

    fun hasJoint(body: Long, otherBody: Long): Boolean {
        return joints.contains(Pair(body, otherBody))
    }

    fun setBodyPosition(body: Long, x: Float, y: Float) {
        bodies[body] = Vector2(x, y)
    }

    fun getBodyPosition(body: Long): Vector2? {
        return bodies[body]
    }

    fun getBodyCount(): Int {
        return bodies.size
    }

    fun applyTorque(body: Long, torque: Float) {
        torques[body] = torque
    }

    fun getTorque(body: Long): Float? {
        return torques[body]
    }

    fun setWind(world: Long, x: Float, y: Float) {
        winds[world] = Vector2(x, y)
    }

    fun getWind(world: Long): Vector2? {
        return winds[world]
    }

    fun setGlobalJointLengthFactor(world: Long, factor: Float) {
        jointLengthFactors[world] = factor
    }

    fun getGlobalJointLengthFactor(world: Long): Float {
        return jointLengthFactors[world] ?: 1f
    }
}
