/*
 * Checks that block entity data changed after placing, sign text and a jukebox disc, reaches the
 * copies and chunks loaded later.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SignAndJukeboxTest {
    @TempDir
    Path dir;

    @Test
    void signTextWrittenAfterPlacingReachesCopiesAndLaterChunks() throws Exception {
        // The sign at 6 64 6 is copied to 22 64 6 and, once chunk 4 4 (starting at x and z 64)
        // loads, to 70 64 70.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 6 64 6 up oak_sign",
                "tick 5",
                "sign 6 64 6 Hello mirror",
                "tick 5",
                "block 22 64 6",
                "load 4 4",
                "tick 5",
                "block 70 64 70");
        assertTrue(out.contains("minecraft:oak_sign {Text:\"Hello mirror\"}\nchunk 4 4 loaded"), out);
        assertTrue(out.endsWith("minecraft:oak_sign {Text:\"Hello mirror\"}\nServer stopped; worlds saved\n"), out);
    }

    @Test
    void discInsertedAndEjectedInCopies() throws Exception {
        // The jukebox copy sits at -14 64 -14; a disc put in, and then taken out with an empty
        // hand, shows in the copy's state and data each time.
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 2 64 2 up jukebox",
                "tick 5",
                "use Alice 2 64 2 up music_disc_cat",
                "tick 5",
                "block -14 64 -14",
                "use Alice 2 64 2 up air",
                "tick 5",
                "block -14 64 -14");
        assertTrue(out.contains("minecraft:jukebox[has_record=true] {RecordItem:{id:\"minecraft:music_disc_cat\",Count:1},IsPlaying:1b}"), out);
        assertTrue(out.contains("minecraft:jukebox[has_record=false] {IsPlaying:0b}"), out);
    }
}
