// Stand-in for Minecraft's ServerChunkManager: which chunks are loaded, and their tickets. A chunk
// loads on a ticket, a player entering it, or the console's load; loading and unloading fire
// ServerChunkEvents.
package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;

public class class_3215 {
    private final class_3218 world;
    private final Set<Long> loaded = new LinkedHashSet<>();
    private final Map<Long, Integer> tickets = new HashMap<>();

    class_3215(class_3218 world) {
        this.world = world;
    }

    /** null when the chunk is not loaded. */
    public class_2818 method_21730(int cx, int cz) {
        return method_12123(cx, cz) ? world.chunk(cx, cz) : null;
    }

    public boolean method_12123(int cx, int cz) {
        return loaded.contains(class_1923.toLong(cx, cz));
    }

    public <T> void method_17297(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.merge(pos.method_8324(), 1, Integer::sum);
        load(pos.field_9181, pos.field_9180);
    }

    /** The chunk stays loaded until it is unloaded on purpose. */
    public <T> void method_17300(class_3230<T> type, class_1923 pos, int radius, T argument) {
        tickets.computeIfPresent(pos.method_8324(), (key, count) -> count > 1 ? count - 1 : null);
    }

    /** The game sends the block to watching clients here; this stand-in has no clients. */
    public void method_14128(class_2338 pos) {
    }

    public boolean load(int cx, int cz) {
        if (!loaded.add(class_1923.toLong(cx, cz))) return false;
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(world, world.chunk(cx, cz));
        return true;
    }

    public boolean unload(int cx, int cz) {
        if (!loaded.remove(class_1923.toLong(cx, cz))) return false;
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(world, world.chunk(cx, cz));
        return true;
    }
}
