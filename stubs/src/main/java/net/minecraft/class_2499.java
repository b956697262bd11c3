// Stand-in for Minecraft's NbtList: elements of one type.
package net.minecraft;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public final class class_2499 extends AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> items = new ArrayList<>();
    private byte elementType;

    public byte getType() {
        return 9;
    }

    byte getElementType() {
        return elementType;
    }

    @Override
    public class_2499 copy() {
        class_2499 copy = new class_2499();
        for (class_2520 item : items) copy.add(item.copy());
        return copy;
    }

    @Override
    public class_2520 get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public class_2520 set(int index, class_2520 element) {
        checkType(element);
        return items.set(index, element);
    }

    @Override
    public void add(int index, class_2520 element) {
        checkType(element);
        items.add(index, element);
        elementType = element.getType();
    }

    @Override
    public class_2520 remove(int index) {
        // Emptying the list keeps elementType, unlike Minecraft's NbtList, which resets it to 0.
        return items.remove(index);
    }

    private void checkType(class_2520 element) {
        if (!items.isEmpty() && element.getType() != elementType) {
            throw new UnsupportedOperationException("Trying to add tag of type " + element.getType() + " to list of " + elementType);
        }
    }

    public class_2487 method_10602(int index) {
        // A negative index throws here, unlike Minecraft, which gives an empty compound.
        return index < items.size() && items.get(index) instanceof class_2487 compound ? compound : new class_2487();
    }

    double getDouble(int index) {
        // The same holds for a negative index here and in getFloat.
        return index < items.size() && items.get(index) instanceof class_2489 number ? number.value() : 0.0;
    }

    float getFloat(int index) {
        return index < items.size() && items.get(index) instanceof class_2494 number ? number.value() : 0.0F;
    }

    public void write(DataOutput out) throws IOException {
        out.writeByte(elementType);
        out.writeInt(items.size());
        for (class_2520 item : items) item.write(out);
    }

    static class_2499 read(DataInput in) throws IOException {
        byte type = in.readByte();
        int size = in.readInt();
        class_2499 list = new class_2499();
        for (int i = 0; i < size; i++) list.add(class_2520.read(type, in));
        return list;
    }
}
