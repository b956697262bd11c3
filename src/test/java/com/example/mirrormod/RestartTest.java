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
        ConsoleRun.run(run,
                "join Alice op",
                "use Alice 3 64 4 up stone",
                "use Alice 6 64 6 up oak_sign",
                "tick 5",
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
        String third = ConsoleRun.run(run,
                "tick 5",
                "block 19 64 4",
                "mirrormod status",
                "voidworld list");
        assertTrue(third.contains("minecraft:air"), third);
        assertTrue(third.contains("Mirroring: disabled | template: 2 blocks"), third);
        assertTrue(third.contains("Void worlds: base"), third);
    }
}
