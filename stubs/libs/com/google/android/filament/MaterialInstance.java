// Stand-in for Filament's MaterialInstance (com.google.android.filament), which no registry
// serves: only its name.
package com.google.android.filament;

public class MaterialInstance {
    private final String name;

    public MaterialInstance(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
