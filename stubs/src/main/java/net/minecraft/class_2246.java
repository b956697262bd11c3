// Stand-in for Minecraft's Blocks: the blocks the mod and the console use, registered by id.
package net.minecraft;

import java.util.List;

public final class class_2246 {
    public static final class_2248 field_10124 = register("air", new class_2248().replaceable(false));
    public static final class_2248 field_10340 = register("stone", new class_2248());
    /**
     * Water and lava have no level property here, unlike the game's fluid blocks.
     */
    public static final class_2248 field_10382 = register("water", new class_2248().replaceable(true));
    public static final class_2248 field_10164 = register("lava", new class_2248().replaceable(true));
    public static final class_2248 field_10375 = register("tnt", new class_2248());
    public static final class_2248 field_10260 = register("spawner", new class_2248().withBlockEntity(class_2636::new));
    public static final class_2248 field_10316 = register("nether_portal", new class_2248());
    public static final class_2248 field_10560 = register("piston", new class_2248());
    public static final class_2248 field_10615 = register("sticky_piston", new class_2248());
    public static final class_2248 field_10379 = register("piston_head", new class_2248());
    public static final class_2248 field_10008 = register("moving_piston", new class_2248());
    /**
     * Observer, comparator and repeater carry one property each here; the game's also have facing
     * and further properties.
     */
    public static final class_2248 field_10282 = register("observer", new class_2248(new class_2746("powered")));
    public static final class_2248 field_10377 = register("comparator", new class_2248(new class_2746("powered")));
    public static final class_2248 field_10450 = register("repeater", new class_2248(new class_2769<>("delay", List.of(1, 2, 3, 4))));

    static {
        register("glass", new class_2248());
        register("jukebox", new class_2387());
        register("oak_sign", new class_2478());
        register("lever", new class_2401());
        register("oak_door", new class_2323());
        register("stone_button", new class_2269());
        register("oak_fence_gate", new class_2349());
        register("oak_trapdoor", new class_2533());
    }

    private class_2246() {
    }

    private static class_2248 register(String name, class_2248 block) {
        return class_7923.field_41175.register(name, block);
    }
}
