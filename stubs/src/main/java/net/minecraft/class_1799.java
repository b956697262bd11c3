// Stand-in for Minecraft's ItemStack: an item and a count.
package net.minecraft;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799(null, 0);

    /**
     * Immutable here. The game's ItemStack is not final, and its count can change.
     */
    private final class_1792 item;
    private final int count;

    public class_1799(class_1792 item, int count) {
        this.item = item;
        this.count = count;
    }

    public class_1792 method_7909() {
        return item == null ? class_1802.field_8162 : item;
    }

    public boolean method_7960() {
        return item == null || item == class_1802.field_8162 || count <= 0;
    }

    public class_1799 method_7972() {
        return method_7960() ? field_8037 : new class_1799(item, count);
    }

    public static boolean method_7973(class_1799 left, class_1799 right) {
        if (left.method_7960() || right.method_7960()) return left.method_7960() && right.method_7960();
        return left.item == right.item && left.count == right.count;
    }

    public class_2487 method_7953(class_2487 nbt) {
        nbt.method_10582("id", method_7909().toString());
        // Count is stored as an int here, where the game's stack writes and reads it as a byte.
        nbt.method_10569("Count", count);
        return nbt;
    }

    /** An unknown id reads as the empty stack. */
    public static class_1799 method_7915(class_2487 nbt) {
        class_1792 item = class_7923.field_41178.get(new class_2960(nbt.method_10558("id")));
        return item == null ? field_8037 : new class_1799(item, nbt.method_10550("Count"));
    }

    @Override
    public String toString() {
        return count + " " + method_7909();
    }
}
