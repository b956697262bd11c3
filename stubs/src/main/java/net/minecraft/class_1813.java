// Stand-in for Minecraft's MusicDiscItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1813 extends class_1792 {
}
