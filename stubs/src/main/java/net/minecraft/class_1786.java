// Stand-in for Minecraft's FlintAndSteelItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1786 extends class_1792 {
}
