// Stand-in for Minecraft's TntEntity: counts its fuse down each tick and explodes at 0.
package net.minecraft;

public class class_1541 extends class_1297 {
    private int fuse = 80;

    public class_1541(class_1299<? extends class_1541> type, class_1937 world) {
        super(type, world);
    }

    public int method_6969() {
        return fuse;
    }

    @Override
    public void tick() {
        fuse--;
        if (fuse <= 0) {
            method_31472();
            method_6971();
        }
    }

    private void method_6971() {
        world.method_8437(this, method_23317(), method_23318(), method_23321(), 4.0F, class_1937.class_7867.field_40891);
    }
}
