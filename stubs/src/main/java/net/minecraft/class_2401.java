// Stand-in for Minecraft's LeverBlock.
package net.minecraft;

public class class_2401 extends class_2248 {
    public class_2401() {
        super(new class_2746("powered"));
    }
}
