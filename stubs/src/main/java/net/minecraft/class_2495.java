// Stand-in for Minecraft's NbtIntArray (UUIDs are stored as four ints).
package net.minecraft;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

public record class_2495(int[] value) implements class_2520 {
    public byte getType() {
        return 11;
    }

    public class_2520 copy() {
        return new class_2495(value.clone());
    }

    public void write(DataOutput out) throws IOException {
        out.writeInt(value.length);
        for (int v : value) out.writeInt(v);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2495 array && Arrays.equals(array.value, value);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(value);
    }

    @Override
    public String toString() {
        return "[I;" + Arrays.toString(value).replace("[", "").replace(" ", "");
    }
}
