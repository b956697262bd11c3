// Stand-in for Minecraft's dedicated server and its console: starts the server with the loaded mod's
// dimensions, then runs one console line at a time until "stop" or the end of input. Besides
// commands, the verbs stand for what players and the game do (see README).
package net.minecraft;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.server.MinecraftServer;

public final class ServerConsole {
    private static final Map<String, String> USAGE = Map.ofEntries(
            Map.entry("as", "as <player> <command>"),
            Map.entry("join", "join <player> [language] [op]"),
            Map.entry("leave", "leave <player>"),
            Map.entry("use", "use <player> <x> <y> <z> <side> <item>"),
            Map.entry("break", "break <player> <x> <y> <z>"),
            Map.entry("sign", "sign <x> <y> <z> <text>"),
            Map.entry("setblock", "setblock <x> <y> <z> <block[props]> [dim]"),
            Map.entry("summon", "summon <type> <x> <y> <z> [dim]"),
            Map.entry("kill", "kill <type> <x> <y> <z> [dim]"),
            Map.entry("load", "load <cx> <cz> [dim]"),
            Map.entry("unload", "unload <cx> <cz> [dim]"),
            Map.entry("tick", "tick [n]"),
            Map.entry("block", "block <x> <y> <z> [dim]"),
            Map.entry("entities", "entities [dim]"));

    private final MinecraftServer server;
    private final Map<String, class_3222> players = new LinkedHashMap<>();
    private final Set<String> ops = new HashSet<>();

    private ServerConsole(MinecraftServer server) {
        this.server = server;
    }

