// Stand-in for Minecraft's Block: one shared state instance per combination of property values.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;

public class class_2248 {
    final List<class_2769<?>> properties;
    private final Map<List<Object>, class_2680> states = new HashMap<>();
    private final class_2680 defaultState;
    boolean replaceable;
    boolean liquid;
    private BiFunction<class_2338, class_2680, class_2586> blockEntityFactory;

    /** The default state takes each property's first value. */
    public class_2248(class_2769<?>... properties) {
        this.properties = List.of(properties);
        List<List<Object>> combinations = new ArrayList<>();
        combinations.add(List.of());
        for (class_2769<?> property : properties) {
            List<List<Object>> next = new ArrayList<>();
            for (List<Object> combination : combinations) {
                for (Object value : property.getValues()) {
                    List<Object> extended = new ArrayList<>(combination);
                    extended.add(value);
                    next.add(List.copyOf(extended));
                }
            }
            combinations = next;
        }
        for (List<Object> combination : combinations) states.put(combination, new class_2680(this, combination));
        defaultState = states.get(combinations.get(0));
    }

    /** Air and fluids: a placed block replaces them. */
    class_2248 replaceable(boolean liquid) {
        this.replaceable = true;
        this.liquid = liquid;
        return this;
    }

    class_2248 withBlockEntity(BiFunction<class_2338, class_2680, class_2586> factory) {
        this.blockEntityFactory = factory;
        return this;
    }

    boolean hasBlockEntity() {
        return blockEntityFactory != null;
    }

    class_2586 createBlockEntity(class_2338 pos, class_2680 state) {
        return blockEntityFactory.apply(pos, state);
    }

    class_2680 state(List<Object> values) {
        return states.get(values);
    }

    public class_2680 method_9564() {
        return defaultState;
    }

    @Override
    public String toString() {
        // Prints the bare registry id, while vanilla Block prints it wrapped as Block{id}.
        return String.valueOf(class_7923.field_41175.getId(this));
    }
}
