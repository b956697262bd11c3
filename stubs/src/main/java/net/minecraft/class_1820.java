// Stand-in for Minecraft's ShearsItem (what using it does is the console's plain effect).
package net.minecraft;

public class class_1820 extends class_1792 {
}
