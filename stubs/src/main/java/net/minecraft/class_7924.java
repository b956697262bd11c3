// Stand-in for Minecraft's RegistryKeys.
package net.minecraft;

/**
 * Only the dimension registry key is declared here, while Minecraft's class holds a key for each
 * registry.
 */
public final class class_7924 {
    public static final class_5321<class_2378<class_1937>> field_41223 = class_5321.ofRegistry(new class_2960("dimension"));

    private class_7924() {
    }
}
