// Stand-in for Minecraft's RegistryEntryLookup: finds a registry value by id.
package net.minecraft;

public interface class_7871<T> {
    /** null for an unknown id. */
    T get(class_2960 id);
}
