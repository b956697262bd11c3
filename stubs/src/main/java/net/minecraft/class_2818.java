// Stand-in for Minecraft's WorldChunk: the block states and block entities of one 16x16 column.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2818 {
    private final class_1923 pos;
    private final Map<class_2338, class_2680> states = new HashMap<>();
    private final Map<class_2338, class_2586> blockEntities = new HashMap<>();

    class_2818(class_1923 pos) {
        this.pos = pos;
    }

    public class_1923 method_12004() {
        return pos;
    }

    public Map<class_2338, class_2586> method_12214() {
        return blockEntities;
    }

    class_2680 getState(class_2338 pos) {
        return states.getOrDefault(pos, class_2246.field_10124.method_9564());
    }

    /** Stores the state and creates or drops its block entity; false when nothing changed. */
    boolean setState(class_2338 pos, class_2680 state) {
        class_2680 old = getState(pos);
        if (old == state) return false;
        if (state.method_26215()) states.remove(pos);
        else states.put(pos, state);
        if (!old.method_27852(state.method_26204())) blockEntities.remove(pos);
        if (state.method_31709() && !blockEntities.containsKey(pos)) {
            blockEntities.put(pos, state.method_26204().createBlockEntity(pos, state));
        }
        return true;
    }
}
