// Stand-in for Minecraft's ArmorStandItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1742 extends class_1792 {
}
