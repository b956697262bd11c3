// Stand-in for Minecraft's NbtHelper: block states as {Name, Properties}.
package net.minecraft;

public final class class_2512 {
    private class_2512() {
    }

    public static class_2487 method_10686(class_2680 state) {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", state.method_26204().toString());
        class_2487 properties = new class_2487();
        for (class_2769<?> property : state.method_26204().properties) {
            properties.method_10582(property.getName(), String.valueOf(state.method_11654(property)));
        }
        if (!properties.getKeys().isEmpty()) nbt.method_10566("Properties", properties);
        return nbt;
    }

    /** An unknown name reads as air; an unknown property value keeps the default. */
    public static class_2680 method_10681(class_7871<class_2248> blockLookup, class_2487 nbt) {
        class_2248 block = nbt.method_10573("Name", 8) ? blockLookup.get(new class_2960(nbt.method_10558("Name"))) : null;
        if (block == null) return class_2246.field_10124.method_9564();
        class_2680 state = block.method_9564();
        class_2487 properties = nbt.method_10562("Properties");
        for (class_2769<?> property : block.properties) {
            // A bad value is kept silently here, where Minecraft logs a warning for it.
            state = state.withParsed(property, properties.method_10558(property.getName()));
        }
        return state;
    }
}
