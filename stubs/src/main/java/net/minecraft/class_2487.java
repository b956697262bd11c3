// Stand-in for Minecraft's NbtCompound: named elements; getters give 0, "", false or empty for a
// missing key or another type, as the game's do.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.UUID;

public final class class_2487 implements class_2520 {
    /**
     * Insertion order is kept, so write and toString list keys as they were put; the game's
     * compound uses an unordered hash map.
     */
    private final Map<String, class_2520> entries = new LinkedHashMap<>();

    public byte getType() {
        return 10;
    }

    @Override
    public class_2487 copy() {
        class_2487 copy = new class_2487();
        entries.forEach((key, value) -> copy.entries.put(key, value.copy()));
        return copy;
    }

    public class_2487 method_10553() {
        return copy();
    }

    public void method_10551(String key) {
        entries.remove(key);
    }

    public class_2520 method_10566(String key, class_2520 element) {
        return entries.put(key, element);
    }

    public void method_10569(String key, int value) {
        entries.put(key, new class_2497(value));
    }

    public void method_10582(String key, String value) {
        entries.put(key, new class_2519(value));
    }

    public void method_10556(String key, boolean value) {
        entries.put(key, new class_2481((byte) (value ? 1 : 0)));
    }

    public void method_25927(String key, UUID uuid) {
        long most = uuid.getMostSignificantBits();
        long least = uuid.getLeastSignificantBits();
        entries.put(key, new class_2495(new int[] {(int) (most >> 32), (int) most, (int) (least >> 32), (int) least}));
    }

    public Set<String> getKeys() {
        return entries.keySet();
    }

    public int method_10550(String key) {
        // Only an int element reads here; the game's getInt converts any numeric element.
        return entries.get(key) instanceof class_2497 number ? number.value() : 0;
    }

    public String method_10558(String key) {
        return entries.get(key) instanceof class_2519 string ? string.value() : "";
    }

    public boolean method_10577(String key) {
        // Only a byte element reads here; the game's getBoolean accepts any numeric element.
        return entries.get(key) instanceof class_2481 number && number.value() != 0;
    }

    public class_2487 method_10562(String key) {
        return entries.get(key) instanceof class_2487 compound ? compound : new class_2487();
    }

    public class_2499 method_10554(String key, int type) {
        return entries.get(key) instanceof class_2499 list && (list.isEmpty() || list.getElementType() == type) ? list : new class_2499();
    }

    public boolean method_10545(String key) {
        return entries.containsKey(key);
    }

    public boolean method_10573(String key, int type) {
        class_2520 element = entries.get(key);
        // There is no wildcard: the game treats type 99 as matching any number, and this stub does
        // not.
        return element != null && element.getType() == type;
    }

    public boolean method_25928(String key) {
        return entries.get(key) instanceof class_2495 array && array.value().length == 4;
    }

    public UUID method_25926(String key) {
        int[] v = ((class_2495) entries.get(key)).value();
        return new UUID((long) v[0] << 32 | v[1] & 0xFFFFFFFFL, (long) v[2] << 32 | v[3] & 0xFFFFFFFFL);
    }

    public void write(DataOutput out) throws IOException {
        for (Map.Entry<String, class_2520> entry : entries.entrySet()) {
            out.writeByte(entry.getValue().getType());
            out.writeUTF(entry.getKey());
            entry.getValue().write(out);
        }
        out.writeByte(0);
    }

    static class_2487 read(DataInput in) throws IOException {
        class_2487 compound = new class_2487();
        for (byte type = in.readByte(); type != 0; type = in.readByte()) {
            String key = in.readUTF();
            compound.entries.put(key, class_2520.read(type, in));
        }
        return compound;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof class_2487 compound && compound.entries.equals(entries);
    }

    @Override
    public int hashCode() {
        return entries.hashCode();
    }

    @Override
    public String toString() {
        StringJoiner joiner = new StringJoiner(",", "{", "}");
        entries.forEach((key, value) -> joiner.add(key + ":" + value));
        return joiner.toString();
    }
}
