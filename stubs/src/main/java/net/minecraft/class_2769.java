// Stand-in for Minecraft's Property: a named block state property and its values.
package net.minecraft;

import java.util.List;

public class class_2769<T extends Comparable<T>> {
    private final String name;
    private final List<T> values;

    public class_2769(String name, List<T> values) {
        this.name = name;
        this.values = values;
    }

    public String getName() {
        return name;
    }

    public List<T> getValues() {
        return values;
    }

    /** null when the text names none of the values. */
    public T parse(String text) {
        for (T value : values) {
            if (value.toString().equals(text)) return value;
        }
        return null;
    }
}
