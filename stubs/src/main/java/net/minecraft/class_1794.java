// Stand-in for Minecraft's HoeItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1794 extends class_1792 {
}
