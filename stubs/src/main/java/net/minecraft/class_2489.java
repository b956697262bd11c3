// Stand-in for Minecraft's NbtDouble.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2489(double value) implements class_2520 {
    public static class_2489 method_23241(double value) {
        return new class_2489(value);
    }

    public byte getType() {
        return 6;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
