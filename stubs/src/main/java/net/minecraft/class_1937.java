// Stand-in for Minecraft's World: blocks by chunk (unset cells are air, y from -64 to 319) and
// entities.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;

public class class_1937 {
    public static final class_5321<class_1937> field_25179 = class_5321.method_29179(class_7924.field_41223, new class_2960("overworld"));

    private final MinecraftServer server;
    private final class_5321<class_1937> key;
    private final Map<Long, class_2818> chunks = new HashMap<>();
    private final List<class_1297> entities = new ArrayList<>();

    public enum class_7867 {
        field_40891 // TNT
    }

    protected class_1937(MinecraftServer server, class_5321<class_1937> key) {
        this.server = server;
        this.key = key;
    }

    class_2818 chunk(int cx, int cz) {
        return chunks.computeIfAbsent(class_1923.toLong(cx, cz), ignored -> new class_2818(new class_1923(cx, cz)));
    }

    /** Reads leave untouched chunks unmade: they hold air and no block entities. */
    public class_2680 method_8320(class_2338 pos) {
        class_2818 chunk = chunks.get(class_1923.toLong(pos.method_10263() >> 4, pos.method_10260() >> 4));
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.getState(pos);
    }

    public class_2586 method_8321(class_2338 pos) {
        class_2818 chunk = chunks.get(class_1923.toLong(pos.method_10263() >> 4, pos.method_10260() >> 4));
        return chunk == null ? null : chunk.method_12214().get(pos);
    }

    public boolean method_8652(class_2338 pos, class_2680 state, int flags) {
        return method_30092(pos, state, flags, 512);
    }

    /** false when y is out of range or nothing changed. */
    public boolean method_30092(class_2338 pos, class_2680 state, int flags, int maxUpdateDepth) {
        // flags and maxUpdateDepth are ignored here, so no neighbour or shape updates run, unlike
        // the game's setBlockState.
        if (method_31601(pos.method_10264())) return false;
        return chunk(pos.method_10263() >> 4, pos.method_10260() >> 4).setState(pos, state);
    }

    public boolean method_8650(class_2338 pos, boolean move) {
        // This always leaves air and ignores move, where the game puts back the old block's fluid
        // state.
        return method_8652(pos, class_2246.field_10124.method_9564(), 3);
    }

    /** Every non-air block whose centre lies within power blocks of the point becomes air. */
    public void method_8437(class_1297 entity, double x, double y, double z, float power, class_7867 sourceType) {
        // Unlike the game's ray-cast explosion, blast resistance, drops and entity damage play no
        // part; only the sphere test below decides.
        int radius = (int) Math.ceil(power);
        for (int bx = (int) Math.floor(x) - radius; bx <= (int) Math.floor(x) + radius; bx++) {
            for (int by = (int) Math.floor(y) - radius; by <= (int) Math.floor(y) + radius; by++) {
                for (int bz = (int) Math.floor(z) - radius; bz <= (int) Math.floor(z) + radius; bz++) {
                    double dx = bx + 0.5 - x;
                    double dy = by + 0.5 - y;
                    double dz = bz + 0.5 - z;
                    class_2338 pos = new class_2338(bx, by, bz);
                    if (dx * dx + dy * dy + dz * dz <= power * power && !method_8320(pos).method_26215()) method_8650(pos, false);
                }
            }
        }
    }

    public <T extends class_1297> List<T> method_18023(class_5575<class_1297, T> filter, class_238 box, Predicate<? super T> predicate) {
        List<T> found = new ArrayList<>();
        for (class_1297 entity : entities) {
            T typed = filter.downcast(entity);
            // An entity matches when its position lies in the box, where the game tests its
            // bounding box against the box.
            if (typed != null && box.contains(entity.method_23317(), entity.method_23318(), entity.method_23321()) && predicate.test(typed)) {
                found.add(typed);
            }
        }
        return found;
    }

    public boolean method_8649(class_1297 entity) {
        if (entities.contains(entity)) return false;
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, (class_3218) this);
        return true;
    }

    void removeEntity(class_1297 entity) {
        if (entities.remove(entity)) ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(entity, (class_3218) this);
    }

    public List<class_1297> getEntities() {
        return List.copyOf(entities);
    }

    public boolean method_31601(int y) {
        // These are fixed limits here; the game takes bottom and height from the world's dimension
        // type.
        return y < -64 || y >= 320;
    }

    public class_5321<class_1937> method_27983() {
        return key;
    }

    public boolean method_8608() {
        return false;
    }

    public MinecraftServer method_8503() {
        return server;
    }
}
