/*
 * Copies block changes made in one loaded chunk to the same chunk-local position (x and z modulo
 * 16, same y, same dimension) in every other loaded chunk, and keeps those positions as a
 * persistent template that is replayed onto chunks as they load. Event hooks for block breaking,
 * block use, entity and chunk load/unload, plus a public hook for outside block changes, write
 * into the template maps and enqueue per-chunk work. One end-of-tick handler drains that work in
 * phases under nanosecond budgets: delayed explosions, blocks, entity copies, jukebox records,
 * sign text, redstone polling and fluid spreading. The IS_MIRRORING thread-local marks the mod's
 * own world edits so the hooks ignore them and nothing is mirrored twice. The template, the on/off
 * switch and the /voidworld slot table are saved through a saved-data object on overworld storage,
 * loaded on server start and snapshotted on server stop.
 */
package com.example.mirrormod;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_124;
import net.minecraft.class_1263;
import net.minecraft.class_1269;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1531;
import net.minecraft.class_1541;
import net.minecraft.class_1743;
import net.minecraft.class_1747;
import net.minecraft.class_1752;
import net.minecraft.class_1755;
import net.minecraft.class_1786;
import net.minecraft.class_1792;
import net.minecraft.class_1794;
import net.minecraft.class_1799;
import net.minecraft.class_18;
import net.minecraft.class_1820;
import net.minecraft.class_1821;
import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2269;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_2387;
import net.minecraft.class_2401;
import net.minecraft.class_2478;
import net.minecraft.class_2487;
import net.minecraft.class_2489;
import net.minecraft.class_2494;
import net.minecraft.class_2499;
import net.minecraft.class_2512;
import net.minecraft.class_2533;
import net.minecraft.class_2561;
import net.minecraft.class_2586;
import net.minecraft.class_2619;
import net.minecraft.class_2625;
import net.minecraft.class_2636;
import net.minecraft.class_2680;
import net.minecraft.class_2818;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fabric entry point; every field below is static, so one server's worth of state lives here and
 * is reset by clearData on start and stop.
 */
public class MirrorMod implements ModInitializer {

    /**
     * Also serves as the namespace of the void dimension key, the saved-data id and the root
     * command name.
     */
    public static final String MOD_ID = "mirrormod";

    /** Номер формата сохранения; шаблоны более старого формата при загрузке пропускаются. */
    private static final int TEMPLATE_SCHEMA_VERSION = 3;

    private static final Logger LOGGER = LoggerFactory.getLogger("MirrorMod");

    private static final boolean MIRROR_IN_VOID_DIMENSION = true;

    // =====================================================================
    // Лимиты, чтобы мод не жрал TPS и RAM на больших взрывах/возгораниях
    // =====================================================================

    /** Жёсткий лимит на количество сохранённых зеркальных блоков (шаблон). */
    private static final int MAX_TEMPLATE_ENTRIES = 200_000;

    /** Жёсткий лимит на количество ожидающих блочных задач. */
    private static final int MAX_PENDING_BLOCK_TASKS = 400_000;

    /** Жёсткий лимит на количество ожидающих задач создания сущностей. */
    private static final int MAX_ENTITY_TASKS = 20_000;

    /** Сколько чанков за одно событие получают копию сущности. */
    private static final int MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT = 4096;

    /** Через сколько тиков ожидающая копия сущности считается устаревшей и отбрасывается. */
    private static final int MAX_ENTITY_TASK_AGE_TICKS = 1_200;

    /** Лимит реестра ключей уже созданных копий сущностей. */
    private static final int MAX_SPAWNED_MIRROR_KEYS = 200_000;

    /** Сколько тиков следить за табличкой после взаимодействия с ней. */
    private static final int SIGN_WATCH_TICKS = 200;
    /** Сколько тиков следить за растеканием жидкости. */
    private static final int FLUID_WATCH_TICKS = 100;
    /** Максимальное расстояние отслеживаемой жидкости от точки, где её вылили. */
    private static final int FLUID_WATCH_MAX_RADIUS = 32;
    /** Сколько клеток одного наблюдения можно проверить за тик. */
    private static final int FLUID_WATCH_BUDGET_PER_TICK = 24;
    /** Верхний предел клеток одного потока. */
    private static final int FLUID_WATCH_MAX_CONFIRMED = 2_048;

    /** Сколько наносекунд в тике можно потратить на наложение блоков. */
    private static final long MAX_NANO_TIME_BLOCKS = 10_000_000L;        // 10 мс

    /** Сколько наносекунд в тике можно потратить на создание копий сущностей. */
    private static final long MAX_NANO_TIME_ENTITIES = 4_000_000L;        // 4 мс
    /** Сколько наносекунд в тике можно потратить на зеркальные взрывы. */
    private static final long MAX_NANO_TIME_TNT = 10_000_000L;            // 10 мс

    /** Запасной запал, если у источника запал не положителен. */
    private static final int DEFAULT_TNT_FUSE = 80;

    /** Сколько зеркальных взрывов разрешено за один серверный тик. */
    private static final int MAX_TNT_EXPLOSIONS_PER_TICK = 32;

    /** Сколько тиков после срока взрыва ещё накрываются поздно загрузившиеся чанки. */
    private static final int TNT_LATE_CHUNK_WINDOW_TICKS = 200;

    /** Сколько тиков чанк после зеркального взрыва не считается источником TNT. */
    private static final int MIRROR_EXPLOSION_GUARD_TICKS = 200;

    /** Сколько тиков позиция подожжённого TNT не перезаписывается из шаблона. */
    private static final int IGNITED_TNT_MARK_TICKS = 100;

    /**
     * Template key shared by all chunks: x and z are 0–15 offsets inside a chunk, y is the
     * absolute height, and dimension is the registry id string, so one entry stands for the same
     * spot in every chunk of that dimension.
     */
    public record LocalPos(String dimension, int x, int y, int z) {}

    /**
     * One block write for one absolute position; blockEntityNbt is null when no block-entity data
     * is to be applied.
     */
    public record BlockTask(class_3218 world, class_2338 pos, class_2680 state, class_2487 blockEntityNbt) {}

    /**
     * Chunk identity across dimensions; cx and cz are block coordinates shifted right by 4, so
     * block x = -1 lies in cx = -1.
     */
    public record DimChunkPos(String dimension, int cx, int cz) {}

    /**
     * Everything needed to spawn one entity copy later: localX and localZ are the fractional
     * offset inside the chunk, nbt is shared by all tasks of one source event and copied before
     * use, and queuedTick drives the age limit.
     */
    public record EntityTask(class_3218 world, int cx, int cz, double localX, double y, double localZ, float yaw, float pitch, class_1299<?> type, class_2487 nbt, UUID sourceUuid, long queuedTick) {}

    /**
     * A record to place into the jukebox at the given chunk-local position of chunk (cx, cz) once
     * that chunk is ready.
     */
    public record JukeboxTask(class_3218 world, int cx, int cz, int localX, int y, int localZ, class_1799 record) {}

    /**
     * Pairs a template position with one concrete chunk, so the last seen redstone state is kept
     * per chunk and not per template entry.
     */
    private record RedstoneWatchKey(LocalPos local, int cx, int cz) {}

    /**
     * Counts explodeMirror calls in the current tick; reset at the start of every tick handler and
     * compared with MAX_TNT_EXPLOSIONS_PER_TICK.
     */
    private static int tntExplosionsThisTick = 0;
    /**
     * Per-phase limits for jukebox, redstone and fluid work; the redstone and fluid phases measure
     * from their own start, not from the tick start.
     */
    private static final long MAX_NANO_TIME_JUKEBOX = 1_000_000L;
    private static final long MAX_NANO_TIME_REDSTONE = 3_000_000L;
    private static final long MAX_NANO_TIME_FLUID = 750_000L;
    /**
     * Fluid cells that may be examined per tick summed over all fluid watches, on top of the
     * per-watch limit of 24.
     */
    private static final int FLUID_GLOBAL_BLOCK_BUDGET = 48;
    /**
     * Whole-tick limit checked between phases; the running phase is never interrupted by it, only
     * the following ones are skipped.
     */
    private static final long MAX_NANO_TIME_TOTAL = 15_000_000L;

    // Флаги установки блоков для копий: 19 = NOTIFY_NEIGHBORS | NOTIFY_LISTENERS | FORCE_STATE,
    // 18 — то же без оповещения соседей (для поршней).
    private static final int FAST_FLAG = 19;
    private static final int QUIET_FLAG = 18;

    // =====================================================================
    // ШАБЛОНЫ — локальные координаты в чанке (0–15,y,0–15)
    // =====================================================================

    // Шаблон, NBT табличек, пластинки и список наблюдаемых редстоун-блоков хранятся
    // в локальных координатах чанка и накладываются на каждый загруженный чанк.
    private static final Map<LocalPos, class_2680> CHUNK_TEMPLATE = new ConcurrentHashMap<>();
    /**
     * Block-entity data per template position, stored without x/y/z/id so it can be loaded into
     * any chunk's copy.
     */
    private static final Map<LocalPos, class_2487> CHUNK_TEMPLATE_NBT = new ConcurrentHashMap<>();
    /**
     * Jukebox record per template position; entries are removed when the position stops being a
     * class_2387 block or the record is empty.
     */
    private static final Map<LocalPos, class_1799> CHUNK_TEMPLATE_JUKEBOX = new ConcurrentHashMap<>();
    /**
     * Template positions holding one of the three polled redstone blocks; pollRedstoneComponents
     * walks only these.
     */
    private static final Set<LocalPos> REDSTONE_TEMPLATE = ConcurrentHashMap.newKeySet();

    // Очередь блоков по чанкам: на одну позицию хранится только последняя задача.
    private static final Map<DimChunkPos, Map<class_2338, BlockTask>> PENDING_BLOCKS_BY_CHUNK = new ConcurrentHashMap<>();
    /**
     * FIFO of positions per chunk in first-enqueued order; a position is appended only when it is
     * new in the task map, so overwriting a queued task keeps its place.
     */
    private static final Map<DimChunkPos, Queue<class_2338>> PENDING_BLOCK_ORDER = new ConcurrentHashMap<>();
    /**
     * Round-robin list of chunks with pending block work; runBlockPhase always works on the head
     * and moves unloaded chunks to the tail.
     */
    private static final Queue<DimChunkPos> CHUNK_ORDER = new ConcurrentLinkedQueue<>();
    /**
     * Keeps each chunk key at most once in CHUNK_ORDER, since the queue itself cannot be searched
     * cheaply.
     */
    private static final Set<DimChunkPos> QUEUED_CHUNK_KEYS = ConcurrentHashMap.newKeySet();
    /**
     * Number of entries across all maps in PENDING_BLOCKS_BY_CHUNK; every add and removal path
     * adjusts it so the 400,000 cap can be checked without summing map sizes.
     */
    private static final java.util.concurrent.atomic.AtomicInteger PENDING_BLOCK_TASKS = new java.util.concurrent.atomic.AtomicInteger();

    // Служебный тикет радиуса 0 держит чанк загруженным только пока он ждёт зеркалирование.
    private static final net.minecraft.class_3230<class_1923> MIRROR_TICKET =
            net.minecraft.class_3230.method_20628("mirrormod_apply",
                    Comparator.comparingLong(class_1923::method_8324), 200);
    /**
     * Radius 0 loads only the ticketed chunk itself, not a ring around it.
     */
    private static final int TICKET_RADIUS = 0;
    /**
     * Remembers which world each ticket was taken in, so releaseChunkTicket and clearData can
     * remove it later; a chunk has at most one entry here.
     */
    private static final Map<DimChunkPos, class_3218> TICKETED_CHUNKS = new ConcurrentHashMap<>();

    /** Отложенный зеркальный взрыв TNT. */
    private static final class PendingExplosion {
        /**
         * Dimension id of the source; only loaded chunks of this dimension get a copy of the
         * blast.
         */
        final String dimension;
        final int sourceCx;
        final int sourceCz;
        /**
         * Offset of the entity's exact position inside its chunk, so each copy explodes at the
         * same fractional spot relative to its own chunk origin.
         */
        final double localX;
        final double y;
        final double localZ;
        /** Локальные координаты блока самого TNT. */
        final int blockLocalX;
        final int blockY;
        final int blockLocalZ;
        /**
         * Server tick at which copies start exploding: scheduling tick plus fuse.
         */
        final long explodeTick;
        /**
         * After this tick the explosion is dropped; chunks loading between explodeTick and
         * expireTick still get their copy.
         */
        final long expireTick;
        /**
         * Chunks that already received this blast, so each chunk explodes at most once per pending
         * explosion even across several ticks.
         */
        final Set<DimChunkPos> done = ConcurrentHashMap.newKeySet();

        PendingExplosion(String dimension, int sourceCx, int sourceCz, double localX, double y, double localZ,
                         int blockLocalX, int blockY, int blockLocalZ, long explodeTick, long expireTick) {
            this.dimension = dimension;
            this.sourceCx = sourceCx;
            this.sourceCz = sourceCz;
            this.localX = localX;
            this.y = y;
            this.localZ = localZ;
            this.blockLocalX = blockLocalX;
            this.blockY = blockY;
            this.blockLocalZ = blockLocalZ;
            this.explodeTick = explodeTick;
            this.expireTick = expireTick;
        }
    }

    /**
     * Copy-on-write so runTntPhase can remove expired entries while iterating it with for-each;
     * the iterator works on a snapshot and never throws ConcurrentModificationException.
     */
    private static final List<PendingExplosion> PENDING_EXPLOSIONS = new java.util.concurrent.CopyOnWriteArrayList<>();
    /** Позиции подожжённого TNT: пока метка жива, воздух на этом месте не попадает в шаблон. */
    private static final Map<LocalPos, Long> IGNITED_TNT_LOCALS = new ConcurrentHashMap<>();
    /** Чанки, где недавно был зеркальный взрыв; TNT в них не считается источником. */
    private static final Map<DimChunkPos, Long> MIRROR_EXPLODED_CHUNKS = new ConcurrentHashMap<>();

