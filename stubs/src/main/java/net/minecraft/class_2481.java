// Stand-in for Minecraft's NbtByte (booleans are bytes).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;

public record class_2481(byte value) implements class_2520 {
    public byte getType() {
        return 1;
    }

    public class_2520 copy() {
        return this;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
