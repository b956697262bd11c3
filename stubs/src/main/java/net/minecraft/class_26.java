// Stand-in for Minecraft's PersistentStateManager: one state per id, written to <world>/data/<id>.dat
// (the NBT's plain binary form) on save and read back on the first getOrCreate.
package net.minecraft;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

public class class_26 {
    private final Path folder;
    private final Map<String, class_18> states = new HashMap<>();

    class_26(Path folder) {
        this.folder = folder;
    }

    @SuppressWarnings("unchecked")
    public <T extends class_18> T method_17924(Function<class_2487, T> readFunction, Supplier<T> supplier, String id) {
        class_18 known = states.get(id);
        if (known != null) return (T) known;
        Path file = folder.resolve(id + ".dat");
        T state;
        if (Files.exists(file)) {
            // Read as plain uncompressed NBT, while Minecraft's .dat files are gzip-compressed, so
            // files the game wrote will not load here.
            try (DataInputStream in = new DataInputStream(Files.newInputStream(file))) {
                state = readFunction.apply(((class_2487) class_2520.read(in.readByte(), in)).method_10562("data"));
            } catch (IOException e) {
                // A read failure throws here, while Minecraft logs it and falls back to a new
                // state.
                throw new UncheckedIOException(e);
            }
        } else {
            state = supplier.get();
        }
        states.put(id, state);
        return state;
    }

    /** Writes every dirty state. */
    public void method_125() {
        for (Map.Entry<String, class_18> entry : states.entrySet()) {
            if (!entry.getValue().isDirty()) continue;
            class_2487 root = new class_2487();
            root.method_10566("data", entry.getValue().method_75(new class_2487()));
            try {
                Files.createDirectories(folder);
                try (DataOutputStream out = new DataOutputStream(Files.newOutputStream(folder.resolve(entry.getKey() + ".dat")))) {
                    out.writeByte(root.getType());
                    root.write(out);
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            entry.getValue().clearDirty();
        }
    }
}