    // Очередь создания копий сущностей; незагруженные чанки ждут своей очереди.
    private static final Queue<EntityTask> ENTITY_TASK_QUEUE = new ConcurrentLinkedQueue<>();
    // Ключи UUID + измерение + чанк защищают от повторной постановки и повторного спавна копии.
    private static final Set<String> QUEUED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    /**
     * Keys of copies actually spawned; checked before queueing so a source that loads again does
     * not produce a second copy in the same chunk.
     */
    private static final Set<String> SPAWNED_ENTITY_MIRRORS = ConcurrentHashMap.newKeySet();
    /**
     * Tracks ENTITY_TASK_QUEUE size so the 20,000 cap can be checked without calling size() on the
     * linked queue.
     */
    private static final java.util.concurrent.atomic.AtomicInteger ENTITY_TASK_COUNT = new java.util.concurrent.atomic.AtomicInteger();

    /**
     * Record placements waiting for their chunk; runJukeboxPhase drops tasks whose chunk is not
     * ready instead of requeueing them.
     */
    private static final Queue<JukeboxTask> JUKEBOX_TASK_QUEUE = new ConcurrentLinkedQueue<>();
    /** Загруженные чанки и их миры. */
    private static final Map<DimChunkPos, class_3218> LOADED_CHUNK_WORLDS = new ConcurrentHashMap<>();

    // Редстоун: последнее увиденное состояние, текущее читается прямо из мира.
    private static final Map<RedstoneWatchKey, class_2680> REDSTONE_LAST_STATE = new ConcurrentHashMap<>();
    // У каждого редстоун-блока шаблона есть чанк-источник, за которым следим.
    private static final Map<LocalPos, DimChunkPos> REDSTONE_SOURCES = new ConcurrentHashMap<>();
    /**
     * Position in the key × chunk walk of pollRedstoneComponents; kept across ticks so a walk cut
     * short by the time budget resumes where it stopped.
     */
    private static int redstoneKeyCursor = 0;
    private static int redstoneChunkCursor = 0;

    // Спавнеры, поставленные как копии: их мобов не зеркалируем.
    private static final Set<String> MIRRORED_SPAWNER_POSITIONS = ConcurrentHashMap.newKeySet();

    // =====================================================================
    // СОСТОЯНИЕ
    // =====================================================================

    // true, пока мод сам меняет мир: такие изменения повторно не зеркалируются.
    private static final ThreadLocal<Boolean> IS_MIRRORING = ThreadLocal.withInitial(() -> false);
    /**
     * Separate thread-local flag, initialised to false like IS_MIRRORING.
     */
    private static final ThreadLocal<Boolean> IS_MIRRORING_EXPLOSION = ThreadLocal.withInitial(() -> false);

    // Главный переключатель. Через /mirrormod off/on можно временно остановить мод.
    // Состояние сохраняется между рестартами через MirrorState.
    private static volatile boolean MIRRORING_ENABLED = true;

    /**
     * Персистентное состояние зеркала (хранилище Overworld).
     */
    private static final class MirrorState extends class_18 {
        /**
         * Save hook: while a stop snapshot exists it returns a copy of it and ignores the compound
         * it was given; otherwise it fills that compound from the live maps.
         */
        @Override
        public class_2487 method_75(class_2487 nbt) {
            class_2487 snapshot = MirrorMod.SHUTDOWN_SNAPSHOT;
            // A copy is returned each time so the stored snapshot stays unchanged if saving runs
            // more than once.
            if (snapshot != null) return snapshot.method_10553();
            return MirrorMod.writeStateNbt(nbt);
        }
    }

    /**
     * Null until the overworld state is loaded, and again after a failed load; in both cases the
     * tick and stop handlers skip saving.
     */
    private static volatile MirrorState MIRROR_STATE = null;
    // Сохранение может прийти уже после очистки на SERVER_STOPPING.
    // Поэтому снимок кодируется один раз при остановке, а method_75 затем только отдаёт копию.
    private static volatile class_2487 SHUTDOWN_SNAPSHOT = null;
    /**
     * Coalesces many changes in one tick into a single method_80 call at the next tick end.
     */
    private static volatile boolean STATE_DIRTY = false;

    /**
     * Called after every change to template, switch or void-world data; cheap, so it can run
     * inside tight loops.
     */
    private static void markStateDirty() {
        STATE_DIRTY = true;
    }

    // =====================================================================
    // ИНИЦИАЛИЗАЦИЯ
    // =====================================================================

    @Override
    public void onInitialize() {
        // Each register method only installs callbacks; no world is touched until the events fire.
        registerLifecycle();
        registerTick();
        registerCommands();
        registerChunkEvents();
        registerBlockEvents();
        registerEntityEvents();
    }

    // =====================================================================
    // ЖИЗНЕННЫЙ ЦИКЛ СЕРВЕРА (STARTED / STOPPING)
    // =====================================================================

