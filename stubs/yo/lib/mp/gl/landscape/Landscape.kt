// Plain stand-in for the landscape host: its assets path, context, spots and view.
package yo.lib.mp.gl.landscape

import geom.Vector2
import rs.lib.mp.pixi.Renderer
import rs.lib.mp.pixi.Stage

class LandscapeContext(private val windSpeed: Float, val hour: Int) {
    fun getWindSpeed(): Float {
        return windSpeed
    }
}

class Spot(private val point: Vector2) {
    fun getPoint(): Vector2 {
        return point
    }
}

class Spots(private val spots: List<Spot>) {
    fun getSpot(i: Int): Spot {
        return spots[i]
    }
}

class Landscape(private val assetsPath: String, val context: LandscapeContext, val spots: Spots) {
    private var released = false

    fun getAssetsPath(): String {
        return assetsPath
    }

    fun release() {
        released = true
    }

    fun isReleased(): Boolean {
        return released
    }
}

class LandscapeView {
    private val renderer = Renderer()
    private val stage = Stage()

    fun getRenderer(): Renderer {
        return renderer
    }

    fun getStage(): Stage {
        return stage
    }
}
