// Stand-in for Minecraft's RegistryWrapper; class_7226 (Impl) is the read-only lookup of one registry.
package net.minecraft;

public interface class_7225<T> {
    interface class_7226<T> extends class_7225<T>, class_7871<T> {
    }
}
