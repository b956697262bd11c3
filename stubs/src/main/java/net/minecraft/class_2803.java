// Stand-in for Minecraft's ClientSettingsC2SPacket (only the language is carried).
package net.minecraft;

public record class_2803(String comp_266) {
}
