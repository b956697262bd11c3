// Stand-in for Minecraft's MinecraftServer: the worlds, the command tree, the task queue and ticks.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.class_7157;
import net.minecraft.class_7924;

public class MinecraftServer {
    private final Map<class_5321<class_1937>, class_3218> worlds = new LinkedHashMap<>();
    private final Queue<Runnable> tasks = new ArrayDeque<>();
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    private int ticks;

    /** The overworld is saved in <run>/world, every other dimension in <run>/world/dimensions/<ns>/<path>. */
    public MinecraftServer(Path runFolder, List<class_2960> dimensions) {
        Path save = runFolder.resolve("world");
        worlds.put(class_1937.field_25179, new class_3218(this, class_1937.field_25179, save));
        for (class_2960 id : dimensions) {
            class_5321<class_1937> key = class_5321.method_29179(class_7924.field_41223, id);
            worlds.put(key, new class_3218(this, key, save.resolve("dimensions").resolve(id.getNamespace()).resolve(id.getPath())));
        }
    }

    /** Builds the commands, loads the spawn chunks, then fires SERVER_STARTED. */
    public void start() {
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new class_7157() { }, class_2170.class_5364.field_25421);
        for (int cx = -1; cx <= 1; cx++) {
            for (int cz = -1; cz <= 1; cz++) method_30002().method_14178().load(cx, cz);
        }
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** Runs the tasks queued before this tick, ticks the worlds, then fires END_SERVER_TICK. */
    public void tick() {
        ticks++;
        for (int queued = tasks.size(); queued > 0; queued--) tasks.poll().run();
        for (class_3218 world : worlds.values()) world.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires SERVER_STOPPING, then saves every world's persistent states. */
    public void stop() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (class_3218 world : worlds.values()) world.method_17983().method_125();
    }

    /** Runs one command; a command that fails to parse is reported to its source. */
    public void executeCommand(class_2168 source, String command) {
        try {
            dispatcher.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.method_9213(class_2561.method_43470(e.getMessage()));
        }
    }

    public int method_3780() {
        return ticks;
    }

    public class_3218 method_30002() {
        return worlds.get(class_1937.field_25179);
    }

    public class_3218 method_3847(class_5321<class_1937> key) {
        return worlds.get(key);
    }

    public Collection<class_3218> getWorlds() {
        return worlds.values();
    }

    public void execute(Runnable task) {
        tasks.add(task);
    }
}
