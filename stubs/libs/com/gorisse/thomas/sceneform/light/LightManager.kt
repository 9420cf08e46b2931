// Stand-in for the maintained Sceneform fork's light helpers (com.gorisse.thomas.sceneform.light),
// which no registry serves.
package com.gorisse.thomas.sceneform.light

import com.google.android.filament.EntityManager
import com.google.android.filament.LightManager
import com.gorisse.thomas.sceneform.Filament

/** Builds the light on a new entity of the shared engine and returns that entity. */
fun LightManager.Builder.build(): Int {
    val entity = EntityManager.get().create()
    build(Filament.getEngine(), entity)
    return entity
}
