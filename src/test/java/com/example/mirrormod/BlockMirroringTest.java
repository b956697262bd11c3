/*
 * Runs a fresh server through ConsoleRun and reads the states printed by the "block" verb. It
 * checks that blocks placed or set in one chunk reach the same spot of the other loaded chunks and
 * of chunks loaded later, and which blocks and state changes are left out.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class BlockMirroringTest {
    @TempDir
    Path dir;

    /** The lines the "block" verbs printed, in order. */
    private static List<String> blocks(String out) {
        // Entity listings also start with "minecraft:", so this filter fits only output that has
        // no entities verb in it.
        return Arrays.stream(out.split("\n")).filter(line -> line.startsWith("minecraft:")).toList();
    }

    @Test
    void playerPlacedStoneIsCopiedAndBreakingRemovesCopies() throws Exception {
        // Stone at 3 64 4 should reappear 16 blocks over in x (19), in both x and z (-13, -12) and
        // in z (20); the ticks let the queued copies land before the queries.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 3 64 4 up stone",
                "tick 5",
                "block 19 64 4", "block -13 64 -12", "block 3 64 20",
                "break Alice 3 64 4",
                "tick 5",
                "block 19 64 4", "block -13 64 -12");
        assertEquals(List.of("minecraft:stone", "minecraft:stone", "minecraft:stone", "minecraft:air", "minecraft:air"), blocks(out));
    }

    @Test
    void setBlockIsCopiedAndLaterChunksGetTheTemplate() throws Exception {
        // Chunk 5 5 starts at x and z 80, so once it loads, the template puts stone at 83 64 84
        // and the console-set glass at 85 70 85.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 3 64 4 up stone",
                "setblock 5 70 5 glass",
                "tick 5",
                "block 21 70 5",
                "load 5 5",
                "tick 5",
                "block 83 64 84", "block 85 70 85");
        assertEquals(List.of("minecraft:glass", "minecraft:stone", "minecraft:glass"), blocks(out));
    }

    @Test
    void pistonsPortalsTogglesAndOffAreNotCopied() throws Exception {
        // Queries 17 to 23 are the copies of x 1 to 7: the piston and portal copies stay air, the
        // toggled blocks keep their first state, and glass set while mirroring is off is not
        // copied.
        String out = ConsoleRun.run(dir.resolve("run"),
                "setblock 1 64 1 moving_piston",
                "setblock 2 64 1 nether_portal",
                "setblock 3 64 1 oak_door", "setblock 4 64 1 oak_trapdoor", "setblock 5 64 1 lever", "setblock 6 64 1 stone_button",
                "tick 5",
                "setblock 3 64 1 oak_door[open=true]", "setblock 4 64 1 oak_trapdoor[open=true]",
                "setblock 5 64 1 lever[powered=true]", "setblock 6 64 1 stone_button[powered=true]",
                "tick 5",
                "mirrormod off",
                "setblock 7 64 1 glass",
                "tick 5",
                "block 17 64 1", "block 18 64 1", "block 19 64 1", "block 20 64 1", "block 21 64 1", "block 22 64 1", "block 23 64 1",
                "mirrormod status");
        assertEquals(List.of("minecraft:air", "minecraft:air", "minecraft:oak_door[open=false]", "minecraft:oak_trapdoor[open=false]",
                "minecraft:lever[powered=false]", "minecraft:stone_button[powered=false]", "minecraft:air"), blocks(out));
        assertTrue(out.contains("Mirroring: disabled | template: 4 blocks"), out);
    }
}
