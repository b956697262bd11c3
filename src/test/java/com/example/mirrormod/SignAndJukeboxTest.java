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
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 6 64 6 up oak_sign",
                "tick",
                "sign 6 64 6 Hello mirror",
                "tick",
                "block 22 64 6",
                "load 4 4",
                "tick",
                "block 70 64 70");
        assertTrue(out.contains("minecraft:oak_sign {Text:\"Hello mirror\"}\nchunk 4 4 loaded"), out);
        assertTrue(out.endsWith("minecraft:oak_sign {Text:\"Hello mirror\"}\nServer stopped; worlds saved\n"), out);
    }

    @Test
    void discInsertedAndEjectedInCopies() throws Exception {
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Alice op",
                "use Alice 2 64 2 up jukebox",
                "tick",
                "use Alice 2 64 2 up music_disc_cat",
                "tick",
                "block -14 64 -14",
                "use Alice 2 64 2 up air",
                "tick",
                "block -14 64 -14");
        assertTrue(out.contains("minecraft:jukebox[has_record=true] {RecordItem:{id:\"minecraft:music_disc_cat\",Count:1},IsPlaying:1b}"), out);
        assertTrue(out.contains("minecraft:jukebox[has_record=false] {IsPlaying:0b}"), out);
    }
}
