// Stand-in for Minecraft's AbstractSignBlock.
package net.minecraft;

public class class_2478 extends class_2248 {
    public class_2478() {
        withBlockEntity(class_2625::new);
    }
}
