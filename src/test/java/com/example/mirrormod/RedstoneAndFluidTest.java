/*
 * Checks that changes made after placing, a repeater's delay and poured water, reach the copies in
 * the neighbouring chunks.
 */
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
        // The copy of 4 64 4 sits at 20 64 -12; clicking the repeater with an empty hand raises
        // its delay to 2 there too.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 4 64 4 up repeater",
                "tick 5",
                "use Alice 4 64 4 up air",
                "tick 5",
                "block 20 64 -12");
        assertTrue(out.contains("ticked 5, now at tick 10\nminecraft:repeater[delay=2]"), out);
    }

    @Test
    void pouredWaterAndItsSpreadReachCopies() throws Exception {
        // The copies of 8 64 8 and 9 64 8 sit at -8 64 24 and -7 64 24, which is x minus 16 and z
        // plus 16.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 8 64 8 up water_bucket",
                "tick 5",
                "setblock 9 64 8 water",
                "tick 5",
                "block -8 64 24",
                "block -7 64 24");
        assertTrue(out.contains("ticked 5, now at tick 10\nminecraft:water\nminecraft:water\n"), out);
    }
}