    /** args[0]: the run folder (default "run"). */
    public static void main(String[] args) throws Exception {
        class_7923.bootstrap();
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "run"), modDimensions());
        server.start();
        System.out.println("Server started with " + server.getWorlds().size() + " worlds; type stop to save and quit");
        ServerConsole console = new ServerConsole(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line = in.readLine(); line != null && !line.trim().equals("stop"); line = in.readLine()) {
            if (!line.isBlank()) console.run(line.trim());
        }
        server.stop();
        System.out.println("Server stopped; worlds saved");
    }

    /** One world per data/<ns>/dimension/<path>.json beside the loaded mod's fabric.mod.json. */
    private static List<class_2960> modDimensions() throws Exception {
        URI uri = ServerConsole.class.getClassLoader().getResource("fabric.mod.json").toURI();
        Path data = (uri.getScheme().equals("jar") ? FileSystems.newFileSystem(uri, Map.of()).getPath("/") : Path.of(uri).getParent()).resolve("data");
        List<class_2960> dimensions = new ArrayList<>();
        if (!Files.isDirectory(data)) return dimensions;
        try (Stream<Path> files = Files.walk(data, 3)) {
            // Only files exactly at data/<ns>/dimension/<path>.json count, so
            // data/example/dimension/a/b.json is skipped; Minecraft also reads nested paths as ids
            // with slashes (example:a/b) and reads them from every data pack, not just the mod's.
            files.filter(file -> file.getNameCount() - data.getNameCount() == 3 && file.getParent().getFileName().toString().equals("dimension")
                            && file.getFileName().toString().endsWith(".json"))
                    .forEach(file -> dimensions.add(new class_2960(file.getParent().getParent().getFileName().toString(),
                            file.getFileName().toString().replaceFirst("\\.json$", ""))));
        }
        return dimensions;
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        try {
            switch (words[0]) {
                // Ops here always get level 4 and everyone else 0, while Minecraft takes an op's
                // level from the server settings.
                case "as" -> command(new class_2168(server, player(words[1]), ops.contains(words[1]) ? 4 : 0), rest(line, 2));
                case "join" -> join(words);
                case "leave" -> leave(words[1]);
                case "use" -> use(player(words[1]), pos(words, 2), side(words[5]), item(words[6]));
                case "break" -> breakBlock(player(words[1]), pos(words, 2));
                case "sign" -> sign(pos(words, 1), rest(line, 4));
                case "setblock" -> setBlock(world(words, 5), pos(words, 1), words[4]);
                case "summon" -> summon(world(words, 5), entityType(words[1]), words);
                case "kill" -> kill(world(words, 5), entityType(words[1]), words);
                case "load", "unload" -> loadChunk(world(words, 3), words[0].equals("load"), Integer.parseInt(words[1]), Integer.parseInt(words[2]));
                case "tick" -> tick(words.length > 1 ? Integer.parseInt(words[1]) : 1);
                case "block" -> printBlock(world(words, 4), pos(words, 1));
                case "entities" -> printEntities(world(words, 1));
                default -> command(new class_2168(server, null, 4), line);
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            System.out.println("error: usage: " + USAGE.get(words[0]));
        } catch (IllegalArgumentException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    private static String rest(String line, int skipped) {
        return line.split("\\s+", skipped + 1)[skipped];
    }

    private void command(class_2168 source, String command) {
        server.executeCommand(source, command.startsWith("/") ? command.substring(1) : command);
    }

    private class_3222 player(String name) {
        class_3222 player = players.get(name);
        if (player == null) throw new IllegalArgumentException("no player " + name + " is online");
        return player;
    }

    private static class_2338 pos(String[] words, int first) {
        return new class_2338(Integer.parseInt(words[first]), Integer.parseInt(words[first + 1]), Integer.parseInt(words[first + 2]));
    }

    private static class_2350 side(String name) {
        class_2350 side = class_2350.byName(name);
        if (side == null) throw new IllegalArgumentException("unknown side " + name);
        return side;
    }

    private static class_1792 item(String id) {
        class_1792 item = class_7923.field_41178.get(new class_2960(id));
        if (item == null) throw new IllegalArgumentException("unknown item " + id);
        return item;
    }

    private static class_1299<?> entityType(String id) {
        class_1299<?> type = class_7923.field_41177.get(new class_2960(id));
        if (type == null) throw new IllegalArgumentException("unknown entity type " + id);
        return type;
    }

    /** The world named by words[index], or the overworld when it is absent. */
    private class_3218 world(String[] words, int index) {
        if (words.length <= index) return server.method_30002();
        class_3218 world = server.method_3847(class_5321.method_29179(class_7924.field_41223, new class_2960(words[index])));
        if (world == null) throw new IllegalArgumentException("unknown dimension " + words[index]);
        return world;
    }

    private void join(String[] words) {
        String name = words[1];
        if (players.containsKey(name)) throw new IllegalArgumentException(name + " is already online");
        // Joining fires neither ServerPlayConnectionEvents.INIT nor JOIN, which Fabric fires as a
        // player connects; in this console only leave fires a connection event.
        class_3222 player = new class_3222(server.method_30002(), name);
        // Every player starts at 0.5, 64, 0.5 in the overworld, not at the world's spawn point as
        // in Minecraft.
        player.method_14251(server.method_30002(), 0.5, 64, 0.5, 0, 0);
        players.put(name, player);
        String language = null;
        for (int i = 2; i < words.length; i++) {
            if (words[i].equals("op")) ops.add(name);
            else language = words[i];
        }
        if (language != null) player.method_14213(new class_2803(language));
        System.out.println(name + " joined" + (ops.contains(name) ? " as op" : "") + (language != null ? " with language " + language : ""));
    }

    private void leave(String name) {
        class_3222 player = player(name);
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(new class_3244(player), server);
        players.remove(name);
        ops.remove(name);
        System.out.println(name + " left");
    }

    /** Right click: UseBlockCallback first; if it passes, the game's plain effect. */
    private void use(class_3222 player, class_2338 pos, class_2350 side, class_1792 item) {
        class_3218 world = (class_3218) player.method_37908();
        // Only the main hand is tried, and it holds a fresh stack of one of the item in place of
        // whatever was there; Minecraft, and with it UseBlockCallback, also tries the off hand
        // when the main hand does nothing.
        player.setStackInHand(class_1268.field_5808, new class_1799(item, 1));
        if (UseBlockCallback.EVENT.invoker().interact(player, world, class_1268.field_5808, new class_3965(pos, side)) != class_1269.field_5811) {
            System.out.println("use cancelled");
            return;
        }
        class_2680 clicked = world.method_8320(pos);
        class_2338 target = clicked.method_45474() ? pos : pos.method_10093(side);
        boolean free = world.method_8320(target).method_45474();
        if (clicked.method_27852(class_2246.field_10450)) {
            class_2769<?> delay = clicked.method_26204().properties.get(0);
            List<?> values = delay.getValues();
            Object next = values.get((values.indexOf(clicked.method_11654(delay)) + 1) % values.size());
            place(world, pos, clicked.withParsed(delay, next.toString()));
        } else if (clicked.method_26204() instanceof class_2387 && clicked.method_11654(class_2387.field_11180)) {
            ((class_2619) world.method_8321(pos)).method_5448();
            place(world, pos, clicked.method_11657(class_2387.field_11180, false));
        } else if (item instanceof class_1747 blockItem && free) {
            place(world, target, blockItem.getBlock().method_9564());
        } else if (item instanceof class_1755 bucket && free) {
            place(world, target, bucket.getFluid().method_9564());
        } else if (item instanceof class_1786 && clicked.method_27852(class_2246.field_10375)) {
            spawn(world, class_1299.field_6063, pos.method_10263() + 0.5, pos.method_10264(), pos.method_10260() + 0.5);
            world.method_8650(pos, false);
        } else if (item instanceof class_1813 && clicked.method_26204() instanceof class_2387) {
            class_2619 jukebox = (class_2619) world.method_8321(pos);
            jukebox.method_5447(0, new class_1799(item, 1));
            place(world, pos, clicked.method_11657(class_2387.field_11180, true));
            jukebox.method_49212();
        } else if (item instanceof class_1742 && free) {
            spawn(world, class_1299.field_6131, target.method_10263() + 0.5, target.method_10264(), target.method_10260() + 0.5);
        } else {
            System.out.println("nothing happened");
        }
    }

    private static void place(class_3218 world, class_2338 pos, class_2680 state) {
        world.method_8652(pos, state, 3);
        System.out.println("block " + pos + " is now " + state);
    }

    private static void spawn(class_3218 world, class_1299<?> type, double x, double y, double z) {
        class_1297 entity = type.method_5883(world);
        if (entity == null) throw new IllegalArgumentException(type + " cannot be summoned");
        entity.method_5808(x, y, z, 0, 0);
        world.method_8649(entity);
        System.out.println("spawned " + entity);
    }

    private static void breakBlock(class_3222 player, class_2338 pos) {
        class_1937 world = player.method_37908();
        class_2680 state = world.method_8320(pos);
        // Only BEFORE is fired here; Fabric also fires AFTER once the block is broken and CANCELED
        // when a listener returns false.
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(world, player, pos, state, world.method_8321(pos))) {
            System.out.println("break cancelled");
            return;
        }
        world.method_8650(pos, false);
        System.out.println("broke " + state + " at " + pos);
    }

    /** What the sign editor does once a player has written the text. */
    private void sign(class_2338 pos, String text) {
        if (!(server.method_30002().method_8321(pos) instanceof class_2625 sign)) throw new IllegalArgumentException("no sign at " + pos);
        sign.setText(text);
        sign.method_5431();
        System.out.println("sign " + pos + " reads " + text);
    }

    /** A change not made by a player (pistons, redstone, fluids, commands). */
    private static void setBlock(class_3218 world, class_2338 pos, String text) {
        class_2680 state = class_2680.parse(text);
        if (state == null) throw new IllegalArgumentException("unknown block state " + text);
        if (world.method_8652(pos, state, 3)) System.out.println("block " + pos + " is now " + state);
        else System.out.println("block " + pos + " unchanged");
    }

    private static void summon(class_3218 world, class_1299<?> type, String[] words) {
        spawn(world, type, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
    }

    private static void kill(class_3218 world, class_1299<?> type, String[] words) {
        double x = Double.parseDouble(words[2]);
        double y = Double.parseDouble(words[3]);
        double z = Double.parseDouble(words[4]);
        List<? extends class_1297> found = world.method_18023(type, new class_238(x - 1, y - 1, z - 1, x + 1, y + 1, z + 1), entity -> true);
        for (class_1297 entity : found) entity.remove(class_1297.class_5529.field_26998);
        System.out.println("killed " + found.size());
    }

    private static void loadChunk(class_3218 world, boolean load, int cx, int cz) {
        boolean changed = load ? world.method_14178().load(cx, cz) : world.method_14178().unload(cx, cz);
        System.out.println("chunk " + cx + " " + cz + (changed ? (load ? " loaded" : " unloaded") : " unchanged"));
    }

    private void tick(int count) {
        // The ticks run back to back with no wait, where Minecraft's server paces them at 20 a
        // second.
        for (int i = 0; i < count; i++) server.tick();
        System.out.println("ticked " + count + ", now at tick " + server.method_3780());
    }

    private static void printBlock(class_3218 world, class_2338 pos) {
        class_2586 blockEntity = world.method_8321(pos);
        System.out.println(world.method_8320(pos) + (blockEntity != null ? " " + blockEntity.method_38244() : ""));
    }

    private void printEntities(class_3218 world) {
        List<Object> listed = new ArrayList<>(world.getEntities());
        for (class_3222 player : players.values()) {
            if (player.method_37908() == world) listed.add(player);
        }
        for (Object entity : listed) System.out.println(entity);
        System.out.println(listed.size() + " entities");
    }
}
