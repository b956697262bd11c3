// Stand-in for Minecraft's Formatting (colours have no effect on the console).
package net.minecraft;

public enum class_124 {
    field_1060, // GREEN
    field_1054, // YELLOW
    field_1061, // RED
    field_1080, // GRAY
    field_1068  // WHITE
}
