package app.kite

import yo.lib.mp.gl.landscape.Landscape
import yo.lib.mp.gl.landscape.LandscapeView

// Holds what the host gives an actor: the landscape, its view and the actor's flags (a bit mask).
class ActorController(val landscape: Landscape, val landscapeView: LandscapeView, val flags: Int)
