// Stand-in for Filament's EntityManager (com.google.android.filament), which no registry serves:
// hands out entity ids (0 is never used).
package com.google.android.filament;

import java.util.concurrent.atomic.AtomicInteger;

public class EntityManager {
    private static final EntityManager INSTANCE = new EntityManager();
    private final AtomicInteger lastEntity = new AtomicInteger();

    public static EntityManager get() {
        return INSTANCE;
    }

    public int create() {
        return lastEntity.incrementAndGet();
    }
}
