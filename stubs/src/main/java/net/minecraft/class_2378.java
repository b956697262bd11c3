// Stand-in for Minecraft's Registry: values by id, in registration order.
package net.minecraft;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2378<T> {
    private final Map<class_2960, T> byId = new LinkedHashMap<>();
    private final Map<T, class_2960> ids = new HashMap<>();

    <V extends T> V register(String name, V value) {
        class_2960 id = new class_2960(name);
        byId.put(id, value);
        ids.put(value, id);
        return value;
    }

    /** null for an unknown id. */
    public T get(class_2960 id) {
        // Unknown ids give null here, where the game's block and item registries fall back to air.
        return byId.get(id);
    }

    public class_2960 getId(T value) {
        return ids.get(value);
    }

    public Collection<T> values() {
        return byId.values();
    }

    public class_7225.class_7226<T> method_46771() {
        return this::get;
    }
}
