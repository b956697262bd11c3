// Stand-in for Minecraft's NbtElement, with the game's type ids and a plain binary form for saving.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public interface class_2520 {
    byte getType();

    class_2520 copy();

    void write(DataOutput out) throws IOException;

    static class_2520 read(byte type, DataInput in) throws IOException {
        return switch (type) {
            case 1 -> new class_2481(in.readByte());
            case 3 -> new class_2497(in.readInt());
            case 5 -> new class_2494(in.readFloat());
            case 6 -> new class_2489(in.readDouble());
            case 8 -> new class_2519(in.readUTF());
            case 9 -> class_2499.read(in);
            case 10 -> class_2487.read(in);
            case 11 -> {
                int[] values = new int[in.readInt()];
                for (int i = 0; i < values.length; i++) values[i] = in.readInt();
                yield new class_2495(values);
            }
            // Short, long, byte array and long array tags throw here, though Minecraft's NBT
            // reader handles those types.
            default -> throw new IOException("Unknown NBT type " + type);
        };
    }
}
