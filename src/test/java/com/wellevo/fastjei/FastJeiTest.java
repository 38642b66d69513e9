/*
 * Checks the mod's behaviour through Host: background starts whose render-thread steps run as
 * Host.frames pumps tasks, parallel and sliced search-index builds that must answer like serial
 * ones, the batch render cache, cached stacks and config parsing. A root-logger appender records
 * each message as "thread: message", and static sets record which threads and FRAME values read
 * tooltips, so tests can assert where work ran. reset runs before each test and inside loops that
 * need a clean slate, clearing the recorders and restoring every config default.
 */
package com.wellevo.fastjei;

import static org.junit.jupiter.api.Assertions.*;

import com.wellevo.fastjei.gen3.CachedStack;
import host.Host.Plugin;
import host.Host;

import java.nio.file.*;
import java.util.*;
import java.util.concurrent.*;
import java.util.concurrent.atomic.*;
import java.util.concurrent.locks.LockSupport;

import mezz.jei.api.IModPlugin;
import mezz.jei.common.Internal;
import mezz.jei.forge.events.RuntimeEventSubscriptions;
import mezz.jei.gui.ingredients.*;
import mezz.jei.gui.search.*;
import mezz.jei.library.render.batch.ItemStackBatchRendererCache;
import mezz.jei.library.startup.*;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.*;
import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.*;
import org.apache.logging.log4j.core.appender.AbstractAppender;
import org.junit.jupiter.api.*;

class FastJeiTest {
    static final Minecraft MINECRAFT = Minecraft.m_91087_();
    static final List<String> LOG = new CopyOnWriteArrayList<>(); // "thread: message"
    static final Set<Thread> READERS = ConcurrentHashMap.newKeySet(); // of tooltips
    static final Set<Integer> FRAMES = ConcurrentHashMap.newKeySet(); // tooltips were read in
    static final AtomicInteger FRAME = new AtomicInteger();
    static final AtomicBoolean FAIL = new AtomicBoolean(); // fails the next tooltip read

    static {
        // Added to the root logger, so messages from the mod, the plugins and JEI's holder end up
        // in LOG with their thread name, which the assertions match on.
        AbstractAppender appender = new AbstractAppender("test", null, null, true, null) {
            public void append(LogEvent event) {
                LOG.add(event.getThreadName() + ": " + event.getMessage().getFormattedMessage());
            }
        };
        appender.start();
        ((Logger) LogManager.getRootLogger()).addAppender(appender);
    }

    @BeforeEach
    void reset() {
        // With no file at the relative path none, load sets every switch to true and leaves no
        // render-thread plugins, undoing fields a test assigned directly.
        FastJeiConfig.load(Path.of("none"));
        MINECRAFT.f_91073_ = new ClientLevel();
        MINECRAFT.overlay = null;
        LOG.clear();
        READERS.clear();
        FRAMES.clear();
    }

    static JeiStarter starter(IModPlugin... plugins) {
        return new JeiStarter(List.of(plugins));
    }

    @SuppressWarnings("unchecked")
    static List<IStopCallback> stopCallbacks(JeiStarter starter) throws ReflectiveOperationException {
        var field = JeiStarter.class.getDeclaredField("stopCallbacks");
        field.setAccessible(true);
        return (List<IStopCallback>) field.get(starter);
    }

