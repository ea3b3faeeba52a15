// Stand-in for the Flutter engine's display host and its native bridge, which keeps the last
// display metrics it was given.
package engine

import embedding.DisplayHost

class EngineDisplayHost : DisplayHost {
    val jni = EngineBridge()
}

class EngineBridge {
    var displayId = 0
    var width = 0f
    var height = 0f
    var density = 0f

    fun updateDisplayMetrics(displayId: Int, width: Float, height: Float, density: Float) {
        this.displayId = displayId
        this.width = width
        this.height = height
        this.density = density
    }
}
