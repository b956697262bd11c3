/*
 * Checks through the entity listings that entities are copied to the same spot in the eight
 * neighbouring chunks, that killing the source removes the copies, and which mobs count as sources
 * near spawners.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EntityMirrorTest {
    @TempDir
    Path dir;

    @Test
    void armorStandIsCopiedToEveryChunkAndKillingItRemovesTheCopies() throws Exception {
        // The armor stand stands at 5.5 64 5.5, so one copy is at -10.5 64 21.5 (x minus 16, z
        // plus 16).
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "setblock 1 64 1 stone",
                "use Alice 5 64 5 up armor_stand",
                "tick 5",
                "entities",
                "kill armor_stand 5.5 64 5.5",
                "entities");
        assertEquals(8, ConsoleRun.count(out, "[mirrored_copy]"), out);
        assertTrue(out.contains("minecraft:armor_stand -10.5 64.0 21.5 [mirrored_copy]"), out);
        // After the kill only the player is listed, so the copies went with their source.
        assertTrue(out.endsWith("killed 1\nplayer Alice 0.5 64.0 0.5\n1 entities\nServer stopped; worlds saved\n"), out);
    }

    @Test
    void mobBesideASpawnerIsCopiedButNotOneBesideTheSpawnersCopy() throws Exception {
        // The spawner's copy lands at 19 64 3, so the zombie at 20.5 gets no tag, while the one at
        // 8.5 beside the first spawner becomes a source.
        String out = ConsoleRun.run(dir.resolve("run"),
                "setblock 3 64 3 spawner",
                "tick 5",
                "summon zombie 20.5 64 3.5",
                "summon zombie 8.5 64 3.5",
                "tick 5",
                "entities");
        assertTrue(out.contains("spawned minecraft:zombie 20.5 64.0 3.5 []"), out);
        assertTrue(out.contains("spawned minecraft:zombie 8.5 64.0 3.5 [mirrored_source]"), out);
        assertTrue(out.contains("minecraft:zombie -7.5 64.0 19.5 [mirrored_copy]"), out);
        assertEquals(8, ConsoleRun.count(out, "[mirrored_copy]"), out);
    }
}
