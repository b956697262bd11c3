/*
 * Checks that replies follow the language a player joins with: Ivan with ru_RU gets Russian, Hans
 * with de_de gets English, and Ivan gets English again after leaving and rejoining without a
 * language.
 */
package com.example.mirrormod;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LanguageTest {
    @TempDir
    Path dir;

    @Test
    void repliesFollowTheClientLanguageWhichIsForgottenOnLeave() throws Exception {
        String out = ConsoleRun.run(dir.resolve("run"),
                "join Ivan ru_RU op",
                "join Hans de_de op",
                "as Ivan voidworld list",
                "as Ivan mirrormod status",
                "as Hans voidworld list",
                "leave Ivan",
                "join Ivan op",
                "as Ivan voidworld list");
        assertTrue(out.contains("[to Ivan] У вас нет пустых миров."), out);
        assertTrue(out.contains("[to Ivan] Зеркалирование: включено | шаблон: 0 блоков"), out);
        assertTrue(out.contains("[to Hans] You have no void worlds."), out);
        // The English reply must come straight after the rejoin line.
        assertTrue(out.contains("Ivan joined as op\n[to Ivan] You have no void worlds."), out);
    }
}
