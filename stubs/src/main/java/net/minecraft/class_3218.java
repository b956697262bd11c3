// Stand-in for Minecraft's ServerWorld: a world with its chunk manager and saved states.
package net.minecraft;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
    private final class_3215 chunkManager = new class_3215(this);
    private final class_26 persistentStateManager;

    public class_3218(MinecraftServer server, class_5321<class_1937> key, Path folder) {
        super(server, key);
        this.persistentStateManager = new class_26(folder.resolve("data"));
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public class_26 method_17983() {
        return persistentStateManager;
    }

    /** Ticks every entity once. */
    public void tick() {
        for (class_1297 entity : getEntities()) {
            if (entity.method_35049() == null) entity.tick();
        }
    }
}
