// Stand-in for Minecraft's NbtInt.
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2497(int value) implements class_2520 {
    public byte getType() {
        return 3;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public String toString() {
        return Integer.toString(value);
    }
}
