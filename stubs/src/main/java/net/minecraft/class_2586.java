// Stand-in for Minecraft's BlockEntity: the data a block keeps beside its state.
package net.minecraft;

public abstract class class_2586 {
    protected final class_2338 pos;

    protected class_2586(class_2338 pos) {
        this.pos = pos;
    }

    public void method_11014(class_2487 nbt) {
    }

    protected void writeNbt(class_2487 nbt) {
    }

    public class_2487 method_38244() {
        class_2487 nbt = new class_2487();
        writeNbt(nbt);
        return nbt;
    }

    /** The game marks the chunk for saving here; this stand-in keeps blocks in memory only. */
    public void method_5431() {
    }
}
