// Plain stand-in for the landscape host's character: its name, stage, children, named points and animation.
package scene

import geom.Vector2
import rs.lib.mp.pixi.DisplayObject
import rs.lib.mp.pixi.Stage
import yo.lib.mp.gl.landscape.LandscapeView
import yo.lib.mp.gl.landscape.actor.LandscapeActor

// Named points are offsets from the character's position.
class CharacterActor(view: LandscapeView, content: DisplayObject, val name: String, private val points: Map<String, Vector2>) : LandscapeActor(view, content) {
    var stage: Stage? = null
    var animation: String? = null
    val children = ArrayList<LandscapeActor>()

    fun addChild(child: LandscapeActor) {
        children.add(child)
    }

    fun getPoint(name: String): Vector2 {
        return points.getValue(name)
    }
}
