package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

/**
 * Runs the real start (the stand-in loader's main) as a child java process on a run folder, feeds
 * it console lines and returns what it printed. The server saves and stops after the last line.
 */
final class ConsoleRun {
    private ConsoleRun() {
    }

    static String run(Path runFolder, String... lines) throws IOException, InterruptedException {
        Path java = Path.of(System.getProperty("java.home"), "bin", "java");
        Process process = new ProcessBuilder(java.toString(), "-cp", System.getProperty("java.class.path"),
                "net.fabricmc.loader.launch.Launcher", runFolder.toString())
                .redirectError(runFolder.resolveSibling(runFolder.getFileName() + "-stderr.log").toFile())
                .start();
        try (Writer input = new OutputStreamWriter(process.getOutputStream(), StandardCharsets.UTF_8)) {
            for (String line : lines) input.write(line + "\n");
        }
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
        assertTrue(output.contains("Server stopped"), output);
        return output;
    }

    /** How often the text stands in the output. */
    static int count(String output, String text) {
        return output.split(Pattern.quote(text), -1).length - 1;
    }
}