    static List<ItemStack> stacks(int count) {
        List<ItemStack> stacks = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            stacks.add(new ItemStack("Item " + i, 1) {
                // Records the reading thread and the current FRAME, parks 0.1 ms so parallel reads
                // overlap, and answers by name length: "Item 0" has 6 characters and gives Even,
                // "Item 12" has 7 and gives Odd.
                public List<String> getTooltipLines() {
                    // getAndSet lets exactly one read fail, whichever stack or thread reaches it
                    // first, and the reads after it succeed.
                    if (FAIL.getAndSet(false)) {
                        throw new IllegalStateException("fails");
                    }
                    READERS.add(Thread.currentThread());
                    FRAMES.add(FRAME.get());
                    LockSupport.parkNanos(100_000);
                    return List.of(name.length() % 2 == 0 ? "Even" : "Odd");
                }
            });
        }
        return stacks;
    }

    static void config(String text) throws Exception {
        // Each call writes a fresh temp file, so keys missing from text take their defaults rather
        // than earlier values.
        FastJeiConfig.load(Files.writeString(Files.createTempFile("fastjei", ".properties"), text));
    }

    static List<?> search(ElementSearch search, String text) {
        return List.copyOf(search.getSearchResults(text));
    }

    @Test
    void startsInTheBackgroundWithTheRenderStepsOnTheRenderThread() {
        JeiStarter starter = starter(new Plugin("test:a", List.of()));
        starter.start();
        // start returns before JEI is running. Registration then logs from the FastJEI start
        // thread, while setRuntime and onRuntimeAvailable log from main, the thread that booted
        // Host.
        assertFalse(starter.isRunning());
        Host.frames(starter::isRunning);
        starter.stop();
        assertTrue(LOG.containsAll(List.of("FastJEI start: Starting JEI", "FastJEI start: test:a registerIngredients", "main: Runtime set",
                "main: test:a onRuntimeAvailable", "main: Verifying client recipes in " + MINECRAFT.f_91073_)));
    }

    @Test
    void startsOnTheCallerWithoutAWorldUnderAnOverlayOrWhenSwitchedOff() {
        // Each setUp alone must make start finish before it returns: no world, an overlay shown,
        // or asyncStart off.
        for (Runnable setUp : List.<Runnable>of(() -> MINECRAFT.f_91073_ = null, () -> MINECRAFT.overlay = new Overlay() { },
                () -> FastJeiConfig.ASYNC_START = false)) {
            reset();
            setUp.run();
            JeiStarter starter = starter();
            starter.start();
            assertTrue(starter.isRunning());
            starter.stop();
        }
    }

    @Test
    void stopDuringABackgroundStartRunsItsStopCallbacksOnce() throws ReflectiveOperationException {
        JeiStarter starter = starter();
        AtomicInteger stopped = new AtomicInteger();
        // The first callback throws, and stop must still run the second exactly once while the
        // background start is held up waiting on the render thread.
        stopCallbacks(starter).addAll(List.of(() -> {
            throw new IllegalStateException("fails");
        }, stopped::incrementAndGet));
        starter.start();
        // Up to setRuntime; the start then waits for the render thread.
        Host.frames(() -> Internal.getOptionalJeiRuntime().isPresent());
        starter.stop();
        assertEquals(1, stopped.get());
        assertTrue(Internal.getOptionalJeiRuntime().isEmpty());
    }

    @Test
    void aFailedBackgroundStartIsAbandonedThenRunsOnTheMainThreadUnlessStopped() throws ReflectiveOperationException {
        JeiStarter starter = starter(new Plugin("test:items", stacks(1)));
        AtomicInteger stopped = new AtomicInteger();
        stopCallbacks(starter).add(stopped::incrementAndGet);
        // The single failing tooltip read makes the background start fail; the starter then runs
        // the stop callbacks once and redoes the start on main.
        FAIL.set(true);
        starter.start();
        Host.frames(starter::isRunning);
        assertEquals(1, stopped.get());
        assertTrue(LOG.contains("main: Starting JEI"));
        starter.stop();

        reset();
        JeiStarter cancelled = starter(new Plugin("test:items", stacks(1)));
        FAIL.set(true);
        cancelled.start();
        Host.frames(() -> LOG.stream().anyMatch(line -> line.contains("failed")) && !MINECRAFT.tasks.isEmpty()); // the fallback is queued
        cancelled.stop();
        cancelled.start(); // in the background, while the old fallback is still queued
        Host.frames(cancelled::isRunning);
        cancelled.stop();
        // The fallback queued before the stop must not run after the restart, so no start was ever
        // logged from main.
        assertFalse(LOG.contains("main: Starting JEI"));
    }

    @Test
    void renderThreadPluginsHaveEveryCallbackOnTheRenderThread() throws Exception {
        // Only test:pinned is listed, so its callbacks log from main and test:free's log from the
        // start thread.
        config("renderThreadPlugins=test:pinned");
        JeiStarter starter = starter(new Plugin("test:pinned", List.of()), new Plugin("test:free", List.of()));
        starter.start();
        Host.frames(starter::isRunning);
        starter.stop();
        assertTrue(LOG.containsAll(List.of("main: test:pinned registerItemSubtypes", "main: test:pinned registerIngredients",
                "FastJEI start: test:free registerItemSubtypes", "FastJEI start: test:free registerIngredients")));
    }

    @Test
    void runtimeListenersGetEventsOnlyWhileARuntimeIsSet() {
        EventBus bus = new EventBus();
        AtomicInteger received = new AtomicInteger();
        new RuntimeEventSubscriptions(bus).register(ScreenEvent.class, event -> received.incrementAndGet());
        bus.post(new ScreenEvent());
        Internal.setRuntime(text -> List.of());
        bus.post(new ScreenEvent());
        Internal.setRuntime(null);
        // Only the post made while the runtime was set reached the listener, so received is 1.
        assertEquals(1, received.get());
    }

    @Test
    void searchIndexesAnswerLikeJeisOwnAndAreBuiltInParallelFrom128Infos() {
        List<IListElementInfo<?>> infos = new ArrayList<>();
        stacks(128).forEach(stack -> infos.add(new ListElementInfo(stack)));
        FastJeiConfig.PARALLEL_BUILD = false;
        ElementSearch jeis = new ElementSearch(new ElementPrefixParser(), infos);
        // With the serial build, every tooltip read happens on the test thread.
        assertEquals(Set.of(Thread.currentThread()), READERS);
        FastJeiConfig.PARALLEL_BUILD = true;
        ElementSearch built = new ElementSearch(new ElementPrefixParser(), infos);
        assertTrue(READERS.size() > 1);
        for (String text : List.of("item 12", "odd", "7", "", "none")) {
            assertEquals(search(jeis, text), search(built, text));
        }

        READERS.clear();
        // 127 infos are still built on the test thread alone, and rebuilding with all 128 goes
        // parallel, so 128 is where the parallel path begins.
        ElementSearch rebuilt = new ElementSearch(new ElementPrefixParser(), infos.subList(0, 127));
        assertEquals(Set.of(Thread.currentThread()), READERS);
        rebuilt.rebuildSearchIndexes(infos);
        assertTrue(READERS.size() > 1);
        assertEquals(search(jeis, "even"), search(rebuilt, "even"));
    }

    @Test
    void theStartWorkerReadsTooltipsOnTheRenderThreadInSlices() {
        JeiStarter starter = starter(new Plugin("test:items", stacks(200)));
        starter.start();
        // The done-check increments FRAME on each pass, so reads made in different passes leave
        // different values in FRAMES.
        Host.frames(() -> FRAME.incrementAndGet() > 0 && starter.isRunning());
        starter.stop();
        assertEquals(Set.of(Thread.currentThread()), READERS);
        // All 200 reads ran on the test thread, the render thread here, yet across several passes;
        // at 64 infos per slice, 200 infos make four slices of 64, 64, 64 and 8.
        assertTrue(FRAMES.size() > 1);
    }

    @Test
    void theBatchRenderCacheLoadsModelsAgainOnlyAfterTheModelsWereBaked() {
        List<ItemStack> apple = List.of(new ItemStack("Apple", 1));
        List<String> drawn = new ArrayList<>();
        ItemStackBatchRendererCache cache = new ItemStackBatchRendererCache();
        MINECRAFT.resourcePack = "old";
        cache.renderBatch(apple, drawn);
        MINECRAFT.resourcePack = "new";
        cache.renderBatch(apple, drawn);
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModelEvent.BakingCompleted());
        cache.renderBatch(apple, drawn);
        // drawn names the pack whose models were used. Changing resourcePack alone still draws
        // old/Apple, and only the BakingCompleted post, which bumps resourceGeneration, makes the
        // cache load new/Apple.
        assertEquals(List.of("old/Apple", "old/Apple", "new/Apple"), drawn);
    }

    @Test
    void aCachedStackIsUntouchedOnlyWhileItsCountAndTagStay() {
        ItemStack stack = new ItemStack("Apple", 1);
        CachedStack untagged = CachedStack.of(stack);
        assertTrue(untagged.untouched());
        stack.count = 2;
        assertFalse(untagged.untouched());
        stack.count = 1;
        stack.tag = new CompoundTag();
        assertFalse(untagged.untouched());
        CachedStack tagged = CachedStack.of(stack);
        // Changing the contents of the same tag object must also count as touched.
        stack.tag.values().put("damage", 2);
        assertFalse(tagged.untouched());
        // A stack whose m_41613_ throws must read as touched instead of passing the exception on.
        assertFalse(new CachedStack(new ItemStack("Apple", 1) {
            public int m_41613_() {
                throw new IllegalStateException("unreadable");
            }
        }, 1, null).untouched());
    }

    @Test
    void theConfigIsReadFromItsFileWithDefaultsWithoutOne() throws Exception {
        config("asyncStart=false\nparallelBuild=false\nparallelTooltips=false\nrenderThreadPlugins=a:b, c:d");
        assertFalse(FastJeiConfig.ASYNC_START || FastJeiConfig.PARALLEL_BUILD || FastJeiConfig.PARALLEL_TOOLTIPS);
        // The space after the comma is trimmed, so c:d matches.
        assertTrue(FastJeiConfig.isRenderThreadPlugin(new ResourceLocation("c:d")));
        reset();
        assertTrue(FastJeiConfig.ASYNC_START && FastJeiConfig.PARALLEL_BUILD && FastJeiConfig.PARALLEL_TOOLTIPS);
        assertFalse(FastJeiConfig.isRenderThreadPlugin(new ResourceLocation("c:d")));
    }
}
