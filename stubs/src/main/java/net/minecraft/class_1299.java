// Stand-in for Minecraft's EntityType: an id and how to create the entity.
package net.minecraft;

import java.util.function.BiFunction;

public final class class_1299<T extends class_1297> implements class_5575<class_1297, T> {
    public static final class_1299<class_1541> field_6063 = register("tnt", class_1541::new);
    public static final class_1299<class_1531> field_6131 = register("armor_stand", class_1531::new);
    public static final class_1299<class_1308> field_6051 = register("zombie", class_1308::new);
    public static final class_1299<class_3222> field_6097 = register("player", null);

    private final BiFunction<class_1299<T>, class_1937, T> factory;

    private class_1299(BiFunction<class_1299<T>, class_1937, T> factory) {
        this.factory = factory;
    }

    private static <T extends class_1297> class_1299<T> register(String name, BiFunction<class_1299<T>, class_1937, T> factory) {
        return class_7923.field_41177.register(name, new class_1299<>(factory));
    }

    /** null for a type that cannot be created this way (players). */
    public T method_5883(class_1937 world) {
        return factory == null ? null : factory.apply(this, world);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T downcast(class_1297 entity) {
        return entity.method_5864() == this ? (T) entity : null;
    }

    @Override
    public String toString() {
        return String.valueOf(class_7923.field_41177.getId(this));
    }
}
