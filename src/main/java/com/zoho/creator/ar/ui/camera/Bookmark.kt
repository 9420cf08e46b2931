/*
 * Holds an Orbit instance; setMode accepts a mode but does nothing with it.
 */
package com.zoho.creator.ar.ui.camera

class Bookmark {
  fun setMode(mode: Int) {
  }

  val orbit = Orbit()
}
