// Stand-in for Minecraft's CommandRegistryAccess (the mod's commands need none of its registries).
package net.minecraft;

public interface class_7157 {
}
