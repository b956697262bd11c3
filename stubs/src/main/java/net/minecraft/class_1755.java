// Stand-in for Minecraft's BucketItem: pours its fluid.
package net.minecraft;

public class class_1755 extends class_1792 {
    private final class_2248 fluid;

    public class_1755(class_2248 fluid) {
        this.fluid = fluid;
    }

    public class_2248 getFluid() {
        return fluid;
    }
}
