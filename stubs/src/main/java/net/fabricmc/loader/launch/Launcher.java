// Stand-in for Fabric Loader's launcher: reads fabric.mod.json, boots the served Mixin runtime with
// the mod's mixin configs, loads game and mod classes through a transforming class loader, creates
// each "main" entrypoint, calls onInitialize(), then starts the stand-in dedicated server.
package net.fabricmc.loader.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.fabricmc.api.ModInitializer;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;

public final class Launcher {
    private Launcher() {
    }

    /** args[0]: the server's run folder (default "run"). */
    public static void main(String[] args) throws Exception {
        URL modJson = Launcher.class.getClassLoader().getResource("fabric.mod.json");
        if (modJson == null) throw new IllegalStateException("fabric.mod.json is not on the class path");
        JsonObject mod;
        try (InputStreamReader reader = new InputStreamReader(modJson.openStream(), StandardCharsets.UTF_8)) {
            mod = JsonParser.parseReader(reader).getAsJsonObject();
        }

        MixinBootstrap.init();
        for (JsonElement config : mod.getAsJsonArray("mixins")) Mixins.addConfiguration(config.getAsString());
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);

        TransformingClassLoader loader = new TransformingClassLoader(Launcher.class.getClassLoader());
        Thread.currentThread().setContextClassLoader(loader);
        JsonObject entrypoints = mod.getAsJsonObject("entrypoints");
        if (entrypoints != null && entrypoints.has("main")) {
            for (JsonElement entry : entrypoints.getAsJsonArray("main")) {
                Class<?> type = loader.loadClass(entry.getAsString());
                ((ModInitializer) type.getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        loader.loadClass("net.minecraft.ServerConsole").getMethod("main", String[].class).invoke(null, (Object) args);
    }
}
