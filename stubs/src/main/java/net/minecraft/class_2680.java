// Stand-in for Minecraft's BlockState: a block plus its property values, shared (compared with ==).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

public final class class_2680 {
    private final class_2248 block;
    private final List<Object> values;

    class_2680(class_2248 block, List<Object> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() {
        return block;
    }

    /**
     * Only this one block counts as air in this stub, while in Minecraft cave air and void air
     * count as air too.
     */
    public boolean method_26215() {
        return block == class_2246.field_10124;
    }

    public boolean method_27852(class_2248 other) {
        return block == other;
    }

    public boolean method_31709() {
        return block.hasBlockEntity();
    }

    public boolean method_51176() {
        return block.liquid;
    }

    public boolean method_45474() {
        return block.replaceable;
    }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        int index = block.properties.indexOf(property);
        if (index < 0) throw new IllegalArgumentException("Cannot get property " + property.getName() + " of " + block);
        return (T) values.get(index);
    }

    public <T extends Comparable<T>, V extends T> class_2680 method_11657(class_2769<T> property, V value) {
        int index = block.properties.indexOf(property);
        if (index < 0 || !property.getValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property.getName() + " to " + value + " on " + block);
        }
        List<Object> changed = new ArrayList<>(values);
        changed.set(index, value);
        return block.state(changed);
    }

    /** This state with the property set from its text; unknown text keeps the current value. */
    <T extends Comparable<T>> class_2680 withParsed(class_2769<T> property, String text) {
        T value = property.parse(text);
        return value == null ? this : method_11657(property, value);
    }

    /** Reads "minecraft:name[prop=value,...]" or "name"; null for an unknown block or property. */
    public static class_2680 parse(String text) {
        int bracket = text.indexOf('[');
        class_2248 block = class_7923.field_41175.get(new class_2960(bracket < 0 ? text : text.substring(0, bracket)));
        if (block == null) return null;
        class_2680 state = block.method_9564();
        if (bracket < 0) return state;
        for (String assignment : text.substring(bracket + 1, text.length() - 1).split(",")) {
            String[] parts = assignment.split("=", 2);
            class_2769<?> property = block.properties.stream().filter(p -> p.getName().equals(parts[0].trim())).findFirst().orElse(null);
            if (property == null || parts.length < 2 || property.parse(parts[1].trim()) == null) return null;
            state = state.withParsed(property, parts[1].trim());
        }
        return state;
    }

    @Override
    public String toString() {
        if (values.isEmpty()) return block.toString();
        StringJoiner joiner = new StringJoiner(",", block + "[", "]");
        for (int i = 0; i < values.size(); i++) joiner.add(block.properties.get(i).getName() + "=" + values.get(i));
        return joiner.toString();
    }
}
