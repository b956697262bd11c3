/*
 * Checks that lit TNT makes one explosion at the same spot of every loaded chunk, that the blast
 * also reaches chunks loaded later, and that TNT in an already hit chunk starts no new round.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TntTest {
    @TempDir
    Path dir;

    @Test
    void ignitedTntExplodesAtTheSameSpotOfEveryLoadedChunk() throws Exception {
        // The TNT at 5 64 5 has stone on both sides, and 90 ticks cover its 80-tick fuse; the
        // queries are the east chunk's copies of both stones and the TNT, plus one stone copy at x
        // and z minus 16.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "setblock 4 64 5 stone",
                "setblock 6 64 5 stone",
                "use Alice 5 64 5 up tnt",
                "tick 5",
                "block 21 64 5",
                "use Alice 5 64 5 up flint_and_steel",
                "tick 90",
                "mirrormod status",
                "block 20 64 5", "block 22 64 5", "block 21 64 5", "block -10 64 -11",
                "entities",
                "load 5 5",
                "tick 5",
                "block 85 64 85");
        assertTrue(out.contains("ticked 5, now at tick 5\nminecraft:tnt\n"), out);
        assertTrue(out.contains("pending explosions: 1, chunks covered: 8"), out);
        // Only the player is left, so no TNT, real or copied, outlives the blast.
        assertTrue(out.contains("minecraft:air\n".repeat(4) + "player Alice 0.5 64.0 0.5\n1 entities\n"), out);
        assertTrue(out.endsWith("minecraft:air\nServer stopped; worlds saved\n"), out);
    }

    @Test
    void tntInAChunkJustHitByAMirrorExplosionStartsNoNewRound() throws Exception {
        // The second TNT is summoned in chunk 1 0, where the first round landed; it is tagged as a
        // copy, so the status still shows one pending explosion.
        String out = ConsoleRun.run(dir.resolve("run"),
                "setblock 1 64 1 stone",
                "setblock 5 64 5 tnt",
                "tick 5",
                "summon tnt 5.5 64 5.5",
                "tick 90",
                "summon tnt 21.5 64 5.5",
                "tick 5",
                "mirrormod status");
        assertTrue(out.contains("spawned minecraft:tnt 21.5 64.0 5.5 [mirrored_copy]"), out);
        assertTrue(out.contains("pending explosions: 1, chunks covered: 8"), out);
        assertFalse(out.contains("pending explosions: 2"), out);
        assertEquals(1, ConsoleRun.count(out, "[mirrored_source]"), out);
    }
}
