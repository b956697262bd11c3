// Stand-in for Minecraft's Text: a server renders a translatable text from its fallback.
package net.minecraft;

import java.util.IllegalFormatException;

public interface class_2561 {
    String getString();

    static class_5250 method_43470(String string) {
        return new class_5250(string);
    }

    /** Fills %s and %1$s in the fallback from the args; texts among them are rendered first. */
    static class_5250 method_48322(String key, String fallback, Object... args) {
        String pattern = fallback != null ? fallback : key;
        Object[] rendered = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            rendered[i] = args[i] instanceof class_2561 text ? text.getString() : String.valueOf(args[i]);
        }
        try {
            return new class_5250(String.format(pattern, rendered));
        } catch (IllegalFormatException e) {
            return new class_5250(pattern);
        }
    }
}
