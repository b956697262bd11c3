// Stand-in for Minecraft's ChunkPos.
package net.minecraft;

public final class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        this.field_9181 = x;
        this.field_9180 = z;
    }

    public long method_8324() {
        return toLong(field_9181, field_9180);
    }

    static long toLong(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }
}
