package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RedstoneAndFluidTest {
    @TempDir
    Path dir;

    @Test
    void clickedRepeaterDelayReachesCopies() throws Exception {
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 4 64 4 up repeater",
                "tick",
                "use Alice 4 64 4 up air",
                "tick 2",
                "block 20 64 -12");
        assertTrue(out.contains("ticked 2, now at tick 3\nminecraft:repeater[delay=2]"), out);
    }

    @Test
    void pouredWaterAndItsSpreadReachCopies() throws Exception {
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 8 64 8 up water_bucket",
                "tick",
                "setblock 9 64 8 water",
                "tick 3",
                "block -8 64 24",
                "block -7 64 24");
        assertTrue(out.contains("ticked 3, now at tick 4\nminecraft:water\nminecraft:water\n"), out);
    }
}
