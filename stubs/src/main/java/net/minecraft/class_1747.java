// Stand-in for Minecraft's BlockItem: places its block.
package net.minecraft;

public class class_1747 extends class_1792 {
    private final class_2248 block;

    public class_1747(class_2248 block) {
        this.block = block;
    }

    public class_2248 getBlock() {
        return block;
    }
}
