// Stand-in for Minecraft's AxeItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1743 extends class_1792 {
}
