// Stand-in for Minecraft's ServerPlayerEntity: a named player of an offline server.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class class_3222 extends class_1657 {
    private final String name;
    private String language = "en_us";

    public class_3222(class_3218 world, String name) {
        super(class_1299.field_6097, world);
        this.name = name;
        method_5826(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)));
    }

    public String getName() {
        return name;
    }

    /** Moves the player into the world at that position; the chunk there loads. */
    public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
        world = target;
        method_5808(x, y, z, yaw, pitch);
        target.method_14178().load(method_31476().field_9181, method_31476().field_9180);
    }

    /** The client's settings packet: the server keeps the language. */
    public void method_14213(class_2803 packet) {
        language = packet.comp_266();
    }

    @Override
    public String toString() {
        return "player " + name + " " + method_23317() + " " + method_23318() + " " + method_23321();
    }
}
