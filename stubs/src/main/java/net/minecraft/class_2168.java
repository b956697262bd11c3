// Stand-in for Minecraft's ServerCommandSource: the console (no player) or a player, with a
// permission level. Replies print on the console; a player's print as "[to <name>] ...".
package net.minecraft;

import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

public class class_2168 {
    private final MinecraftServer server;
    private final class_3222 player;
    private final int permissionLevel;

    public class_2168(MinecraftServer server, class_3222 player, int permissionLevel) {
        this.server = server;
        this.player = player;
        this.permissionLevel = permissionLevel;
    }

    public class_3222 method_44023() {
        return player;
    }

    public boolean method_9259(int level) {
        return permissionLevel >= level;
    }

    public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
        print(feedback.get().getString());
    }

    public void method_9213(class_2561 message) {
        print("error: " + message.getString());
    }

    private void print(String line) {
        System.out.println(player == null ? line : "[to " + player.getName() + "] " + line);
    }

    public MinecraftServer method_9211() {
        return server;
    }

    /** The player's world, or the overworld for the console. */
    public class_3218 method_9225() {
        return player != null ? (class_3218) player.method_37908() : server.method_30002();
    }
}