    private void registerLifecycle() {
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            // A snapshot left over from an earlier stop would otherwise shadow the live data on
            // the next save.
            SHUTDOWN_SNAPSHOT = null;
            // Runs before loading because readStateNbt writes into the same static maps; false
            // keeps LOADED_CHUNK_WORLDS so chunks that loaded before this event still get the
            // template.
            clearData(false);
            loadPersistentState(server);
            // Enqueues the loaded template onto every chunk already known, the same work
            // CHUNK_LOAD does for chunks that load later.
            applyTemplateToLoadedChunks();
        });
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            try {
                MirrorState state = MIRROR_STATE;
                if (state != null) {
                    // Encoded before clearData below empties the maps, so a save arriving after
                    // this handler still writes the full template.
                    SHUTDOWN_SNAPSHOT = writeStateNbt(new class_2487());
                    state.method_80();
                    class_3218 overworld = server.method_30002();
                    // Calls method_125 on the overworld saved-data storage while the snapshot is
                    // set; a failure is logged and cleanup still runs.
                    if (overworld != null) overworld.method_17983().method_125();
                }
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Не удалось сохранить состояние", e);
            }
            // true also drops the loaded-chunk references, since the worlds they point to are
            // going away.
            clearData(true);
            ModLang.forgetAllPlayers();
        });
        // Drops the per-player language entry kept by ModLang when a player leaves, keyed by the
        // player's UUID.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> ModLang.forgetPlayer(handler.field_14140.method_5667()));
    }

    // =====================================================================
    // ТИК — фазы по очереди, пока не исчерпан общий бюджет
    // =====================================================================

    private void registerTick() {
        // Runs once per server tick after the world tick, so every queue below is drained on the
        // server thread.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The flag is cleared before method_80 so a change made during this tick marks the
            // state again for the next one.
            if (STATE_DIRTY) {
                STATE_DIRTY = false;
                MirrorState state = MIRROR_STATE;
                if (state != null) state.method_80();
            }
            long serverTick = server.method_3780();
            // Guard expiry runs before the idle check so marks still expire on ticks with no
            // queued work.
            expireTntGuards(serverTick);
            tntExplosionsThisTick = 0;
            // Redstone polling has no queue of its own, so a non-empty redstone template alone
            // keeps the handler busy every tick.
            boolean redstoneIdle = REDSTONE_TEMPLATE.isEmpty();
            if (CHUNK_ORDER.isEmpty() && ENTITY_TASK_QUEUE.isEmpty() && PENDING_EXPLOSIONS.isEmpty()
                    && JUKEBOX_TASK_QUEUE.isEmpty() && SIGN_WATCH_LIST.isEmpty() && FLUID_WATCH_LIST.isEmpty()
                    && FLUID_PLACEMENT_QUEUE.isEmpty() && redstoneIdle) {
                return;
            }
            // Every world edit made by the phases fires the mod's own hooks; with the flag set
            // they return at once, so copies are not mirrored again.
            boolean previousGuard = beginMirroring();
            try {
                long tickStart = System.nanoTime();
                // Explosions run first so they are never starved by a large block backlog; the
                // block phase shares the same tickStart, so its 10 ms includes the time spent
                // here.
                runTntPhase(serverTick);
                if (overBudget(tickStart)) return;
                runBlockPhase(tickStart);
                if (overBudget(tickStart)) return;
                runEntityPhase();
                if (overBudget(tickStart)) return;
                runJukeboxPhase();
                if (overBudget(tickStart)) return;
                runSignPhase();
                if (overBudget(tickStart)) return;
                pollRedstoneComponents();
                if (overBudget(tickStart)) return;
                // The two fluid steps run back to back with no budget check between them; both
                // have small caps of their own.
                runFluidPlacementPhase();
                pollFluidWatches();
            } catch (Exception e) {
                LOGGER.error("[MirrorMod] Ошибка в тике зеркалирования", e);
            } finally {
                endMirroring(previousGuard);
            }
        });
    }

    /**
     * Returns the previous flag so nested sections, such as explodeMirror inside the tick handler,
     * restore true rather than false when they end.
     */
    private static boolean beginMirroring() {
        boolean previous = IS_MIRRORING.get();
        IS_MIRRORING.set(true);
        return previous;
    }

    private static void endMirroring(boolean previous) {
        IS_MIRRORING.set(previous);
    }

    /**
     * Example: a tick that started 15,000,000 ns ago is over budget; one at 14,999,999 ns is not.
     */
    private static boolean overBudget(long tickStart) {
        return System.nanoTime() - tickStart >= MAX_NANO_TIME_TOTAL;
    }

    // =====================================================================
    // Фаза блоков: применяем отложенные блок-задачи по чанкам
    // =====================================================================

    private static void runBlockPhase(long blocksStart) {
        // Each move of an unloaded chunk to the tail counts as a rotation; stopping after size + 1
        // of them keeps a queue of only unloaded chunks from spinning until the time limit.
        int rotationBudget = CHUNK_ORDER.size() + 1;
        int rotations = 0;
        while (!CHUNK_ORDER.isEmpty() && System.nanoTime() - blocksStart < MAX_NANO_TIME_BLOCKS) {
            if (rotations >= rotationBudget) return;
            // The head stays in place while it is worked on; finishChunk later removes it with
            // poll.
            DimChunkPos key = CHUNK_ORDER.peek();
            if (key == null) return;
            Map<class_2338, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.get(key);
            // A chunk can remain in CHUNK_ORDER after its tasks were dropped by chunk unload or by
            // purging, and is retired here.
            if (chunkTasks == null || chunkTasks.isEmpty()) {
                finishChunk(key);
                continue;
            }
            // Every task in one chunk map shares the world, because the map key already includes
            // the dimension.
            BlockTask firstTask = chunkTasks.values().iterator().next();
            class_3218 world = firstTask.world();
            class_2818 chunk = world.method_14178().method_21730(key.cx(), key.cz());
            if (chunk == null) {
                // Чанк ещё не загружен: ставим тикет и переносим его в конец очереди.
                acquireChunkTicket(key, world);
                CHUNK_ORDER.poll();
                CHUNK_ORDER.add(key);
                rotations++;
                continue;
            }
            // Drains this chunk's positions in their enqueue order until the chunk is empty or the
            // block budget runs out; a partly done chunk keeps the head for the next iteration or
            // tick.
            while (!chunkTasks.isEmpty() && System.nanoTime() - blocksStart < MAX_NANO_TIME_BLOCKS) {
                Queue<class_2338> positionOrder = PENDING_BLOCK_ORDER.get(key);
                class_2338 nextPos = positionOrder == null ? null : positionOrder.poll();
                // The order queue can be missing or empty while tasks remain, for example after
                // unload removed it; it is rebuilt from the task keys and the outer loop comes
                // back to the same head.
                if (nextPos == null) {
                    PENDING_BLOCK_ORDER.put(key, new ConcurrentLinkedQueue<>(chunkTasks.keySet()));
                    break;
                }
                // A position may already have been removed by purgePendingBlockTasks; a null here
                // means nothing to apply and no counter change.
                BlockTask task = chunkTasks.remove(nextPos);
                if (task == null) continue;
                PENDING_BLOCK_TASKS.decrementAndGet();
                applyBlockTask(task);
            }
            if (chunkTasks.isEmpty()) finishChunk(key);
        }
    }

    private static void applyBlockTask(BlockTask task) {
        class_3218 world = task.world();
        class_2338 pos = task.pos();
        class_2680 state = task.state();
        // Heights that world.method_31601 reports for this y are skipped; the template can hold y
        // values that a given world does not accept.
        if (world.method_31601(pos.method_10264())) return;
        // The class_2246.field_10008 block is never placed as a copy; processBlockChange also
        // refuses to record it.
        if (state.method_26204() == class_2246.field_10008) return;

        // Key format "dimension@packedPos", the same one ENTITY_LOAD builds for a found spawner,
        // so copied class_2636 spawners can be recognised there.
        String spawnerKey = world.method_27983().method_29177() + "@" + pos.method_10063();
        // Placing a class_2246.field_10260 block marks the position as a copied spawner; any other
        // state placed there clears the mark.
        if (state.method_26204() == class_2246.field_10260) {
            MIRRORED_SPAWNER_POSITIONS.add(spawnerKey);
        } else {
            MIRRORED_SPAWNER_POSITIONS.remove(spawnerKey);
        }

        class_2680 current = world.method_8320(pos);
        // A field_10375 block is not rewritten where a class_1541 entity already sits, so a copy
        // that is about to explode is not refilled.
        if (state.method_26204() == class_2246.field_10375 && hasPrimedTntAt(world, pos)) return;
        boolean jukebox = state.method_26204() instanceof class_2387;
        // States are compared by identity; the write is skipped only when the block already
        // matches, there is no NBT to load and the block is not a jukebox, which always goes on to
        // sync its record.
        if (current == state && task.blockEntityNbt() == null && !jukebox) return;

        // Содержимое заменяемого контейнера не должно высыпаться при замене блока.
        if (current != state && current.method_31709() && !current.method_27852(state.method_26204())) {
            class_2586 existing = world.method_8321(pos);
            if (existing instanceof class_1263 inventory) {
                inventory.method_5448();
            }
        }
        // Piston-related blocks use QUIET_FLAG so their neighbours are not notified; all others
        // use FAST_FLAG.
        int flags = isPistonRelatedBlock(state.method_26204()) ? QUIET_FLAG : FAST_FLAG;
        world.method_8652(pos, state, flags);

        boolean touchedBlockEntity = false;
        // NBT is loaded only into an existing block entity; for a class_2478 state it must also be
        // a class_2625 entity, so sign data never lands in another block-entity type.
        if (task.blockEntityNbt() != null) {
            class_2586 mirrorBlockEntity = world.method_8321(pos);
            boolean isSignNbt = state.method_26204() instanceof class_2478;
            boolean typeMatches = !isSignNbt || mirrorBlockEntity instanceof class_2625;
            if (mirrorBlockEntity != null && typeMatches) {
                try {
                    mirrorBlockEntity.method_11014(task.blockEntityNbt());
                    mirrorBlockEntity.method_5431();
                    touchedBlockEntity = true;
                } catch (Exception e) {
                    LOGGER.warn("[MirrorMod] Пропущено некорректное NBT для блока на {}: {}", pos, e.toString());
                }
            }
        }
        // The record comes from the template, not from the task, so chunks loading later receive
        // the current record of that position.
        if (jukebox) {
            LocalPos jukeboxLocal = new LocalPos(world.method_27983().method_29177().toString(),
                    Math.floorMod(pos.method_10263(), 16), pos.method_10264(), Math.floorMod(pos.method_10260(), 16));
            class_1799 templateRecord = CHUNK_TEMPLATE_JUKEBOX.get(jukeboxLocal);
            if (templateRecord != null) {
                applyJukeboxRecord(world, pos, templateRecord);
                touchedBlockEntity = true;
            }
        }
        // method_14128 is called once when block-entity data or the record changed, in addition to
        // the block write above.
        if (touchedBlockEntity) {
            world.method_14178().method_14128(pos);
        }
    }

    // =====================================================================
    // ЗЕРКАЛЬНЫЕ ВЗРЫВЫ TNT
    // =====================================================================

    private static void runTntPhase(long now) {
        // now is the server tick passed in by the tick handler.
        if (PENDING_EXPLOSIONS.isEmpty()) return;
        long start = System.nanoTime();
        for (PendingExplosion pending : PENDING_EXPLOSIONS) {
            // Not yet due: the fuse of the source is still running.
            if (now < pending.explodeTick) continue;
            // Past the late-chunk window: removed and the number of chunks covered is logged.
            if (now > pending.expireTick) {
                PENDING_EXPLOSIONS.remove(pending);
                LOGGER.info("[MirrorMod] Зеркальный взрыв завершён: накрыто {} чанков (загружено сейчас {}).",
                        pending.done.size(), countLoadedChunks(pending.dimension));
                continue;
            }
            // Walks every loaded chunk of the explosion's dimension except the source chunk; done
            // entries are skipped, so a chunk that loads during the window is covered on a later
            // tick.
            for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
                // Hitting either cap ends the whole phase; the rest are reached on following ticks
                // because done keeps the chunks already handled.
                if (tntExplosionsThisTick >= MAX_TNT_EXPLOSIONS_PER_TICK) return;
                if (System.nanoTime() - start >= MAX_NANO_TIME_TNT) return;
                DimChunkPos key = entry.getKey();
                if (!key.dimension().equals(pending.dimension)
                        || (key.cx() == pending.sourceCx && key.cz() == pending.sourceCz)
                        || pending.done.contains(key)) continue;
                class_3218 world = entry.getValue();
                // A chunk listed as loaded but not returned by method_21730 is left out of done
                // and tried again next tick.
                if (world.method_14178().method_21730(key.cx(), key.cz()) == null) continue;
                // Added before exploding, so an exception inside explodeMirror does not cause the
                // same chunk to be exploded again.
                pending.done.add(key);
                explodeMirror(world, key, pending);
            }
        }
    }

    /**
     * Linear scan over all loaded chunks; used for the expiry log line and the status command.
     */
    private static int countLoadedChunks(String dimension) {
        int count = 0;
        for (DimChunkPos key : LOADED_CHUNK_WORLDS.keySet()) {
            if (key.dimension().equals(dimension)) count++;
        }
        return count;
    }

    private static void explodeMirror(class_3218 world, DimChunkPos key, PendingExplosion pending) {
        // Counts toward MAX_TNT_EXPLOSIONS_PER_TICK even if the explosion below throws.
        tntExplosionsThisTick++;
        // For 200 ticks a class_1541 entity appearing in this chunk is treated as a result of this
        // blast and not as a new source.
        MIRROR_EXPLODED_CHUNKS.put(key, world.method_8503().method_3780() + (long) MIRROR_EXPLOSION_GUARD_TICKS);
        // Chunk origin plus the stored offset: cx = -2 and localX = 5.5 give x = -32 + 5.5 =
        // -26.5.
        double x = (key.cx() << 4) + pending.localX;
        double z = (key.cz() << 4) + pending.localZ;
        class_2338 blockPos = new class_2338((key.cx() << 4) + pending.blockLocalX, pending.blockY,
                (key.cz() << 4) + pending.blockLocalZ);
        boolean previousGuard = beginMirroring();
        try {
            // If the copy still holds the field_10375 block at the source block's position, it is
            // removed before the blast.
            if (world.method_8320(blockPos).method_27852(class_2246.field_10375)) {
                world.method_8650(blockPos, false);
            }
            // Strength 4.0F with no causing entity; the call happens inside the mirroring guard,
            // so block changes it causes are not mirrored.
            world.method_8437(null, x, pending.y, z, 4.0F, class_1937.class_7867.field_40891);
            // Class_1541 entities created by the copy's blast are removed right away so they do
            // not start a further explosion.
            discardPrimedTnt(world, x, pending.y, z);
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Ошибка зеркального взрыва в чанке " + key.cx() + "," + key.cz(), e);
        } finally {
            endMirroring(previousGuard);
        }
    }

    /** Удаляем подожжённые копии TNT рядом с зеркальным взрывом; источники не трогаем. */
    private static void discardPrimedTnt(class_3218 world, double x, double y, double z) {
        // Cube of 9 blocks in every direction around the blast centre, 18 blocks across.
        class_238 box = new class_238(x - 9.0, y - 9.0, z - 9.0, x + 9.0, y + 9.0, z + 9.0);
        for (class_1541 primed : world.method_18023(class_1299.field_6063, box, tnt -> true)) {
            if (primed.method_5752().contains("mirrored_source")) continue;
            primed.method_31472();
        }
    }

    private static void scheduleMirrorExplosion(class_1541 tnt, class_3218 world) {
        long now = world.method_8503().method_3780();
        String dimension = world.method_27983().method_29177().toString();
        // The source chunk is excluded from copies because the real entity explodes there itself.
        int sourceCx = tnt.method_31476().field_9181;
        int sourceCz = tnt.method_31476().field_9180;
        class_2338 block = tnt.method_24515();
        // floorMod keeps negative coordinates in 0–15: block x = -3 gives local 13 in chunk -1.
        int blockLocalX = Math.floorMod(block.method_10263(), 16);
        int blockLocalZ = Math.floorMod(block.method_10260(), 16);
        // Такой же ещё не сработавший взрыв уже запланирован.
        for (PendingExplosion existing : PENDING_EXPLOSIONS) {
            if (now < existing.explodeTick && existing.dimension.equals(dimension)
                    && existing.blockLocalX == blockLocalX && existing.blockY == block.method_10264()
                    && existing.blockLocalZ == blockLocalZ) {
                return;
            }
        }
        int fuse = tnt.method_6969();
        // Example: fuse 0 at tick 1000 becomes 80, so explodeTick = 1080 and expireTick = 1080 +
        // 200 = 1280.
        if (fuse <= 0) fuse = DEFAULT_TNT_FUSE;
        PENDING_EXPLOSIONS.add(new PendingExplosion(dimension, sourceCx, sourceCz,
                tnt.method_23317() - (sourceCx << 4), tnt.method_23318(), tnt.method_23321() - (sourceCz << 4),
                blockLocalX, block.method_10264(), blockLocalZ,
                now + fuse, now + fuse + TNT_LATE_CHUNK_WINDOW_TICKS));
    }

    // =====================================================================
    // Фаза сущностей
    // =====================================================================

    private static void runEntityPhase() {
        long entitiesStart = System.nanoTime();
        // Size is read once so tasks requeued during this pass, for chunks not ready yet, wait
        // until the next tick.
        int scanLimit = ENTITY_TASK_QUEUE.size();
        int scanned = 0;
        while (scanned < scanLimit && System.nanoTime() - entitiesStart < MAX_NANO_TIME_ENTITIES) {
            EntityTask task = ENTITY_TASK_QUEUE.poll();
            if (task == null) break;
            scanned++;
            // Decremented on every poll; spawnMirroredEntity increments again when it requeues.
            ENTITY_TASK_COUNT.decrementAndGet();
            spawnMirroredEntity(task);
        }
    }

    private static void spawnMirroredEntity(EntityTask task) {
        class_3218 world = task.world();
        long currentTick = world.method_8503().method_3780();
        DimChunkPos chunkKey = new DimChunkPos(world.method_27983().method_29177().toString(), task.cx(), task.cz());
        String mirrorKey = entityMirrorKey(task.sourceUuid(), world, task.cx(), task.cz());
        // Example: queued at tick 5000, examined at 6201, age 1201 > 1200, so the task is dropped
        // and its queued key released.
        if (currentTick - task.queuedTick() > MAX_ENTITY_TASK_AGE_TICKS) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        // method_12123 decides whether the target chunk is ready; if not, the ticket keeps it
        // loading and the task goes to the tail.
        if (!world.method_14178().method_12123(task.cx(), task.cz())) {
            // Чанк ещё не готов: держим тикет и пробуем на следующем тике.
            acquireChunkTicket(chunkKey, world);
            QUEUED_ENTITY_MIRRORS.add(mirrorKey);
            ENTITY_TASK_QUEUE.add(task);
            ENTITY_TASK_COUNT.incrementAndGet();
            return;
        }
        double targetX = (task.cx() << 4) + task.localX();
        double targetZ = (task.cz() << 4) + task.localZ();
        // False means a copy for this source and chunk was already spawned, so this task is
        // dropped.
        if (!rememberSpawnedMirror(mirrorKey)) {
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        // method_5883 can return null; the spawned key is then removed so a later event may try
        // again.
        class_1297 duplicate = task.type().method_5883(world);
        if (duplicate == null) {
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
            QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
            return;
        }
        class_2487 source = task.nbt();
        if (source != null) {
            // The shared NBT is copied before editing; UUID, Tags, Passengers, Leash and Brain are
            // removed, so the copy gets a fresh identity, none of the source's tags and no riders
            // or leash.
            class_2487 copy = source.method_10553();
            copy.method_10551("UUID");
            copy.method_10551("Tags");
            copy.method_10551("Passengers");
            copy.method_10551("Leash");
            copy.method_10551("Brain");
            // Position, motion and rotation in the NBT are replaced so loading the NBT cannot move
            // the copy back to the source's place.
            class_2499 posList = new class_2499();
            posList.add(class_2489.method_23241(targetX));
            posList.add(class_2489.method_23241(task.y()));
            posList.add(class_2489.method_23241(targetZ));
            copy.method_10566("Pos", posList);
            class_2499 motionList = new class_2499();
            motionList.add(class_2489.method_23241(0.0));
            motionList.add(class_2489.method_23241(0.0));
            motionList.add(class_2489.method_23241(0.0));
            copy.method_10566("Motion", motionList);
            class_2499 rotationList = new class_2499();
            rotationList.add(class_2494.method_23244(task.yaw()));
            rotationList.add(class_2494.method_23244(task.pitch()));
            copy.method_10566("Rotation", rotationList);
            try {
                duplicate.method_5651(copy);
            } catch (Exception e) {
                LOGGER.warn("[MirrorMod] Не удалось применить NBT к копии сущности: {}", e.toString());
            }
        }
        // A fresh random UUID, and the position and zero velocity are set again directly, whether
        // or not the NBT loaded.
        duplicate.method_5826(UUID.randomUUID());
        duplicate.method_5808(targetX, task.y(), targetZ, task.yaw(), task.pitch());
        duplicate.method_18800(0.0, 0.0, 0.0);
        // The tag makes ENTITY_LOAD ignore the copy and lets discardPrimedTnt and
        // mirrorArmorStandRemoval pick out copies.
        duplicate.method_5780("mirrored_copy");
        // When method_8649 refuses the entity it is discarded and the spawned key removed, leaving
        // that chunk open for a later copy.
        if (!world.method_8649(duplicate)) {
            duplicate.method_31472();
            SPAWNED_ENTITY_MIRRORS.remove(mirrorKey);
        }
        QUEUED_ENTITY_MIRRORS.remove(mirrorKey);
    }

    private static boolean acceptTntSource(class_1297 entity, class_3218 world) {
        // Copies never count as sources.
        if (entity.method_5752().contains("mirrored_copy")) return false;
        DimChunkPos chunkKey = new DimChunkPos(world.method_27983().method_29177().toString(),
                entity.method_31476().field_9181, entity.method_31476().field_9180);
        // No guard entry: a real source.
        Long guardUntil = MIRROR_EXPLODED_CHUNKS.get(chunkKey);
        if (guardUntil == null) return true;
        // The guard has run out; the entry is removed here as well as in expireTntGuards.
        if (world.method_8503().method_3780() >= guardUntil) {
            MIRROR_EXPLODED_CHUNKS.remove(chunkKey);
            return true;
        }
        // TNT в чанке после зеркального взрыва — следствие этого взрыва, а не новый источник.
        entity.method_5780("mirrored_copy");
        return false;
    }

    /**
     * Marks the local position of a new source so the air left behind is not written into the
     * template for 100 ticks, drops a field_10375 template entry at that spot so loading chunks do
     * not rebuild it, and cancels queued writes there.
     */
    private static void markTntIgnition(class_1297 entity, class_3218 world) {
        class_2338 pos = entity.method_24515();
        String dimension = world.method_27983().method_29177().toString();
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        LocalPos local = new LocalPos(dimension, localX, pos.method_10264(), localZ);
        IGNITED_TNT_LOCALS.put(local, world.method_8503().method_3780() + (long) IGNITED_TNT_MARK_TICKS);
        class_2680 template = CHUNK_TEMPLATE.get(local);
        if (template != null && template.method_27852(class_2246.field_10375)) {
            CHUNK_TEMPLATE.remove(local);
            CHUNK_TEMPLATE_NBT.remove(local);
            markStateDirty();
        }
        purgePendingBlockTasks(dimension, localX, pos.method_10264(), localZ);
    }

    /**
     * Removes the queued task at this local position in every chunk of the dimension; the position
     * may stay in PENDING_BLOCK_ORDER, where runBlockPhase meets a null task and skips it.
     */
    private static void purgePendingBlockTasks(String dimension, int localX, int y, int localZ) {
        for (Map.Entry<DimChunkPos, Map<class_2338, BlockTask>> entry : PENDING_BLOCKS_BY_CHUNK.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (!key.dimension().equals(dimension)) continue;
            // Example: localX 4, localZ 9 in chunk (-1, 2) is block (-12, y, 41).
            class_2338 pos = new class_2338((key.cx() << 4) + localX, y, (key.cz() << 4) + localZ);
            if (entry.getValue().remove(pos) != null) {
                PENDING_BLOCK_TASKS.decrementAndGet();
            }
        }
    }

    /**
     * An entry is removed at the tick it expires: expiry 1100 is gone when now = 1100.
     */
    private static void expireTntGuards(long now) {
        IGNITED_TNT_LOCALS.entrySet().removeIf(entry -> now >= entry.getValue());
        MIRROR_EXPLODED_CHUNKS.entrySet().removeIf(entry -> now >= entry.getValue());
    }

    // =====================================================================
    // Фаза проигрывателей
    // =====================================================================

    private static void runJukeboxPhase() {
        long jukeboxStart = System.nanoTime();
        // One millisecond budget; tasks are taken in FIFO order.
        while (!JUKEBOX_TASK_QUEUE.isEmpty() && System.nanoTime() - jukeboxStart < MAX_NANO_TIME_JUKEBOX) {
            JukeboxTask task = JUKEBOX_TASK_QUEUE.poll();
            if (task == null) break;
            // A task whose chunk is not ready is dropped, not requeued; the template record still
            // reaches that chunk when its blocks are applied later.
            if (!task.world().method_14178().method_12123(task.cx(), task.cz())) continue;
            class_2338 mirrorPos = new class_2338((task.cx() << 4) + task.localX(), task.y(),
                    (task.cz() << 4) + task.localZ());
            applyJukeboxRecord(task.world(), mirrorPos, task.record());
        }
    }

    /**
     * Keyed "dimension@packedPos"; watching the same sign again replaces the entry and restarts
     * its 200 ticks.
     */
    private static final Map<String, SignWatch> SIGN_WATCH_LIST = new ConcurrentHashMap<>();
    /**
     * Breadth-first search state for one spreading fluid, started at one cell and limited by
     * ticks, radius and confirmed count.
     */
    private static final class FluidFlowWatch {
        final class_3218 world;
        final String dimension;
        final class_2338 origin;
        /**
         * confirmed holds fluid cells already handled; queued mirrors the frontier's contents so a
         * cell is enqueued at most once at a time.
         */
        final Set<class_2338> confirmed = new HashSet<>();
        final Set<class_2338> queued = new HashSet<>();
        final ArrayDeque<class_2338> frontier = new ArrayDeque<>();
        /**
         * Decremented once per pollFluidWatches pass; the watch ends at zero.
         */
        int ticksLeft;

        FluidFlowWatch(class_3218 world, class_2338 origin, int ticksLeft) {
            this.world = world;
            this.dimension = world.method_27983().method_29177().toString();
            // Immutable copy, since the origin is compared and used as a set member later.
            this.origin = origin.method_10062();
            this.ticksLeft = ticksLeft;
            // The origin is the first cell checked, on the next tick.
            frontier.add(this.origin);
            queued.add(this.origin);
        }
    }

    /**
     * Copy-on-write so startFluidWatch can add and pollFluidWatches can remove while another loop
     * iterates a snapshot.
     */
    private static final List<FluidFlowWatch> FLUID_WATCH_LIST = new java.util.concurrent.CopyOnWriteArrayList<>();
    /**
     * Clicked block, expected fluid cell and clicked face, kept so the fluid can be found one tick
     * after the use.
     */
    private record FluidPlacementTask(class_3218 world, class_2338 clickedPos, class_2338 targetPos, class_2350 side) {}
    /**
     * Filled by the block-use hook and drained at most 16 entries per tick by
     * runFluidPlacementPhase.
     */
    private static final Queue<FluidPlacementTask> FLUID_PLACEMENT_QUEUE = new ConcurrentLinkedQueue<>();
    private static final class SignWatch {
        final class_3218 world;
        final class_2338 pos;
        /**
         * Last sanitized NBT seen at the sign, the baseline for change detection.
         */
        class_2487 lastNbt;
        int ticksLeft;

        SignWatch(class_3218 world, class_2338 pos, class_2487 lastNbt, int ticksLeft) {
            this.world = world;
            this.pos = pos;
            this.lastNbt = lastNbt;
            this.ticksLeft = ticksLeft;
        }
    }

    private static void runSignPhase() {
        if (SIGN_WATCH_LIST.isEmpty()) return;
        Iterator<Map.Entry<String, SignWatch>> it = SIGN_WATCH_LIST.entrySet().iterator();
        while (it.hasNext()) {
            SignWatch w = it.next().getValue();
            // The countdown runs every tick, even while the sign's chunk is not ready.
            w.ticksLeft--;
            if (w.world.method_14178().method_12123(w.pos.method_10263() >> 4, w.pos.method_10260() >> 4)) {
                class_2586 be = w.world.method_8321(w.pos);
                // A position that no longer holds a class_2625 entity ends the watch at once.
                if (be instanceof class_2625) {
                    // Сравниваем без x/y/z/id, иначе NBT разных позиций никогда не совпадут.
                    class_2487 cur = sanitizeBlockEntityNbt(be.method_38244());
                    // A change is pushed to the template and to every loaded copy at once, and
                    // becomes the new baseline.
                    if (!cur.equals(w.lastNbt)) {
                        w.lastNbt = cur;
                        mirrorSignText(w.world, w.pos, cur);
                    }
                } else {
                    it.remove();
                    continue;
                }
            }
            if (w.ticksLeft <= 0) it.remove();
        }
    }

    private void registerCommands() {
        // Both command trees are registered on every dispatcher creation; /voidworld has no
        // permission requirement, while /mirrormod requires method_9259(2).
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            // /voidworld create|tp|list — личные площадки в void-измерении.
            dispatcher.register(class_2170.method_9247("voidworld")
                    .then(class_2170.method_9247("create")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .executes(ctx -> runVoidWorld(ctx.getSource(), StringArgumentType.getString(ctx, "name"), true))))
                    .then(class_2170.method_9247("tp")
                            .then(class_2170.method_9244("name", StringArgumentType.word())
                                    .executes(ctx -> runVoidWorld(ctx.getSource(), StringArgumentType.getString(ctx, "name"), false))))
                    .then(class_2170.method_9247("list")
                            .executes(ctx -> listVoidWorlds(ctx.getSource()))));

            // /mirrormod on|off|status|clear
            dispatcher.register(class_2170.method_9247(MOD_ID)
                    .requires(src -> src.method_9259(2))
                    .then(class_2170.method_9247("on").executes(ctx -> {
                        // Persisted as the Enabled key on the next save.
                        MIRRORING_ENABLED = true;
                        markStateDirty();
                        ctx.getSource().method_9226(() -> ModLang.text(ctx.getSource(), "mirrormod.command.mirror.on").method_27692(class_124.field_1060), true);
                        return 1;
                    }))
                    .then(class_2170.method_9247("off").executes(ctx -> {
                        // isMirroredDimension then returns false for every world, so hooks stop
                        // recording and loading chunks get no template; tasks already queued still
                        // drain.
                        MIRRORING_ENABLED = false;
                        markStateDirty();
                        ctx.getSource().method_9226(() -> ModLang.text(ctx.getSource(), "mirrormod.command.mirror.off").method_27692(class_124.field_1054), true);
                        return 1;
                    }))
                    .then(class_2170.method_9247("status").executes(ctx -> {
                        // Loaded chunks are counted only in the command source's own dimension.
                        String dim = ctx.getSource().method_9225().method_27983().method_29177().toString();
                        int coveredNow = 0;
                        // Chunks already covered, summed over every pending explosion.
                        for (PendingExplosion explosion : PENDING_EXPLOSIONS) coveredNow += explosion.done.size();
                        class_2561 reply = ModLang.text(ctx.getSource(), "mirrormod.command.mirror.status",
                                        ModLang.text(ctx.getSource(), MIRRORING_ENABLED
                                                ? "mirrormod.command.mirror.status.enabled"
                                                : "mirrormod.command.mirror.status.disabled").method_27692(MIRRORING_ENABLED ? class_124.field_1060 : class_124.field_1061),
                                        CHUNK_TEMPLATE.size(), PENDING_BLOCK_TASKS.get(), CHUNK_ORDER.size(),
                                        countLoadedChunks(dim), PENDING_EXPLOSIONS.size(), coveredNow)
                                .method_27692(class_124.field_1080);
                        ctx.getSource().method_9226(() -> reply, false);
                        return 1;
                    }))
                    .then(class_2170.method_9247("clear").executes(ctx -> {
                        // n is taken before clearing for the reply; only the template maps and
                        // redstone baselines are cleared, queued block tasks, entity tasks and
                        // pending explosions keep draining.
                        int n = CHUNK_TEMPLATE.size();
                        CHUNK_TEMPLATE.clear();
                        CHUNK_TEMPLATE_NBT.clear();
                        CHUNK_TEMPLATE_JUKEBOX.clear();
                        REDSTONE_TEMPLATE.clear();
                        REDSTONE_LAST_STATE.clear();
                        markStateDirty();
                        ctx.getSource().method_9226(() -> ModLang.text(ctx.getSource(), "mirrormod.command.mirror.clear", n).method_27692(class_124.field_1060), true);
                        return 1;
                    })));
        });
    }

    /**
     * 32 × 32 grid gives 1024 slots.
     */
    private static final int VOID_GRID_SIZE = 32;
    private static final int VOID_SLOT_COUNT = VOID_GRID_SIZE * VOID_GRID_SIZE;
    /**
     * Distance in blocks between slot centres on both axes.
     */
    private static final int VOID_SLOT_SPACING = 8_192;
    /**
     * The platform sits one block below, at y = 63.
     */
    private static final int VOID_FLOOR_Y = 64;
    private static final int VOID_PLATFORM_RADIUS = 2;
    /**
     * Name → slot and slot → name are kept as a pair; allocateVoidSlot and readStateNbt fill both
     * together.
     */
    private static final Map<String, Integer> VOID_WORLD_SLOTS = new ConcurrentHashMap<>();
    private static final Map<Integer, String> VOID_SLOT_OWNERS = new ConcurrentHashMap<>();
    /**
     * Creator's UUID per name; names without an owner can be entered by anyone.
     */
    private static final Map<String, UUID> VOID_WORLD_OWNERS = new ConcurrentHashMap<>();
    /**
     * Resolves to dimension id mirrormod:void; runVoidWorld fails with a message when the server
     * has no such world.
     */
    private static final class_5321<class_1937> VOID_WORLD_KEY =
            class_5321.method_29179(class_7924.field_41223, new class_2960(MOD_ID, "void"));

    /**
     * Creates or enters a named platform: non-players, names over 32 characters and a missing
     * dimension are refused, then access and existence are checked before a slot is chosen.
     */
    private static int runVoidWorld(class_2168 source, String name, boolean allowCreate) {
        class_3222 player = source.method_44023();
        if (player == null) { source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.player_only")); return 0; }
        if (name.length() > 32) { source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.name_too_long")); return 0; }
        class_3218 voidWorld = source.method_9211().method_3847(VOID_WORLD_KEY);
        if (voidWorld == null) { source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.dimension_missing")); return 0; }

        boolean existing = VOID_WORLD_SLOTS.containsKey(name);
        // Existing names owned by someone else are refused unless the source passes
        // method_9259(2).
        if (existing && !canAccessVoidWorld(source, player, name)) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.occupied", name));
            return 0;
        }
        // tp of an unknown name fails instead of creating it.
        if (!existing && !allowCreate) {
            source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.unknown", name, name));
            return 0;
        }
        // For an existing name this returns its current slot, so the same call serves create and
        // tp; null only when all 1024 slots are taken.
        Integer slot = allocateVoidSlot(name);
        if (slot == null) { source.method_9213(ModLang.text(source, "mirrormod.command.voidworld.limit", VOID_SLOT_COUNT)); return 0; }
        // The owner is set only when the name is first created.
        if (!existing) {
            VOID_WORLD_OWNERS.put(name, player.method_5667());
            markStateDirty();
        }

        class_2338 target = slotToPos(slot);
        // The platform is refilled on every visit, so broken floor cells are replaced.
        ensureVoidPlatform(voidWorld, target);
        // Centre of the slot's block, x and z plus 0.5, keeping the player's current yaw and
        // pitch.
        player.method_14251(voidWorld, target.method_10263() + 0.5, target.method_10264(),
                target.method_10260() + 0.5, player.method_36454(), player.method_36455());
        if (!existing) source.method_9226(() -> ModLang.text(source, "mirrormod.command.voidworld.created", name).method_27692(class_124.field_1060), false);
        else source.method_9226(() -> ModLang.text(source, "mirrormod.command.voidworld.teleporting", name).method_27692(class_124.field_1054), false);
        return 1;
    }

    /**
     * Lists names from the owner map only, sorted alphabetically; the console and sources passing
     * method_9259(2) see all, players only their own.
     */
    private static int listVoidWorlds(class_2168 source) {
        class_3222 player = source.method_44023();
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, UUID> entry : VOID_WORLD_OWNERS.entrySet()) {
            if (player == null || source.method_9259(2) || entry.getValue().equals(player.method_5667())) names.add(entry.getKey());
        }
        names.sort(String::compareTo);
        class_2561 reply = names.isEmpty()
                ? ModLang.text(source, "mirrormod.command.voidworld.list_empty").method_27692(class_124.field_1080)
                : ModLang.text(source, "mirrormod.command.voidworld.list", class_2561.method_43470(String.join(", ", names)).method_27692(class_124.field_1068)).method_27692(class_124.field_1080);
        source.method_9226(() -> reply, false);
        return 1;
    }

    /**
     * Unowned names are open to everyone; owned ones need the owner's UUID or method_9259(2).
     */
    private static boolean canAccessVoidWorld(class_2168 source, class_3222 player, String name) {
        UUID owner = VOID_WORLD_OWNERS.get(name);
        if (owner == null) return true;
        return owner.equals(player.method_5667()) || source.method_9259(2);
    }

    /**
     * synchronized keeps two callers from claiming slots at once; the probe starts at the name
     * hash modulo 1024 and steps forward with wrap-around, so a hash slot 1023 taken sends the
     * name to 0.
     */
    private static synchronized Integer allocateVoidSlot(String name) {
        Integer existing = VOID_WORLD_SLOTS.get(name);
        if (existing != null) return existing;
        if (VOID_WORLD_SLOTS.size() >= VOID_SLOT_COUNT) return null;
        int start = Math.floorMod(name.hashCode(), VOID_SLOT_COUNT);
        for (int offset = 0; offset < VOID_SLOT_COUNT; offset++) {
            int slot = (start + offset) % VOID_SLOT_COUNT;
            // putIfAbsent claims the slot atomically; a slot already owned returns its name and
            // the probe goes on.
            if (VOID_SLOT_OWNERS.putIfAbsent(slot, name) == null) {
                VOID_WORLD_SLOTS.put(name, slot);
                markStateDirty();
                return slot;
            }
        }
        return null;
    }

    /**
     * Row-major layout: slot 33 is column 1, row 1, giving (8192, 64, 8192); slot 0 is the origin.
     */
    private static class_2338 slotToPos(int slot) {
        int x = (slot % VOID_GRID_SIZE) * VOID_SLOT_SPACING;
        int z = (slot / VOID_GRID_SIZE) * VOID_SLOT_SPACING;
        return new class_2338(x, VOID_FLOOR_Y, z);
    }

    /**
     * Fills a 5 × 5 square one block below the centre, only in cells method_26215 reports;
     * isSyntheticVoidPlatform keeps these writes out of the template.
     */
    private static void ensureVoidPlatform(class_3218 world, class_2338 center) {
        for (int dx = -VOID_PLATFORM_RADIUS; dx <= VOID_PLATFORM_RADIUS; dx++) {
            for (int dz = -VOID_PLATFORM_RADIUS; dz <= VOID_PLATFORM_RADIUS; dz++) {
                class_2338 floor = center.method_10069(dx, -1, dz);
                if (world.method_8320(floor).method_26215()) {
                    // Флаг 3: оповестить соседей и отправить изменение клиентам.
                    world.method_8652(floor, class_2246.field_10340.method_9564(), 3);
                }
            }
        }
    }

    // =====================================================================
    // ЧАНКИ: учёт загруженных и наложение шаблона
    // =====================================================================

    private void registerChunkEvents() {
        // Every loaded chunk is recorded, even while mirroring is off, so turning it on later
        // still knows the current chunks.
        ServerChunkEvents.CHUNK_LOAD.register((world, chunk) -> {
            class_1923 chunkPos = chunk.method_12004();
            String dimension = world.method_27983().method_29177().toString();
            DimChunkPos dimChunkKey = new DimChunkPos(dimension, chunkPos.field_9181, chunkPos.field_9180);
            LOADED_CHUNK_WORLDS.put(dimChunkKey, world);
            if (!isMirroredDimension(world)) return;
            // A newly loaded chunk receives the whole template of its dimension as queued block
            // tasks.
            if (!CHUNK_TEMPLATE.isEmpty()) enqueueTemplateForChunk(world, dimChunkKey);
        });
        // Everything keyed to the chunk is dropped: its block tasks with the counter adjusted, its
        // order queue, its ticket, redstone baselines in it and redstone sources that point at it.
        ServerChunkEvents.CHUNK_UNLOAD.register((world, chunk) -> {
            String dimension = world.method_27983().method_29177().toString();
            DimChunkPos key = new DimChunkPos(dimension, chunk.method_12004().field_9181, chunk.method_12004().field_9180);
            LOADED_CHUNK_WORLDS.remove(key);
            // The key may stay in CHUNK_ORDER; runBlockPhase finds no tasks for it and retires it
            // with finishChunk.
            Map<class_2338, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(key);
            if (removed != null) PENDING_BLOCK_TASKS.addAndGet(-removed.size());
            PENDING_BLOCK_ORDER.remove(key);
            releaseChunkTicket(key);
            REDSTONE_LAST_STATE.keySet().removeIf(watchKey -> watchKey.cx() == key.cx() && watchKey.cz() == key.cz()
                    && watchKey.local().dimension().equals(dimension));
            REDSTONE_SOURCES.entrySet().removeIf(entry -> entry.getValue().equals(key));
        });
    }

    /**
     * Queues every template entry of the chunk's dimension, air entries included, so removed
     * blocks disappear too; example: local (3, 70, 12) in chunk (-1, 2) is block (-13, 70, 44).
     */
    private static void enqueueTemplateForChunk(class_3218 world, DimChunkPos dimChunkKey) {
        for (Map.Entry<LocalPos, class_2680> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey();
            // Heights the world rejects through method_31601 are not queued.
            if (!local.dimension().equals(dimChunkKey.dimension()) || world.method_31601(local.y())) continue;
            class_2338 worldPos = new class_2338((dimChunkKey.cx() << 4) + local.x(), local.y(),
                    (dimChunkKey.cz() << 4) + local.z());
            class_2487 templateNbt = CHUNK_TEMPLATE_NBT.get(local);
            enqueueBlockTask(dimChunkKey, new BlockTask(world, worldPos, entry.getValue(), templateNbt));
        }
    }

    /**
     * Used once at server start for chunks loaded before the template was read.
     */
    private static void applyTemplateToLoadedChunks() {
        if (CHUNK_TEMPLATE.isEmpty()) return;
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            if (!isMirroredDimension(entry.getValue())) continue;
            enqueueTemplateForChunk(entry.getValue(), entry.getKey());
        }
    }

    // =====================================================================
    // ДЕЙСТВИЯ ИГРОКА С БЛОКАМИ
    // =====================================================================

    private void registerBlockEvents() {
        // Never cancels the break; it only snapshots the area so the difference can be mirrored
        // once the break is done.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            // Returns early for worlds where method_8608 is true and for breaks the mod itself
            // causes.
            if (world.method_8608() || IS_MIRRORING.get()) return true;
            if (world instanceof class_3218 serverWorld && isMirroredDimension(serverWorld)) {
                scheduleNeighbourDiff(serverWorld, pos);
            }
            return true;
        });
        // Returns class_1269.field_5811 on every path, so the use itself is never changed by this
        // hook.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (world.method_8608() || IS_MIRRORING.get()) return class_1269.field_5811;
            if (!(world instanceof class_3218 serverWorld)) return class_1269.field_5811;
            if (!isMirroredDimension(serverWorld)) return class_1269.field_5811;

            class_1799 stack = player.method_5998(hand);
            class_2338 clickedPos = hitResult.method_17777();
            class_2350 side = hitResult.method_17780();
            class_2680 clickedState = serverWorld.method_8320(clickedPos);
            class_1792 item = stack.method_7909();
            // Обычно результат появляется на соседней клетке; заменяемые блоки и костная мука меняют саму клетку.
            class_2338 finalPos = clickedPos.method_10093(side);
            if (clickedState.method_51176() || clickedState.method_45474() || item instanceof class_1752) {
                finalPos = clickedPos;
            }
            // A use with any of these item classes counts as a possible change, and the
            // surroundings are diffed one task later.
            boolean isModifier = item instanceof class_1747 || item instanceof class_1755
                    || item instanceof class_1794 || item instanceof class_1821
                    || item instanceof class_1752 || item instanceof class_1743
                    || item instanceof class_1820 || item instanceof class_1786;
            class_2248 clickedBlock = clickedState.method_26204();
            // These two clicked blocks are in the polled redstone set; for them the clicked cell
            // itself is diffed, not the neighbour.
            boolean isRedstoneInteractable = clickedBlock == class_2246.field_10450
                    || clickedBlock == class_2246.field_10377;
            if (isModifier || isRedstoneInteractable) {
                class_2338 posToWatch = isRedstoneInteractable ? clickedPos : finalPos;
                scheduleNeighbourDiff(serverWorld, posToWatch);
                // For class_1755 items the fluid search also runs on the next tick, since the
                // placed fluid may not land on posToWatch.
                if (item instanceof class_1755) {
                    FLUID_PLACEMENT_QUEUE.add(new FluidPlacementTask(serverWorld, clickedPos.method_10062(),
                            posToWatch.method_10062(), side));
                }
                // Deferred so the check sees the block after the use; a newly placed class_2478
                // block gets a sign watch to catch its text.
                serverWorld.method_8503().execute(() -> {
                    class_2680 actual = serverWorld.method_8320(posToWatch);
                    if (actual.method_26204() instanceof class_2478) {
                        watchSign(serverWorld, posToWatch);
                    }
                });
            }
            // Clicking an existing class_2478 block with any other item also starts a watch for
            // text edits.
            if (!isModifier && clickedState.method_26204() instanceof class_2478) {
                watchSign(serverWorld, clickedPos);
            }
            // Deferred until the use has changed the jukebox contents, then the new record is
            // mirrored.
            if (clickedState.method_26204() instanceof class_2387) {
                serverWorld.method_8503().execute(() -> mirrorJukebox(serverWorld, clickedPos));
            }
            return class_1269.field_5811;
        });
    }

    // Публичный — вызывается mixin-ом при изменениях блоков вне действий игрока.
    public static void mirrorExternalBlockChange(class_3218 world, class_2338 pos, class_2680 newState) {
        // Null arguments are ignored instead of throwing into the caller.
        if (world == null || pos == null || newState == null) return;
        if (world.method_8608() || IS_MIRRORING.get()) return;
        if (!isMirroredDimension(world)) return;
        processBlockChange(world, pos, newState);
    }

    /**
     * Snapshots the position and its six neighbours now, then compares them on a later server
     * task, so side effects such as a neighbour that drops together with the broken block are
     * mirrored as well.
     */
    private static void scheduleNeighbourDiff(class_3218 world, class_2338 pos) {
        Map<class_2338, class_2680> oldStates = new HashMap<>();
        // Immutable copy, so a mutable position passed by the caller cannot change the map key
        // later.
        class_2338 root = pos.method_10062();
        oldStates.put(root, world.method_8320(root));
        for (class_2350 direction : class_2350.values()) {
            class_2338 offset = root.method_10093(direction);
            oldStates.put(offset, world.method_8320(offset));
        }
        // События приходят до самого изменения: сравниваем позицию и её соседей,
        // когда действие уже выполнено.
        world.method_8503().execute(() -> {
            for (Map.Entry<class_2338, class_2680> entry : oldStates.entrySet()) {
                class_2338 changed = entry.getKey();
                class_2680 oldState = entry.getValue();
                class_2680 newState = world.method_8320(changed);
                // Only positions whose state differs are sent on; equal states produce no template
                // write.
                if (!oldState.equals(newState)) processBlockChange(world, changed, newState);
            }
        });
    }

    private static void runFluidPlacementPhase() {
        int checked = 0;
        FluidPlacementTask task;
        // At most 16 placements are examined per tick; the rest wait in the queue.
        while (checked++ < 16 && (task = FLUID_PLACEMENT_QUEUE.poll()) != null) {
            class_3218 world = task.world();
            class_2338 clicked = task.clickedPos();
            class_2338 target = task.targetPos();
            class_2350 side = task.side();
            // Вылитая жидкость может оказаться в любой из клеток рядом с кликом.
            class_2338[] candidates = {
                    clicked, target, clicked.method_10093(side), clicked.method_10093(side.method_10153()),
                    target.method_10093(class_2350.field_11036), target.method_10093(class_2350.field_11033)
            };
            // Candidates can coincide, for example target equals clicked.method_10093(side), so
            // each cell is checked once.
            Set<class_2338> checkedPositions = new HashSet<>();
            for (class_2338 checkedPos : candidates) {
                if (!checkedPositions.add(checkedPos)) continue;
                class_2680 fluidState = world.method_8320(checkedPos);
                // A cell holding a field_10382 or field_10164 block is recorded now and watched
                // while it spreads.
                if (fluidState.method_26204() == class_2246.field_10382 || fluidState.method_26204() == class_2246.field_10164) {
                    processBlockChange(world, checkedPos, fluidState);
                    startFluidWatch(world, checkedPos);
                }
            }
        }
    }

    /**
     * Starts a watch only if the cell holds one of the two fluid blocks and no watch in the
     * dimension already has it as origin, confirmed cell or queued cell.
     */
    private static void startFluidWatch(class_3218 world, class_2338 pos) {
        class_2680 initialState = world.method_8320(pos);
        if (initialState.method_26204() != class_2246.field_10382 && initialState.method_26204() != class_2246.field_10164) return;
        String dim = world.method_27983().method_29177().toString();
        for (FluidFlowWatch watch : FLUID_WATCH_LIST) {
            if (watch.dimension.equals(dim) && (watch.origin.equals(pos) || watch.confirmed.contains(pos) || watch.queued.contains(pos))) {
                return;
            }
        }
        FLUID_WATCH_LIST.add(new FluidFlowWatch(world, pos, FLUID_WATCH_TICKS));
    }

    // =====================================================================
    // ЗЕРКАЛИРОВАНИЕ СУЩНОСТЕЙ (стойки, TNT, мобы из спавнеров)
    // =====================================================================

    private void registerEntityEvents() {
        // Decides per loading entity whether it becomes a source: class_1541 entities schedule
        // explosions, class_1531 entities and class_1308 entities near a spawner are copied.
        ServerEntityEvents.ENTITY_LOAD.register((entity, world) -> {
            // Собственные спавны мода не зеркалируем.
            if (IS_MIRRORING.get()) return;
            // Копии и уже обработанные источники повторно не зеркалируем.
            if (entity.method_5752().contains("mirrored_copy") || entity.method_5752().contains("mirrored_source")) return;
            if (!isMirroredDimension(world)) return;
            // With an empty template nothing is mirrored, not even entities.
            if (CHUNK_TEMPLATE.isEmpty()) return;
            // TNT — отдельный сценарий.
            if (entity instanceof class_1541 tnt) {
                if (!acceptTntSource(entity, world)) return;
                // Tagged first so the next load of the same entity returns early; the ignition
                // mark is set before the explosion is scheduled.
                entity.method_5780("mirrored_source");
                markTntIgnition(entity, world);
                scheduleMirrorExplosion(tnt, world);
                return;
            }

            if (entity instanceof class_1531) {
                entity.method_5780("mirrored_source");
                queueEntityMirror(entity, world);
            } else if (entity instanceof class_1308) {
                class_2338 spawnerPos = findNearbySpawner(world, entity.method_24515());
                if (spawnerPos == null) return;
                String spKey = world.method_27983().method_29177() + "@" + spawnerPos.method_10063();
                if (MIRRORED_SPAWNER_POSITIONS.contains(spKey)) return; // копия спавнера — не множим
                entity.method_5780("mirrored_source");
                queueEntityMirror(entity, world);
            }
        });

        ServerEntityEvents.ENTITY_UNLOAD.register((entity, world) -> {
            if (IS_MIRRORING.get()) return;
            if (!(entity instanceof class_1531)) return;
            if (!isMirroredDimension(world)) return;
            // Зеркалируем только окончательное удаление стойки, а не выгрузку чанка.
            class_1297.class_5529 reason = entity.method_35049();
            if (reason != class_1297.class_5529.field_26998
                    && reason != class_1297.class_5529.field_26999) return;
            // Copies near the matching position in other chunks are removed as well.
            mirrorArmorStandRemoval(entity, world);
        });
    }

    /** Ставит в очередь копии сущности во все загруженные чанки её измерения, ближние первыми. */
    private static void queueEntityMirror(class_1297 source, class_3218 location) {
        // The NBT is read once and shared by all tasks; each spawn copies it before editing.
        String dimensionKey = location.method_27983().method_29177().toString();
        int sourceCx = source.method_31476().field_9181;
        int sourceCz = source.method_31476().field_9180;
        double localX = source.method_23317() - (sourceCx << 4);
        double localZ = source.method_23321() - (sourceCz << 4);
        double y = source.method_23318();
        float yaw = source.method_36454();
        float pitch = source.method_36455();

        class_2487 sourceNbt = null;
        try {
            class_2487 tmp = new class_2487();
            // If method_5786 returns false or throws, sourceNbt stays null and copies are spawned
            // without NBT.
            if (source.method_5786(tmp)) sourceNbt = tmp;
        } catch (Exception e) {
            LOGGER.warn("[MirrorMod] Не удалось снять NBT сущности: {}", e.toString());
        }

        long nowTick = location.method_8503().method_3780();
        UUID sourceUuid = source.method_5667();
        List<Map.Entry<DimChunkPos, class_3218>> candidates = new ArrayList<>();
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            // Чанк самого источника пропускаем.
            if (!key.dimension().equals(dimensionKey) || key.cx() == sourceCx && key.cz() == sourceCz) continue;
            candidates.add(entry);
        }
        // Nearest chunks first by squared chunk distance: a chunk at offset (2, -1) has key 5 and
        // is queued before one at (3, 0) with key 9.
        candidates.sort(Comparator.comparingLong(item -> {
            DimChunkPos key = item.getKey();
            long dx = key.cx() - sourceCx;
            long dz = key.cz() - sourceCz;
            return dx * dx + dz * dz;
        }));

        int created = 0;
        for (Map.Entry<DimChunkPos, class_3218> entry : candidates) {
            DimChunkPos key = entry.getKey();
            // At either cap the method returns; the nearest chunks are already queued by then.
            if (created >= MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT) {
                warnThrottled("entity_chunk_cap", "[MirrorMod] Слишком много загруженных чанков: копии сущностей ограничены " + MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT + " чанками на событие.");
                return;
            }
            if (ENTITY_TASK_COUNT.get() >= MAX_ENTITY_TASKS) {
                warnThrottled("entity_queue_cap", "[MirrorMod] Очередь сущностей переполнена, часть копий пропущена.");
                return;
            }
            String mirrorKey = entityMirrorKey(sourceUuid, entry.getValue(), key.cx(), key.cz());
            // Chunks that already hold a copy, or have one queued, are skipped.
            if (SPAWNED_ENTITY_MIRRORS.contains(mirrorKey)) continue;
            if (!QUEUED_ENTITY_MIRRORS.add(mirrorKey)) continue;

            EntityTask task = new EntityTask(entry.getValue(), key.cx(), key.cz(), localX, y, localZ, yaw, pitch, source.method_5864(), sourceNbt, sourceUuid, nowTick);
            ENTITY_TASK_QUEUE.add(task);
            // The ticket keeps the chunk loaded until the copy is spawned or the chunk unloads.
            acquireChunkTicket(key, entry.getValue());
            ENTITY_TASK_COUNT.incrementAndGet();
            created++;
        }
    }

    /** Ищем спавнер поблизости от сущности (в пределах 5 блоков по xz и 3 по Y). */
    private static class_2338 findNearbySpawner(class_3218 world, class_2338 pos) {
        // Scans the block-entity maps of the entity's chunk and its 8 neighbours and returns the
        // first class_2636 within 5 blocks on x and z and 3 on y, in map iteration order, not
        // necessarily the closest.
        int cx = pos.method_10263() >> 4;
        int cz = pos.method_10260() >> 4;
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                class_2818 chunk = world.method_14178().method_21730(cx + dx, cz + dz);
                if (chunk == null) continue;
                for (Map.Entry<class_2338, class_2586> entry : chunk.method_12214().entrySet()) {
                    if (!(entry.getValue() instanceof class_2636)) continue;
                    class_2338 spPos = entry.getKey();
                    if (Math.abs(spPos.method_10263() - pos.method_10263()) <= 5
                            && Math.abs(spPos.method_10264() - pos.method_10264()) <= 3
                            && Math.abs(spPos.method_10260() - pos.method_10260()) <= 5) {
                        return spPos.method_10062();
                    }
                }
            }
        }
        return null;
    }

    /**
     * Вызывается при взрыве TNT: если взорвалась копия, её чанк на время
     * не считается источником новых зеркальных взрывов.
     */
    public static void onSourceTntExplode(class_1541 entity) {
        // Public hook: only exploding copies set the guard; a source exploding does not.
        if (entity == null || !entity.method_5752().contains("mirrored_copy")) return;
        if (!(entity.method_37908() instanceof class_3218 world)) return;
        DimChunkPos target = new DimChunkPos(world.method_27983().method_29177().toString(), entity.method_31476().field_9181, entity.method_31476().field_9180);
        MIRROR_EXPLODED_CHUNKS.put(target, world.method_8503().method_3780() + (long) MIRROR_EXPLOSION_GUARD_TICKS);
    }

    private static String entityMirrorKey(UUID sourceUuid, class_3218 targetWorld, int cx, int cz) {
        // Example: "uuid@dimension@3,-2", one key per source entity, dimension and target chunk.
        return sourceUuid + "@" + targetWorld.method_27983().method_29177() + "@" + cx + "," + cz;
    }

    /** Удаляет копии стойки в тех же локальных координатах всех загруженных чанков. */
    private static void mirrorArmorStandRemoval(class_1297 sourceEntity, class_3218 sourceWorld) {
        // Finds copies in every other loaded chunk of the dimension in a small box at the same
        // local spot, from 0.6 below to 2.6 above the source's y, and discards only entities
        // tagged mirrored_copy.
        if (sourceEntity.method_5752().contains("mirrored_copy")) return;
        String dimensionKey = sourceWorld.method_27983().method_29177().toString();
        int sourceCx = sourceEntity.method_31476().field_9181;
        int sourceCz = sourceEntity.method_31476().field_9180;
        double localX = sourceEntity.method_23317() - (sourceCx << 4);
        double localZ = sourceEntity.method_23321() - (sourceCz << 4);
        double y = sourceEntity.method_23318();
        int processed = 0;
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (!key.dimension().equals(dimensionKey) || key.cx() == sourceCx && key.cz() == sourceCz) continue;
            // Counted before the readiness check, so unloaded chunks also use up the 4096 cap.
            if (processed++ >= MAX_MIRROR_CHUNKS_PER_ENTITY_EVENT) break;
            class_3218 targetWorld = entry.getValue();
            if (!targetWorld.method_14178().method_12123(key.cx(), key.cz())) continue;
            double x = (key.cx() << 4) + localX;
            double z = (key.cz() << 4) + localZ;
            class_238 box = new class_238(x - 0.6, y - 0.6, z - 0.6, x + 0.6, y + 2.6, z + 0.6);
            for (class_1531 mirrorStand : targetWorld.method_18023(class_1299.field_6131, box, e -> e.method_5752().contains("mirrored_copy"))) {
                mirrorStand.method_31472();
            }
        }
    }

    /**
     * Записывает новое состояние блока в шаблон и ставит задачи на ту же локальную
     * позицию во всех остальных загруженных чанках измерения.
     */
    private static void processBlockChange(class_3218 sourceWorld, class_2338 pos, class_2680 newState) {
        // Records one block state into the template and fans it out; the early returns below leave
        // both the template and the other chunks untouched.
        if (!isMirroredDimension(sourceWorld)) return;
        if (isSyntheticVoidPlatform(sourceWorld, pos)) return;

        class_2248 block = newState.method_26204();
        // The field_10008 block is never recorded.
        if (block == class_2246.field_10008) return;

        // The field_10316 block is never recorded.
        if (isPortalIgnition(newState)) return;

        // floorMod gives 0–15 for negative coordinates too: x = -17 gives local 15.
        int lx = Math.floorMod(pos.method_10263(), 16);
        int lz = Math.floorMod(pos.method_10260(), 16);
        int ly = pos.method_10264();

        String dimKey = sourceWorld.method_27983().method_29177().toString();
        LocalPos localKey = new LocalPos(dimKey, lx, ly, lz);

        class_2680 oldState = CHUNK_TEMPLATE.get(localKey);

        // Воздух на месте подожжённого TNT не записываем: блок ещё должен взорваться в копиях.
        if (newState.method_26215()) {
            Long ignitedUntil = IGNITED_TNT_LOCALS.get(localKey);
            if (ignitedUntil != null && sourceWorld.method_8503().method_3780() < ignitedUntil) return;
            if (oldState != null && oldState.method_27852(class_2246.field_10375) && hasPrimedTntAt(sourceWorld, pos)) {
                return;
            }
        }

        if (oldState != null) {
            // An unchanged state enqueues nothing.
            if (oldState.equals(newState)) return;
            // Toggles of the listed block types are not copied once the block is in the template;
            // the first recording stores whatever state the block has.
            if (isTogglingExcludedInteractable(oldState, newState)) return;
        } else if (CHUNK_TEMPLATE.size() >= MAX_TEMPLATE_ENTRIES) {
            warnThrottled("template_cap", "[MirrorMod] Достигнут лимит шаблона (" + MAX_TEMPLATE_ENTRIES + " записей). Новые блоки больше не запоминаются. Очисти: /mirrormod clear");
            return;
        }

        // === Записываем в шаблон ===
        CHUNK_TEMPLATE.put(localKey, newState);
        // Sign data is read from the world right after the change; any other block drops data
        // stored for this position.
        if (newState.method_26204() instanceof class_2478) {
            class_2586 be = sourceWorld.method_8321(pos);
            if (be instanceof class_2625) {
                CHUNK_TEMPLATE_NBT.put(localKey, sanitizeBlockEntityNbt(be.method_38244()));
            }
        } else {
            CHUNK_TEMPLATE_NBT.remove(localKey);
        }
        // A record stays only while the position is still a class_2387 block.
        if (!(newState.method_26204() instanceof class_2387)) {
            CHUNK_TEMPLATE_JUKEBOX.remove(localKey);
        }

        // Redstone blocks are tied to the chunk they were placed in, which pollRedstoneComponents
        // then watches.
        if (isWatchedRedstoneBlock(block)) {
            REDSTONE_SOURCES.put(localKey, new DimChunkPos(dimKey, pos.method_10263() >> 4, pos.method_10260() >> 4));
            REDSTONE_TEMPLATE.add(localKey);
        } else if (REDSTONE_TEMPLATE.remove(localKey)) {
            REDSTONE_LAST_STATE.keySet().removeIf(k -> k.local().equals(localKey));
            REDSTONE_SOURCES.remove(localKey);
        }
        markStateDirty();

        // Read back so sign data travels with the queued tasks.
        class_2487 nbt = CHUNK_TEMPLATE_NBT.get(localKey);
        int srcCx = pos.method_10263() >> 4;
        int srcCz = pos.method_10260() >> 4;
        // Every loaded chunk of the same dimension except the source chunk gets a task; a later
        // change at the same spot replaces an earlier unapplied task.
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos key = entry.getKey();
            if (!key.dimension().equals(dimKey) || (key.cx() == srcCx && key.cz() == srcCz)) continue;
            class_3218 targetWorld = entry.getValue();
            class_2338 targetPos = new class_2338(key.cx() * 16 + lx, ly, key.cz() * 16 + lz);
            enqueueBlockTask(key, new BlockTask(targetWorld, targetPos, newState, nbt));
        }
    }

    /**
     * Same fan-out as processBlockChange without block-entity data or template writes; used by the
     * redstone poll, which updates the template itself.
     */
    private static void enqueueChunkUpdates(String dimKey, int sourceCx, int sourceCz, LocalPos key, class_2680 newState) {
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos target = entry.getKey();
            if (!target.dimension().equals(dimKey) || (target.cx() == sourceCx && target.cz() == sourceCz)) continue;
            class_2338 targetPos = new class_2338(target.cx() * 16 + key.x(), key.y(), target.cz() * 16 + key.z());
            enqueueBlockTask(target, new BlockTask(entry.getValue(), targetPos, newState, null));
        }
    }

    // =====================================================================
    // ОЧЕРЕДЬ С ЛИМИТАМИ — при достижении лимита мод пишет в лог и
    // пропускает задачи.
    // =====================================================================

    private static void enqueueBlockTask(DimChunkPos target, BlockTask task) {
        // Over the cap the task is dropped with a throttled warning; the template still holds the
        // change for chunks that load later.
        if (PENDING_BLOCK_TASKS.get() >= MAX_PENDING_BLOCK_TASKS) {
            warnThrottled("pending_cap", "[MirrorMod] Очередь блоков переполнена (" + MAX_PENDING_BLOCK_TASKS + "). Часть изменений пропущена.");
            return;
        }
        Map<class_2338, BlockTask> chunkTasks = PENDING_BLOCKS_BY_CHUNK.computeIfAbsent(target, ignored -> new ConcurrentHashMap<>());
        class_2338 immutablePos = task.pos().method_10062();
        // put replaces any older task at the same position; the order queue and counter grow only
        // when the position is new, so the counter equals the number of map entries.
        BlockTask previous = chunkTasks.put(immutablePos, task);
        if (previous == null) {
            PENDING_BLOCK_ORDER.computeIfAbsent(target, ignored -> new ConcurrentLinkedQueue<>()).add(immutablePos);
            PENDING_BLOCK_TASKS.incrementAndGet();
        }
        // A chunk is appended to CHUNK_ORDER only the first time it gets work.
        if (QUEUED_CHUNK_KEYS.add(target)) {
            CHUNK_ORDER.add(target);
        }
    }

    private static void finishChunk(DimChunkPos finished) {
        // Called only with the key just peeked at the head of CHUNK_ORDER, so poll removes that
        // key.
        CHUNK_ORDER.poll();
        QUEUED_CHUNK_KEYS.remove(finished);
        Map<class_2338, BlockTask> removed = PENDING_BLOCKS_BY_CHUNK.remove(finished);
        if (removed != null) PENDING_BLOCK_TASKS.addAndGet(-removed.size());
        PENDING_BLOCK_ORDER.remove(finished);
        releaseChunkTicket(finished);
    }

    private static void acquireChunkTicket(DimChunkPos key, class_3218 world) {
        class_1923 chunk = new class_1923(key.cx(), key.cz());
        // Ticket keyed by the chunk position; the world is stored so the same ticket can be
        // removed later.
        world.method_14178().method_17297(MIRROR_TICKET, chunk, TICKET_RADIUS, chunk);
        TICKETED_CHUNKS.put(key, world);
    }

    private static void releaseChunkTicket(DimChunkPos key) {
        // Only chunks ticketed by this class are released; a chunk never ticketed is ignored.
        class_3218 world = TICKETED_CHUNKS.remove(key);
        if (world == null) return;
        class_1923 chunk = new class_1923(key.cx(), key.cz());
        world.method_14178().method_17300(MIRROR_TICKET, chunk, TICKET_RADIUS, chunk);
    }

    /**
     * Returns false when the key is already present; when the set reaches 200,000 it is emptied
     * first, so sources seen before that point can be copied into the same chunks again.
     */
    private static boolean rememberSpawnedMirror(String mirrorKey) {
        if (SPAWNED_ENTITY_MIRRORS.size() >= MAX_SPAWNED_MIRROR_KEYS) {
            // Вместо поиска самых старых ключей реестр очищается целиком.
            SPAWNED_ENTITY_MIRRORS.clear();
            warnThrottled("mirror_keys", "[MirrorMod] Реестр созданных копий переполнен и очищен.");
        }
        return SPAWNED_ENTITY_MIRRORS.add(mirrorKey);
    }

    // =====================================================================
    // ТАБЛИЧКИ И ПРОИГРЫВАТЕЛИ
    // =====================================================================

    private static void watchSign(class_3218 world, class_2338 pos) {
        // Key format matches SIGN_WATCH_LIST; a sign that has no block entity starts from an empty
        // compound, so its first text counts as a change.
        String key = world.method_27983().method_29177() + "@" + pos.method_10063();
        class_2586 blockEntity = world.method_8321(pos);
        class_2487 initialNbt = blockEntity != null ? sanitizeBlockEntityNbt(blockEntity.method_38244()) : new class_2487();
        SIGN_WATCH_LIST.put(key, new SignWatch(world, pos.method_10062(), initialNbt, SIGN_WATCH_TICKS));
    }

    /**
     * Stores the text in the template, adds the block state only when the position has no entry
     * yet, and loads the text directly into existing class_2625 copies in loaded, ready chunks
     * without queueing.
     */
    private static void mirrorSignText(class_3218 world, class_2338 pos, class_2487 nbt) {
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();
        String dimension = world.method_27983().method_29177().toString();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        CHUNK_TEMPLATE_NBT.put(templateKey, nbt);
        CHUNK_TEMPLATE.putIfAbsent(templateKey, world.method_8320(pos));
        markStateDirty();
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)
                    || (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ)) continue;
            class_3218 chunkWorld = entry.getValue();
            if (!chunkWorld.method_14178().method_12123(chunkKey.cx(), chunkKey.cz())) continue;
            class_2338 mirrorPos = new class_2338((chunkKey.cx() << 4) + localX, y, (chunkKey.cz() << 4) + localZ);
            class_2586 mirrorBlockEntity = chunkWorld.method_8321(mirrorPos);
            // Chunks whose copy is not a sign are skipped; the text still reaches them through the
            // template when their blocks are applied.
            if (!(mirrorBlockEntity instanceof class_2625)) continue;
            try {
                mirrorBlockEntity.method_11014(nbt);
            } catch (Exception e) {
                LOGGER.warn("[MirrorMod] Пропущен некорректный текст таблички на {}: {}", mirrorPos, e.toString());
                continue;
            }
            mirrorBlockEntity.method_5431();
            chunkWorld.method_14178().method_14128(mirrorPos);
        }
    }

    /**
     * Reads slot 0 of the source jukebox, stores or removes the record in the template, records
     * the current block state and queues one task per other loaded chunk, each with its own stack
     * copy.
     */
    private static void mirrorJukebox(class_3218 world, class_2338 pos) {
        if (!isMirroredDimension(world)) return;
        class_2586 sourceEntity = world.method_8321(pos);
        if (!(sourceEntity instanceof class_2619 sourceJukebox)) return;
        class_1799 record = sourceJukebox.method_5438(0).method_7972();
        int localX = Math.floorMod(pos.method_10263(), 16);
        int localZ = Math.floorMod(pos.method_10260(), 16);
        int y = pos.method_10264();
        String dimension = world.method_27983().method_29177().toString();
        LocalPos templateKey = new LocalPos(dimension, localX, y, localZ);
        if (record.method_7960()) {
            CHUNK_TEMPLATE_JUKEBOX.remove(templateKey);
        } else {
            CHUNK_TEMPLATE_JUKEBOX.put(templateKey, record.method_7972());
        }
        CHUNK_TEMPLATE.put(templateKey, world.method_8320(pos));
        markStateDirty();
        int centerChunkX = pos.method_10263() >> 4;
        int centerChunkZ = pos.method_10260() >> 4;
        for (Map.Entry<DimChunkPos, class_3218> entry : LOADED_CHUNK_WORLDS.entrySet()) {
            DimChunkPos chunkKey = entry.getKey();
            if (!chunkKey.dimension().equals(dimension)
                    || (chunkKey.cx() == centerChunkX && chunkKey.cz() == centerChunkZ)) continue;
            JUKEBOX_TASK_QUEUE.add(new JukeboxTask(entry.getValue(), chunkKey.cx(), chunkKey.cz(), localX, y,
                    localZ, record.method_7972()));
        }
    }

    /**
     * Only touches positions whose state is class_2387 with a class_2619 entity; the
     * class_2387.field_11180 property follows whether a record is inside.
     */
    private static void applyJukeboxRecord(class_3218 world, class_2338 mirrorPos, class_1799 record) {
        class_2680 mirrorState = world.method_8320(mirrorPos);
        if (!(mirrorState.method_26204() instanceof class_2387)) return;
        if (!(world.method_8321(mirrorPos) instanceof class_2619 mirrorJukebox)) return;
        // Empty record: nothing to do when the copy is already empty with the property false,
        // otherwise the slot is cleared and the property set to false.
        if (record.method_7960()) {
            if (mirrorJukebox.method_5438(0).method_7960() && !mirrorState.method_11654(class_2387.field_11180)) return;
            mirrorJukebox.method_5447(0, class_1799.field_8037);
            mirrorJukebox.method_5431();
            world.method_8652(mirrorPos, mirrorState.method_11657(class_2387.field_11180, false), FAST_FLAG);
            world.method_14178().method_14128(mirrorPos);
            return;
        }
        // Non-empty record: skipped when the copy already holds an equal stack with the property
        // true, otherwise the stack is placed, the property set and method_49212 called.
        if (class_1799.method_7973(mirrorJukebox.method_5438(0), record)
                && mirrorState.method_11654(class_2387.field_11180)) return;
        mirrorJukebox.method_5447(0, record.method_7972());
        world.method_8652(mirrorPos, mirrorState.method_11657(class_2387.field_11180, true), FAST_FLAG);
        mirrorJukebox.method_49212();
        mirrorJukebox.method_5431();
        world.method_14178().method_14128(mirrorPos);
    }

    // =====================================================================
    // РЕДСТОУН И ЖИДКОСТИ
    // =====================================================================

    private static boolean isWatchedRedstoneBlock(class_2248 block) {
        // The three block types polled for state changes; also decides which template entries keep
        // a source chunk on load.
        return block == class_2246.field_10282 || block == class_2246.field_10377 || block == class_2246.field_10450;
    }

    /** Обходит пары «редстоун-блок шаблона × загруженный чанк» по кругу и переносит изменения из чанка-источника. */
    private static void pollRedstoneComponents() {
        // Walks key × chunk pairs through persistent cursors, but only the pair whose chunk is the
        // key's source chunk is read; a change seen there is written to the template and queued to
        // all other chunks.
        if (REDSTONE_TEMPLATE.isEmpty() || LOADED_CHUNK_WORLDS.isEmpty()) return;
        List<LocalPos> keys = new ArrayList<>(REDSTONE_TEMPLATE);
        List<Map.Entry<DimChunkPos, class_3218>> chunks = new ArrayList<>(LOADED_CHUNK_WORLDS.entrySet());
        if (keys.isEmpty() || chunks.isEmpty()) return;
        if (redstoneKeyCursor >= keys.size()) redstoneKeyCursor = 0;
        if (redstoneChunkCursor >= chunks.size()) redstoneChunkCursor = 0;
        long start = System.nanoTime();
        // Example: 3 keys and 50 chunks make 150 pairs, of which 3 are read; the walk stops early
        // when the 3 ms budget runs out.
        long totalPairs = (long) keys.size() * chunks.size();
        long visited = 0L;
        while (visited < totalPairs && System.nanoTime() - start < MAX_NANO_TIME_REDSTONE) {
            LocalPos local = keys.get(redstoneKeyCursor);
            Map.Entry<DimChunkPos, class_3218> chunkEntry = chunks.get(redstoneChunkCursor);
            visited++;
            // The chunk cursor advances first and wraps into the next key, so consecutive ticks
            // continue the same walk.
            redstoneChunkCursor++;
            if (redstoneChunkCursor >= chunks.size()) {
                redstoneChunkCursor = 0;
                redstoneKeyCursor = (redstoneKeyCursor + 1) % keys.size();
            }
            DimChunkPos chunkKey = chunkEntry.getKey();
            DimChunkPos sourceChunk = REDSTONE_SOURCES.get(local);
            if (sourceChunk == null || !sourceChunk.equals(chunkKey)
                    || !chunkKey.dimension().equals(local.dimension())) continue;
            class_3218 world = chunkEntry.getValue();
            if (!world.method_14178().method_12123(chunkKey.cx(), chunkKey.cz())
                    || world.method_31601(local.y())) continue;
            class_2338 worldPos = new class_2338((chunkKey.cx() << 4) + local.x(), local.y(),
                    (chunkKey.cz() << 4) + local.z());
            class_2680 actualState = world.method_8320(worldPos);
            // A source position no longer holding a redstone block is ignored here; its template
            // entry changes only through processBlockChange.
            if (!isWatchedRedstoneBlock(actualState.method_26204())) continue;
            RedstoneWatchKey watchKey = new RedstoneWatchKey(local, chunkKey.cx(), chunkKey.cz());
            class_2680 lastState = REDSTONE_LAST_STATE.get(watchKey);
            // The first sighting sets the baseline without propagating, so loading does not resend
            // unchanged states.
            if (lastState == null) {
                REDSTONE_LAST_STATE.put(watchKey, actualState);
                continue;
            }
            if (lastState.equals(actualState)) continue;
            REDSTONE_LAST_STATE.put(watchKey, actualState);
            CHUNK_TEMPLATE.put(local, actualState);
            markStateDirty();
            enqueueChunkUpdates(local.dimension(), chunkKey.cx(), chunkKey.cz(), local, actualState);
        }
    }

    /** Обход растекающейся жидкости в ширину: каждая новая клетка воды/лавы попадает в шаблон. */
    private static void pollFluidWatches() {
        // Advances each watch by at most 24 cells and all watches by at most 48 cells per tick,
        // retiring watches that ran out of ticks, frontier or the 2,048 confirmed cells.
        if (FLUID_WATCH_LIST.isEmpty()) return;
        long start = System.nanoTime();
        List<FluidFlowWatch> finished = new ArrayList<>();
        int globalProcessed = 0;
        for (FluidFlowWatch watch : FLUID_WATCH_LIST) {
            if (globalProcessed >= FLUID_GLOBAL_BLOCK_BUDGET) break;
            watch.ticksLeft--;
            if (watch.ticksLeft <= 0 || watch.frontier.isEmpty() || watch.confirmed.size() >= FLUID_WATCH_MAX_CONFIRMED) {
                finished.add(watch);
                continue;
            }
            // Past the time budget the remaining watches still age by one tick but do no search.
            if (System.nanoTime() - start >= MAX_NANO_TIME_FLUID) continue;
            int processed = 0;
            // Cells requeued during this pass land behind this limit, so a cell is read at most
            // once per tick.
            int frontierSizeAtStart = watch.frontier.size();
            while (processed < FLUID_WATCH_BUDGET_PER_TICK && globalProcessed < FLUID_GLOBAL_BLOCK_BUDGET
                    && processed < frontierSizeAtStart && !watch.frontier.isEmpty()) {
                class_2338 pos = watch.frontier.poll();
                processed++;
                globalProcessed++;
                if (pos == null) break;
                watch.queued.remove(pos);
                // Cells more than 32 blocks from the origin on any axis, at heights the world
                // rejects or in chunks not ready are dropped from the search.
                if (Math.abs(pos.method_10263() - watch.origin.method_10263()) > FLUID_WATCH_MAX_RADIUS
                        || Math.abs(pos.method_10264() - watch.origin.method_10264()) > FLUID_WATCH_MAX_RADIUS
                        || Math.abs(pos.method_10260() - watch.origin.method_10260()) > FLUID_WATCH_MAX_RADIUS
                        || watch.world.method_31601(pos.method_10264())
                        || !watch.world.method_14178().method_12123(pos.method_10263() >> 4, pos.method_10260() >> 4)) {
                    continue;
                }
                class_2680 actualState = watch.world.method_8320(pos);
                boolean isFluidBlock = actualState.method_26204() == class_2246.field_10382
                        || actualState.method_26204() == class_2246.field_10164;
                // Cells that are not fluid yet are queued again for a later tick. They and cells
                // already confirmed do not spread the search.
                if (!isFluidBlock) {
                    watch.queued.add(pos);
                    watch.frontier.add(pos);
                    continue;
                }
                if (!watch.confirmed.add(pos)) continue;
                int localX = Math.floorMod(pos.method_10263(), 16);
                int localZ = Math.floorMod(pos.method_10260(), 16);
                LocalPos local = new LocalPos(watch.dimension, localX, pos.method_10264(), localZ);
                class_2680 knownState = CHUNK_TEMPLATE.get(local);
                // Only cells that differ from the template are recorded, which also fans them out
                // to the other chunks.
                if (knownState == null || !knownState.equals(actualState)) {
                    processBlockChange(watch.world, pos, actualState);
                }
                if (watch.confirmed.size() >= FLUID_WATCH_MAX_CONFIRMED) break;
                // New fluid cells push their six neighbours unless already confirmed or queued.
                for (class_2350 direction : class_2350.values()) {
                    class_2338 neighbor = pos.method_10093(direction);
                    if (!watch.confirmed.contains(neighbor) && watch.queued.add(neighbor)) {
                        watch.frontier.add(neighbor);
                    }
                }
            }
        }
        if (!finished.isEmpty()) FLUID_WATCH_LIST.removeAll(finished);
    }

    // =====================================================================
    // SAVED-DATA — сохранение шаблона на диск
    // =====================================================================

    private static void loadPersistentState(net.minecraft.server.MinecraftServer server) {
        try {
            class_3218 overworld = server.method_30002();
            if (overworld == null) return;
            // Reads the mirrormod entry through readStateNbt, or creates an empty MirrorState when
            // there is none.
            MIRROR_STATE = overworld.method_17983()
                    .method_17924(MirrorMod::readStateNbt, MirrorState::new, MOD_ID);
            MIRROR_STATE.method_80();
        } catch (Exception e) {
            LOGGER.error("[MirrorMod] Не удалось загрузить сохранённое состояние", e);
            // After a failure the state stays null and neither tick saves nor stop snapshots run.
            MIRROR_STATE = null;
        }
    }

    /**
     * Fills the given compound and returns it: version, switch, one entry per template position
     * with optional BlockEntity, RsCx/RsCz and Record, then the void-world table.
     */
    private static class_2487 writeStateNbt(class_2487 nbt) {
        nbt.method_10569("SchemaVersion", TEMPLATE_SCHEMA_VERSION);
        nbt.method_10556("Enabled", MIRRORING_ENABLED);
        class_2499 template = new class_2499();
        for (Map.Entry<LocalPos, class_2680> entry : CHUNK_TEMPLATE.entrySet()) {
            LocalPos local = entry.getKey();
            class_2487 blockNbt = new class_2487();
            blockNbt.method_10582("Dim", local.dimension());
            blockNbt.method_10569("X", local.x());
            blockNbt.method_10569("Y", local.y());
            blockNbt.method_10569("Z", local.z());
            blockNbt.method_10566("State", class_2512.method_10686(entry.getValue()));
            class_2487 be = CHUNK_TEMPLATE_NBT.get(local);
            if (be != null) blockNbt.method_10566("BlockEntity", be.method_10553());
            DimChunkPos redstoneSource = REDSTONE_SOURCES.get(local);
            if (redstoneSource != null) {
                // Без координат источника редстоун-блок после загрузки не отслеживается.
                blockNbt.method_10569("RsCx", redstoneSource.cx());
                blockNbt.method_10569("RsCz", redstoneSource.cz());
            }
            class_1799 record = CHUNK_TEMPLATE_JUKEBOX.get(local);
            if (record != null && !record.method_7960()) {
                blockNbt.method_10566("Record", record.method_7953(new class_2487()));
            }
            template.add(blockNbt);
        }
        nbt.method_10566("Template", template);
        class_2499 voidWorlds = new class_2499();
        for (Map.Entry<String, Integer> entry : VOID_WORLD_SLOTS.entrySet()) {
            class_2487 stored = new class_2487();
            stored.method_10582("Name", entry.getKey());
            stored.method_10569("Slot", entry.getValue());
            UUID owner = VOID_WORLD_OWNERS.get(entry.getKey());
            // Owner is written only when present; names without one load back as unowned.
            if (owner != null) stored.method_25927("Owner", owner);
            voidWorlds.add(stored);
        }
        nbt.method_10566("VoidWorlds", voidWorlds);
        return nbt;
    }

    private static MirrorState readStateNbt(class_2487 nbt) {
        MirrorState state = new MirrorState();
        try {
            // A missing Enabled key reads as enabled.
            MIRRORING_ENABLED = !nbt.method_10545("Enabled") || nbt.method_10577("Enabled");
            // A missing version reads as 0, so such a save keeps its void worlds but loses its
            // template.
            int schema = nbt.method_10573("SchemaVersion", 3) ? nbt.method_10550("SchemaVersion") : 0;
            // Шаблон старого формата пропускается, void-миры загружаются всегда.
            class_2499 template = schema >= TEMPLATE_SCHEMA_VERSION ? nbt.method_10554("Template", 10) : new class_2499();
            for (int i = 0; i < template.size(); i++) {
                class_2487 blockNbt = template.method_10602(i);
                LocalPos local = new LocalPos(blockNbt.method_10558("Dim"), blockNbt.method_10550("X"), blockNbt.method_10550("Y"), blockNbt.method_10550("Z"));
                class_2680 blockState = class_2512.method_10681(class_7923.field_41175.method_46771(), blockNbt.method_10562("State"));
                // Unreadable states, which read as air under another name, are dropped. Air entries
                // stay, so chunks loading later lose the blocks that were removed.
                if (blockState == null || blockState.method_26215()
                        && !blockNbt.method_10562("State").method_10558("Name").equals("minecraft:air")) continue;
                CHUNK_TEMPLATE.put(local, blockState);
                if (blockNbt.method_10573("BlockEntity", 10)) CHUNK_TEMPLATE_NBT.put(local, blockNbt.method_10562("BlockEntity"));
                if (blockNbt.method_10573("Record", 10)) {
                    class_1799 record = class_1799.method_7915(blockNbt.method_10562("Record"));
                    if (!record.method_7960()) CHUNK_TEMPLATE_JUKEBOX.put(local, record);
                }
                // A redstone entry is polled again only when its source chunk coordinates were
                // saved.
                if (isWatchedRedstoneBlock(blockState.method_26204()) && blockNbt.method_10573("RsCx", 3) && blockNbt.method_10573("RsCz", 3)) {
                    REDSTONE_TEMPLATE.add(local);
                    REDSTONE_SOURCES.put(local, new DimChunkPos(local.dimension(), blockNbt.method_10550("RsCx"), blockNbt.method_10550("RsCz")));
                }
            }
            class_2499 loadedVoidWorlds = nbt.method_10554("VoidWorlds", 10);
            for (int i = 0; i < loadedVoidWorlds.size(); i++) {
                class_2487 stored = loadedVoidWorlds.method_10602(i);
                String name = stored.method_10558("Name");
                int slot = stored.method_10550("Slot");
                // Entries with an empty name or a negative slot are skipped.
                if (name.isEmpty() || slot < 0) continue;
                // The first entry to claim a slot wins; a later name on the same slot gets no slot
                // here.
                if (VOID_SLOT_OWNERS.putIfAbsent(slot, name) == null) VOID_WORLD_SLOTS.put(name, slot);
                if (stored.method_25928("Owner")) VOID_WORLD_OWNERS.put(name, stored.method_25926("Owner"));
            }
            // Миры с владельцем, но без слота (слот был занят), получают новый слот.
            for (String name : new ArrayList<>(VOID_WORLD_OWNERS.keySet())) {
                // allocateVoidSlot probes from the name's hash and marks the state dirty, so the
                // new slot is saved next tick.
                if (!VOID_WORLD_SLOTS.containsKey(name)) allocateVoidSlot(name);
            }
        } catch (Exception e) {
            // Entries read before the exception stay loaded; the rest of the data is skipped.
            LOGGER.error("[MirrorMod] Повреждённые сохранённые данные, часть шаблона пропущена", e);
        }
        return state;
    }

    /**
     * No dimension filter: while enabled, every non-null world is mirrored, including the void
     * dimension.
     */
    private static boolean isMirroredDimension(class_3218 world) { return MIRRORING_ENABLED && world != null; }

    // =====================================================================
    // Пол площадок void-измерения не зеркалируется.
    // =====================================================================

    private static boolean isSyntheticVoidPlatform(class_3218 world, class_2338 pos) {
        if (world == null) return false;
        if (!world.method_27983().method_29177().equals(new class_2960(MOD_ID, "void"))) return false;
        // Only y = 63, the platform layer under VOID_FLOOR_Y, can be a platform cell.
        if (pos.method_10264() != VOID_FLOOR_Y - 1) return false;
        // floorDiv picks the nearest grid cell, so cells west and north of a centre count too. For
        // example, x = 8191 gives gridX 1, centre 8192 and distance 1, within radius 2.
        int gridX = Math.floorDiv(pos.method_10263() + VOID_SLOT_SPACING / 2, VOID_SLOT_SPACING);
        int gridZ = Math.floorDiv(pos.method_10260() + VOID_SLOT_SPACING / 2, VOID_SLOT_SPACING);
        // Positions outside the 32 × 32 grid are never platforms; x = -3 gives gridX 0 and centre
        // 0, distance 3 > 2, so it is not one either.
        if (gridX < 0 || gridX >= VOID_GRID_SIZE || gridZ < 0 || gridZ >= VOID_GRID_SIZE) return false;
        int centerX = gridX * VOID_SLOT_SPACING;
        int centerZ = gridZ * VOID_SLOT_SPACING;
        return Math.abs(pos.method_10263() - centerX) <= VOID_PLATFORM_RADIUS
                && Math.abs(pos.method_10260() - centerZ) <= VOID_PLATFORM_RADIUS;
    }

    // =====================================================================
    // ФИЛЬТРЫ
    // =====================================================================

    private static boolean isPistonRelatedBlock(class_2248 block) {
        // These states are written with QUIET_FLAG; field_10008 is listed though applyBlockTask
        // never places it.
        return block == class_2246.field_10560 || block == class_2246.field_10615
                || block == class_2246.field_10379 || block == class_2246.field_10008;
    }
    /**
     * True only when the block type stays the same and it is one of five block classes, so type
     * changes are always recorded.
     */
    private static boolean isTogglingExcludedInteractable(class_2680 oldState, class_2680 newState) {
        class_2248 oldBlock = oldState.method_26204();
        if (oldBlock != newState.method_26204()) return false;
        // Переключение таких блоков (открыть/закрыть, нажать) в копии не переносим.
        return oldBlock instanceof class_2269 || oldBlock instanceof class_2323
                || oldBlock instanceof class_2349 || oldBlock instanceof class_2533
                || oldBlock instanceof class_2401;
    }

    /**
     * Used by processBlockChange to refuse field_10316 states.
     */
    private static boolean isPortalIgnition(class_2680 newState) {
        return newState.method_26204() == class_2246.field_10316;
    }

    private static boolean hasPrimedTntAt(class_3218 world, class_2338 pos) {
        // Box from 0.3 outside the block on every side, 1.6 blocks across; any
        // class_1299.field_6063 entity inside counts.
        class_238 box = new class_238(
                pos.method_10263() - 0.3, pos.method_10264() - 0.3, pos.method_10260() - 0.3,
                pos.method_10263() + 1.3, pos.method_10264() + 1.3, pos.method_10260() + 1.3);
        return !world.method_18023(class_1299.field_6063, box, entity -> true).isEmpty();
    }

    private static class_2487 sanitizeBlockEntityNbt(class_2487 nbt) {
        // Works on a copy, leaving the live block entity's NBT untouched; without the coordinates,
        // equal text at different positions compares equal.
        class_2487 copy = nbt.method_10553();
        copy.method_10551("x");
        copy.method_10551("y");
        copy.method_10551("z");
        copy.method_10551("id");
        return copy;
    }

    /**
     * Last log time in milliseconds per warning key.
     */
    private static final Map<String, Long> LAST_WARN = new ConcurrentHashMap<>();

    private static void warnThrottled(String key, String message) {
        // Example: a warning logged at 0 s is suppressed at 20 s and logged again at 31 s.
        long now = System.currentTimeMillis();
        Long last = LAST_WARN.get(key);
        if (last != null && now - last < 30_000) return; // не больше раза в 30 сек
        LAST_WARN.put(key, now);
        LOGGER.warn(message);
    }

    // =====================================================================
    // ОЧИСТКА ВСЕХ СТРУКТУР
    // =====================================================================
    private static void clearData(boolean clearLoadedWorldRefs) {
        // Tickets are removed first while the worlds are still known; a failure on one chunk does
        // not stop the rest.
        for (Map.Entry<DimChunkPos, class_3218> ticket : TICKETED_CHUNKS.entrySet()) {
            try {
                class_1923 chunk = new class_1923(ticket.getKey().cx(), ticket.getKey().cz());
                ticket.getValue().method_14178().method_17300(MIRROR_TICKET, chunk, TICKET_RADIUS, chunk);
            } catch (Exception ignored) { }
        }
        TICKETED_CHUNKS.clear();
        CHUNK_TEMPLATE.clear();
        CHUNK_TEMPLATE_NBT.clear();
        CHUNK_TEMPLATE_JUKEBOX.clear();
        REDSTONE_TEMPLATE.clear();
        PENDING_BLOCKS_BY_CHUNK.clear();
        PENDING_BLOCK_ORDER.clear();
        CHUNK_ORDER.clear();
        QUEUED_CHUNK_KEYS.clear();
        PENDING_BLOCK_TASKS.set(0);
        ENTITY_TASK_QUEUE.clear();
        PENDING_EXPLOSIONS.clear();
        QUEUED_ENTITY_MIRRORS.clear();
        SPAWNED_ENTITY_MIRRORS.clear();
        ENTITY_TASK_COUNT.set(0);
        IGNITED_TNT_LOCALS.clear();
        MIRROR_EXPLODED_CHUNKS.clear();
        tntExplosionsThisTick = 0;
        JUKEBOX_TASK_QUEUE.clear();
        SIGN_WATCH_LIST.clear();
        // При старте сервера уже загруженные чанки остаются в списке, чтобы на них наложился шаблон.
        if (clearLoadedWorldRefs) {
            LOADED_CHUNK_WORLDS.clear();
        }
        REDSTONE_LAST_STATE.clear();
        REDSTONE_SOURCES.clear();
        redstoneKeyCursor = 0;
        redstoneChunkCursor = 0;
        MIRRORED_SPAWNER_POSITIONS.clear();
        // Void-world tables are cleared too; on start readStateNbt refills them from the save.
        VOID_WORLD_SLOTS.clear();
        VOID_SLOT_OWNERS.clear();
        VOID_WORLD_OWNERS.clear();
        FLUID_WATCH_LIST.clear();
        FLUID_PLACEMENT_QUEUE.clear();
        LAST_WARN.clear();
        // Resets the flag only on the thread running clearData.
        IS_MIRRORING.set(false);
    }
}
