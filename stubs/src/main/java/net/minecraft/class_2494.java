// Stand-in for Minecraft's NbtFloat.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2494(float value) implements class_2520 {
    public static class_2494 method_23244(float value) {
        return new class_2494(value);
    }

    public byte getType() {
        return 5;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
