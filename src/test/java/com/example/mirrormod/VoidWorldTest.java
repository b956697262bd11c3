/*
 * Checks the voidworld commands: create puts the player on a stone platform in mirrormod:void
 * without touching the template, tp and list follow ownership with ops allowed further, and bad
 * input is refused with a message.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class VoidWorldTest {
    @TempDir
    Path dir;

    /** "alpha" hashes to slot 350: column 30, row 10, so its centre is x 245760, z 81920. */
    @Test
    void createTeleportsOntoAStonePlatformThatStaysOutOfTheTemplate() throws Exception {
        // The centres in the comment above are column and row times 8192; of the three queries,
        // the two corners two blocks off the centre at y 63 should be stone and Alice's standing
        // spot should not, which the count of 2 checks.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice",
                "join Olga op",
                "as Alice voidworld create alpha",
                "entities mirrormod:void",
                "block 245758 63 81918 mirrormod:void",
                "block 245762 63 81922 mirrormod:void",
                "block 245760 64 81920 mirrormod:void",
                "as Alice voidworld tp alpha",
                "as Olga voidworld create home",
                "as Olga voidworld tp alpha",
                "as Alice voidworld list",
                "as Olga voidworld list",
                "voidworld list",
                "tick 5",
                "mirrormod status");
        assertTrue(out.contains("[to Alice] Void world alpha created."), out);
        assertTrue(out.contains("player Alice 245760.5 64.0 81920.5"), out);
        assertEquals(2, ConsoleRun.count(out, "minecraft:stone"), out);
        assertTrue(out.contains("[to Alice] Teleporting to void world alpha."), out);
        // Olga is an op, so she may teleport into Alice's world, which Bob, no op, is refused in
        // the next test.
        assertTrue(out.contains("[to Olga] Teleporting to void world alpha."), out);
        assertTrue(out.contains("[to Alice] Void worlds: alpha\n"), out);
        // Olga's list also holds Alice's alpha, and the console lists both worlds.
        assertTrue(out.contains("[to Olga] Void worlds: alpha, home\n"), out);
        assertTrue(out.contains("\nVoid worlds: alpha, home\n"), out);
        assertTrue(out.contains("Mirroring: enabled | template: 0 blocks"), out);
    }

    @Test
    void refusals() throws Exception {
        // The console is refused create, a 33-character name is over the 32 limit, and Alice's
        // second create of alpha succeeds, so Bob, no op, is refused entry to another player's
        // world.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice",
                "join Bob",
                "voidworld create alpha",
                "as Alice voidworld create a23456789012345678901234567890123",
                "as Alice voidworld tp nowhere",
                "as Alice voidworld create alpha",
                "as Bob voidworld tp alpha",
                "as Bob voidworld list");
        assertTrue(out.contains("error: Only a player can use this command."), out);
        assertTrue(out.contains("[to Alice] error: The name is too long (32 characters at most)."), out);
        assertTrue(out.contains("[to Alice] error: There is no void world nowhere. Create it with /voidworld create nowhere"), out);
        assertTrue(out.contains("[to Bob] error: The void world alpha belongs to another player."), out);
        assertTrue(out.contains("[to Bob] You have no void worlds."), out);
    }
}
