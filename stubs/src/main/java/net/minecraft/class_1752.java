// Stand-in for Minecraft's BoneMealItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1752 extends class_1792 {
}
