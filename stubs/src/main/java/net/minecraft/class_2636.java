// Stand-in for Minecraft's MobSpawnerBlockEntity (the mod only looks for it near a new mob).
package net.minecraft;

public class class_2636 extends class_2586 {
    public class_2636(class_2338 pos, class_2680 state) {
        super(pos);
    }
}
