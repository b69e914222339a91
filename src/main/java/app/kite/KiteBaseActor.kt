/*
 * Gives kite actors a step machine tied to the host: the host calls onEnter once, then advance
 * each frame, then dispose. Subclasses supply the start state and the steps. The landscape, spots,
 * hour and flags are all read through the ActorController.
 */
package app.kite

import geom.Vector2
import scene.CharacterActor
import yo.lib.mp.gl.landscape.Landscape
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.Spots

/**
 * Runs a queue of (state, arg) steps: when the current state has ended, the next step starts, and
 * updateBehavior refills the queue once it is dry. The base's own states end at once.
 */
abstract class KiteBaseActor(id: String, private val controller: ActorController, protected val character: CharacterActor, kind: Int) {
    private val queue = ArrayDeque<Pair<Int, Int>>()
    private var state = -1
    private var stateArg = 0
    private var stateEnded = true
    private var mode = 0
    private var tracing = false

    fun enqueue(state: Int) {
        schedule(state, 0)
    }

    fun schedule(state: Int, arg: Int) {
        queue.addLast(Pair(state, arg))
    }

    open fun onEnter() {
        createActors()
        setState(getStartState(), 0)
    }

    /**
     * Starts at most one step per call, so seven queued steps need seven frames. When the state
     * has ended and the queue is empty, updateBehavior is asked for more steps; if it adds none,
     * the last state simply stays.
     */
    open fun advance(deltaMillis: Long) {
        if (!stateEnded) {
            return
        }
        if (queue.isEmpty()) {
            updateBehavior()
        }
        val step = queue.removeFirstOrNull() ?: return
        setState(step.first, step.second)
    }

    open fun setState(stateId: Int, arg: Int) {
        state = stateId
        stateArg = arg
        stateEnded = true
    }

    /**
     * Marks the state as still running, so advance starts nothing more until tickState sees done()
     * return true.
     */
    fun setCurrentState(stateId: Int) {
        state = stateId
        stateEnded = false
    }

    fun setCurrentStateArg(arg: Int) {
        stateArg = arg
    }

    fun tickState(dt: Float, done: () -> Boolean) {
        if (done()) {
            stateEnded = true
        }
    }

    fun getState(): Int {
        return state
    }

    fun hasFlag(flag: Int): Boolean {
        // The infix and binds tighter than !=, so this is true when any bit of flag is set in
        // flags; with flags 1, hasFlag(1) is true and hasFlag(2) is false.
        return controller.flags and flag != 0
    }

    fun getLandscape(): Landscape {
        return controller.landscape
    }

    fun getLandscapeView(): LandscapeView {
        return controller.landscapeView
    }

    fun getSpots(): Spots {
        return getLandscape().spots
    }

    fun getHour(): Int {
        return getLandscape().context.hour
    }

    /**
     * With the character at (10, 0), center_obj (0, -100) gives (10, -100).
     */
    fun findPoint(name: String): Vector2 {
        return character.getWorldPositionXY().plus(character.getPoint(name))
    }

    fun setAnimation(track: Int, name: String, loop: Boolean) {
        character.animation = name
    }

    fun setTracing(tracing: Boolean) {
        this.tracing = tracing
    }

    fun isTracing(): Boolean {
        return tracing
    }

    fun stateToString(state: Int): String {
        return state.toString()
    }

    fun setMode(mode: Int) {
        this.mode = mode
    }

    open fun createActors() {
    }

    open fun dispose() {
        // Queued steps are dropped, so none can start after disposal.
        queue.clear()
    }

    abstract fun getStartState(): Int

    abstract fun updateBehavior()
}
