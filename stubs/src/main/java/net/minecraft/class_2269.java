// Stand-in for Minecraft's ButtonBlock.
package net.minecraft;

public class class_2269 extends class_2248 {
    public class_2269() {
        super(new class_2746("powered"));
    }
}
