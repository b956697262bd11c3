// Stand-in for Minecraft's ShovelItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1821 extends class_1792 {
}
