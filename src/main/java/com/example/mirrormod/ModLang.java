/*
 * Looks up mod message strings in English or Russian for each player. Both JSON bundles are read
 * from the classpath once, in the static initializer. The mixin passes each player's reported
 * language to rememberPlayerLanguage, keyed by UUID. textFor and text look that language up again
 * and pass the key, the resolved string and the arguments to class_2561.method_48322. A missing
 * string falls back to the English bundle, then to the key itself. Player entries stay until
 * forgetPlayer or forgetAllPlayers removes them.
 */
package com.example.mirrormod;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3222;
import net.minecraft.class_5250;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLang {
    public static final String DEFAULT_LANGUAGE = "en_us";
    public static final String RUSSIAN_LANGUAGE = "ru_ru";

    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");
    /**
     * Written only in the static initializer and only read afterwards. Each stored bundle is
     * unmodifiable.
     */
    private static final Map<String, Map<String, String>> BUNDLES = new HashMap<>();
    /**
     * Values come only from normalize, so each one is one of the two language constants.
     */
    private static final Map<UUID, String> PLAYER_LANGUAGES = new ConcurrentHashMap<>();

    static {
        BUNDLES.put(DEFAULT_LANGUAGE, load(DEFAULT_LANGUAGE));
        BUNDLES.put(RUSSIAN_LANGUAGE, load(RUSSIAN_LANGUAGE));
    }

    private ModLang() {
    }

    /**
     * A missing resource, a root that is not an object, or a read or parse failure is logged, not
     * thrown, and yields an empty map. Only primitive values are kept, so nested objects and
     * arrays are skipped, and numbers or booleans are stored as strings.
     */
    private static Map<String, String> load(String language) {
        String path = "/assets/mirrormod/lang/" + language + ".json";
        Map<String, String> values = new HashMap<>();
        try (InputStream stream = ModLang.class.getResourceAsStream(path)) {
            if (stream == null) {
                LOGGER.warn("[MirrorMod] Файл перевода не найден: {}", path);
                return Collections.unmodifiableMap(values);
            }

            JsonElement root = JsonParser.parseReader(new InputStreamReader(stream, StandardCharsets.UTF_8));
            if (root.isJsonObject()) {
                JsonObject json = root.getAsJsonObject();
                for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
                    if (entry.getValue().isJsonPrimitive()) {
                        values.put(entry.getKey(), entry.getValue().getAsString());
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Не удалось прочитать перевод " + path, e);
        }

        return Collections.unmodifiableMap(values);
    }

    public static void rememberPlayerLanguage(UUID uuid, String rawLanguage) {
        if (uuid == null) {
            return;
        }

        PLAYER_LANGUAGES.put(uuid, normalize(rawLanguage));
    }

    public static void forgetPlayer(UUID uuid) {
        if (uuid == null) {
            return;
        }

        PLAYER_LANGUAGES.remove(uuid);
    }

    public static void forgetAllPlayers() {
        PLAYER_LANGUAGES.clear();
    }

    private static String normalize(String rawLanguage) {
        if (rawLanguage == null) {
            return DEFAULT_LANGUAGE;
        }

        // Any code starting with "ru" maps to Russian: " RU_ru " trims and lowercases to "ru_ru",
        // so it becomes Russian. Every other code, such as "uk_ua", becomes English.
        String code = rawLanguage.trim().toLowerCase(Locale.ROOT);
        return code.startsWith("ru") ? RUSSIAN_LANGUAGE : DEFAULT_LANGUAGE;
    }

    public static String languageOf(class_3222 player) {
        if (player == null) {
            return DEFAULT_LANGUAGE;
        }

        // A player whose language was never recorded gets English.
        return PLAYER_LANGUAGES.getOrDefault(player.method_5667(), DEFAULT_LANGUAGE);
    }

    public static String languageOf(class_2168 source) {
        // Delegates through method_44023 to the overload above, which also treats a null result as
        // English.
        return source == null ? DEFAULT_LANGUAGE : languageOf(source.method_44023());
    }

    /**
     * Example: raw("ru_ru", "k") returns the Russian value if present, otherwise the English one,
     * otherwise "k" itself. A language with no bundle goes straight to the English lookup.
     */
    public static String raw(String language, String key) {
        Map<String, String> bundle = BUNDLES.get(language);
        String value = bundle == null ? null : bundle.get(key);
        if (value != null) {
            return value;
        }

        Map<String, String> fallback = BUNDLES.get(DEFAULT_LANGUAGE);
        String defaultValue = fallback == null ? null : fallback.get(key);
        return defaultValue != null ? defaultValue : key;
    }

    public static class_5250 textFor(class_3222 player, String key, Object... args) {
        return class_2561.method_48322(key, raw(languageOf(player), key), args);
    }

    public static class_5250 text(class_2168 source, String key, Object... args) {
        return class_2561.method_48322(key, raw(languageOf(source), key), args);
    }

}
