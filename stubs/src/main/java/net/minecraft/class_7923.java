// Stand-in for Minecraft's Registries: blocks, items and entity types.
package net.minecraft;

public final class class_7923 {
    public static final class_2378<class_2248> field_41175 = new class_2378<>();
    public static final class_2378<class_1792> field_41178 = new class_2378<>();
    public static final class_2378<class_1299<?>> field_41177 = new class_2378<>();

    private class_7923() {
    }

    /** Fills the registries once, as the game's bootstrap does. */
    public static void bootstrap() {
        class_2246.field_10124.method_9564();
        class_1802.field_8162.toString();
        class_1299.field_6063.toString();
    }
}
