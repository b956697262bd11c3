// Stand-in for Minecraft's FenceGateBlock.
package net.minecraft;

public class class_2349 extends class_2248 {
    public class_2349() {
        super(new class_2746("open"));
    }
}
