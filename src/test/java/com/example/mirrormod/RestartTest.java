/*
 * Runs the server three times on one run folder and checks that the template, the disabled flag
 * and the void worlds are read back after each restart.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RestartTest {
    @TempDir
    Path dir;

    @Test
    void templateEnabledFlagAndVoidWorldsSurviveRestarts() throws Exception {
        Path run = dir.resolve("run");
        // First run: stone at 3 64 4, a sign at 6 64 6 whose text is set after placing, and stone
        // at 8 64 8 that is broken again, so its spot is kept as air.
        ConsoleRun.run(run,
                "join Alice op",
                "use Alice 3 64 4 up stone",
                "use Alice 6 64 6 up oak_sign",
                "use Alice 8 64 8 up stone",
                "tick 5",
                "break Alice 8 64 8",
                "sign 6 64 6 Hello mirror",
                "tick 5",
                "as Alice voidworld create base");
        String second = ConsoleRun.run(run,
                "tick 5",
                "block 19 64 4",
                "block -10 64 -10",
                "mirrormod off");
        assertTrue(second.contains("minecraft:stone"), second);
        assertTrue(second.contains("minecraft:oak_sign {Text:\"Hello mirror\"}"), second);
        // Mirroring is still off from the second run, so the stone set at 88 64 88 enters no
        // template; when chunk 5 5 loads, 88 64 88 (80 + 8) gets the broken block's air.
        String third = ConsoleRun.run(run,
                "tick 5",
                "block 19 64 4",
                "mirrormod status",
                "voidworld list",
                "setblock 88 64 88 stone",
                "mirrormod on",
                "load 5 5",
                "tick 5",
                "block 88 64 88");
        assertTrue(third.contains("minecraft:air"), third);
        assertTrue(third.contains("Mirroring: disabled | template: 3 blocks"), third);
        // The broken block's saved air reaches the chunk loading later.
        assertTrue(third.strip().endsWith("minecraft:air\nServer stopped; worlds saved"), third);
        assertTrue(third.contains("Void worlds: base"), third);
    }
}
