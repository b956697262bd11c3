/*
 * Checks the console's mirrormod status, off and clear replies, and that a player without op
 * cannot see the command at all.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MirrorCommandTest {
    @TempDir
    Path dir;

    @Test
    void statusOffClearAndPermission() throws Exception {
        String out = ConsoleRun.run(dir.resolve("run"),
                "setblock 1 64 1 stone",
                "mirrormod status",
                "mirrormod off",
                "/mirrormod status",
                "mirrormod clear",
                "join Bob",
                "as Bob mirrormod status");
        // No tick has run yet, so the console-set stone still waits as 8 block tasks, one for each
        // neighbouring chunk of the 9 loaded.
        assertTrue(out.contains("Mirroring: enabled | template: 1 blocks | pending block tasks: 8 in 8 chunks | loaded chunks: 9"
                + " | pending explosions: 0, chunks covered: 0"), out);
        assertTrue(out.contains("Mirroring disabled."), out);
        assertTrue(out.contains("Mirroring: disabled | template: 1 blocks"), out);
        assertTrue(out.contains("Template cleared: 1 blocks removed."), out);
        // Bob gets an unknown-command error, not a refusal.
        assertTrue(out.contains("[to Bob] error: Unknown or incomplete command: mirrormod status"), out);
    }
}
