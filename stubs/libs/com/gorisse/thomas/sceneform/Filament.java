// Stand-in for the maintained Sceneform fork's Filament holder (com.gorisse.thomas.sceneform),
// which no registry serves: the one Filament engine stand-in the scene uses.
package com.gorisse.thomas.sceneform;

import com.google.android.filament.Engine;

public class Filament {
    private static final Engine ENGINE = new Engine();

    public static Engine getEngine() {
        return ENGINE;
    }
}
