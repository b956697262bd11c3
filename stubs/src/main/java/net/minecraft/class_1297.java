// Stand-in for Minecraft's Entity: position, rotation, velocity, UUID, tags and NBT.
package net.minecraft;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.UUID;

public class class_1297 {
    private final class_1299<?> type;
    protected class_1937 world;
    private double x;
    private double y;
    private double z;
    private double velocityX;
    private double velocityY;
    private double velocityZ;
    private float yaw;
    private float pitch;
    private UUID uuid = UUID.randomUUID();
    private final Set<String> tags = new LinkedHashSet<>();
    private class_5529 removalReason;

    public enum class_5529 {
        field_26998, // KILLED
        field_26999  // DISCARDED
    }

    public class_1297(class_1299<?> type, class_1937 world) {
        this.type = type;
        this.world = world;
    }

    /**
     * Empty in this stub, so ticking an entity changes nothing, unlike Minecraft's Entity, whose
     * tick runs the base entity update.
     */
    public void tick() {
    }

    public Set<String> method_5752() {
        return tags;
    }

    /**
     * No limit here, while Minecraft refuses a new tag once an entity has 1024.
     */
    public boolean method_5780(String tag) {
        return tags.add(tag);
    }

    public void method_31472() {
        remove(class_5529.field_26999);
    }

    /** Removes the entity from its world once; the world fires ENTITY_UNLOAD. */
    public void remove(class_5529 reason) {
        if (removalReason != null) return;
        removalReason = reason;
        world.removeEntity(this);
    }

    public class_1923 method_31476() {
        return new class_1923((int) Math.floor(x) >> 4, (int) Math.floor(z) >> 4);
    }

    public class_2338 method_24515() {
        return new class_2338((int) Math.floor(x), (int) Math.floor(y), (int) Math.floor(z));
    }

    public double method_23317() {
        return x;
    }

    public double method_23318() {
        return y;
    }

    public double method_23321() {
        return z;
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    /** Writes id, Pos, Motion, Rotation, UUID and Tags; false (nothing written) once removed. */
    public boolean method_5786(class_2487 nbt) {
        if (removalReason != null) return false;
        // Minecraft's Entity writes many more keys as well, such as Air, FallDistance and
        // OnGround.
        nbt.method_10582("id", type.toString());
        nbt.method_10566("Pos", doubles(x, y, z));
        nbt.method_10566("Motion", doubles(velocityX, velocityY, velocityZ));
        class_2499 rotation = new class_2499();
        rotation.add(class_2494.method_23244(yaw));
        rotation.add(class_2494.method_23244(pitch));
        nbt.method_10566("Rotation", rotation);
        nbt.method_25927("UUID", uuid);
        class_2499 tagList = new class_2499();
        for (String tag : tags) tagList.add(new class_2519(tag));
        nbt.method_10566("Tags", tagList);
        return true;
    }

    private static class_2499 doubles(double... values) {
        class_2499 list = new class_2499();
        for (double value : values) list.add(class_2489.method_23241(value));
        return list;
    }

    public void method_5651(class_2487 nbt) {
        class_2499 pos = nbt.method_10554("Pos", 6);
        class_2499 motion = nbt.method_10554("Motion", 6);
        class_2499 rotation = nbt.method_10554("Rotation", 5);
        method_5808(pos.getDouble(0), pos.getDouble(1), pos.getDouble(2), rotation.getFloat(0), rotation.getFloat(1));
        method_18800(motion.getDouble(0), motion.getDouble(1), motion.getDouble(2));
        if (nbt.method_25928("UUID")) uuid = nbt.method_25926("UUID");
        // Tags are cleared even when the NBT holds no Tags list, whereas Minecraft keeps the old
        // tags unless one is present.
        tags.clear();
        for (class_2520 tag : nbt.method_10554("Tags", 8)) tags.add(((class_2519) tag).value());
    }

    public void method_5826(UUID uuid) {
        this.uuid = uuid;
    }

    public void method_5808(double x, double y, double z, float yaw, float pitch) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
    }

    public void method_18800(double x, double y, double z) {
        velocityX = x;
        velocityY = y;
        velocityZ = z;
    }

    public UUID method_5667() {
        return uuid;
    }

    public class_1299<?> method_5864() {
        return type;
    }

    public class_1937 method_37908() {
        return world;
    }

    public class_5529 method_35049() {
        return removalReason;
    }

    @Override
    public String toString() {
        return type + " " + x + " " + y + " " + z + " " + tags;
    }
}
