// Plain stand-in for the host's renderer: it keeps what is set on its objects and draws nothing.
package rs.lib.mp.pixi

import geom.Vector2

class Renderer

class Stage {
    private val physicsWorld = ++lastWorld

    fun getPhysicsWorld(): Long {
        return physicsWorld
    }

    private companion object {
        var lastWorld = 0L
    }
}

class Texture(val path: String)

class Atlas(private val path: String) {
    fun getTexture(name: String): Texture {
        return Texture("$path/$name")
    }
}

class AtlasLoadTask(renderer: Renderer, private val path: String, resolution: Int) {
    val onFinishSignal = ArrayList<() -> Unit>()
    private var atlas: Atlas? = null

    fun start() {
        atlas = Atlas(path)
        onFinishSignal.forEach { it() }
    }

    fun getAtlas(): Atlas {
        return checkNotNull(atlas)
    }
}

open class DisplayObject {
    private var colorTransform: FloatArray? = null
    private var color = 0
    private var texture: Texture? = null

    // Multipliers of red, green, blue and alpha, then their offsets.
    fun requestColorTransform(): FloatArray {
        return colorTransform ?: floatArrayOf(1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f).also { colorTransform = it }
    }

    fun setColor(color: Int) {
        this.color = color
    }

    fun setTexture(texture: Texture) {
        this.texture = texture
    }

    fun getTexture(): Texture? {
        return texture
    }
}

class Convex : DisplayObject() {
    private var vertices = arrayOf<Vector2>()
    private var uvs = arrayOf<Vector2>()

    fun setVertices(vertices: Array<Vector2>) {
        this.vertices = vertices
    }

    fun getVertices(): Array<Vector2> {
        return vertices
    }

    fun setUvs(uvs: Array<Vector2>) {
        this.uvs = uvs
    }
}

class Path(textured: Boolean = false) : DisplayObject() {
    private var points = arrayOf<Vector2>()
    private var lineWidth = 1f
    private var smoothing = 0

    fun setPoints(points: Array<Vector2>) {
        this.points = points
    }

    fun getPoints(): Array<Vector2> {
        return points
    }

    fun setLineWidth(lineWidth: Float) {
        this.lineWidth = lineWidth
    }

    fun setSmoothing(smoothing: Int) {
        this.smoothing = smoothing
    }

    fun getLength(): Float {
        return points.toList().zipWithNext { a, b ->
            val d = b.minus(a).values()
            Math.hypot(d[0].toDouble(), d[1].toDouble())
        }.sum().toFloat()
    }
}
