// Stand-in for Minecraft's Items: air, an item for every solid block, and the console's tools.
package net.minecraft;

public final class class_1802 {
    /**
     * Air is a plain item here, not the game's block item for air.
     */
    public static final class_1792 field_8162 = class_7923.field_41178.register("air", new class_1792());

    static {
        for (class_2248 block : class_7923.field_41175.values()) {
            if (!block.replaceable) class_7923.field_41178.register(block.toString(), new class_1747(block));
        }
        class_7923.field_41178.register("water_bucket", new class_1755(class_2246.field_10382));
        class_7923.field_41178.register("lava_bucket", new class_1755(class_2246.field_10164));
        class_7923.field_41178.register("flint_and_steel", new class_1786());
        class_7923.field_41178.register("armor_stand", new class_1742());
        class_7923.field_41178.register("music_disc_13", new class_1813());
        class_7923.field_41178.register("music_disc_cat", new class_1813());
    }

    private class_1802() {
    }
}
