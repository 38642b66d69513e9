// Stands in for Forge's launcher and the game: applies the mixins with the real Mixin library, constructs the mod, runs JEI.
package host;

import java.io.*;
import java.lang.instrument.ClassFileTransformer;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.ProtectionDomain;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;
import com.wellevo.fastjei.Fastjei;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.common.Internal;
import mezz.jei.library.startup.JeiStarter;

import net.bytebuddy.agent.ByteBuddyAgent;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.event.*;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;

import org.apache.logging.log4j.*;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.logging.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

public class Host extends MixinServiceAbstract implements IClassProvider, IClassBytecodeProvider, IGlobalPropertyService {
    // Static, as the service loader makes one instance for each service interface.
    private static final Map<IPropertyKey, Object> PROPERTIES = new ConcurrentHashMap<>();

    private record Key(String name) implements IPropertyKey {
    }

    // Registers the stacks and logs each callback, with the thread that runs it.
    public record Plugin(String uid, List<ItemStack> stacks) implements IModPlugin {
        private static final Logger LOGGER = LogManager.getLogger("Plugin");

        public ResourceLocation getPluginUid() {
            return new ResourceLocation(uid);
        }

        public void registerItemSubtypes() {
            LOGGER.info("{} registerItemSubtypes", uid);
        }

        public void registerIngredients(List<ItemStack> ingredients) {
            LOGGER.info("{} registerIngredients", uid);
            ingredients.addAll(stacks);
        }

        public void onRuntimeAvailable(IJeiRuntime jeiRuntime) {
            LOGGER.info("{} onRuntimeAvailable", uid);
        }
    }

    // Arguments: the search text, then the ingredients' names.
    public static void main(String[] args) {
        boot();
        Logger logger = LogManager.getLogger("Game");
        Minecraft minecraft = Minecraft.m_91087_();
        minecraft.f_91073_ = new ClientLevel();
        List<ItemStack> stacks = Arrays.stream(args).skip(1).map(name -> new ItemStack(name, 1)).toList();
        JeiStarter starter = new JeiStarter(List.of(new Plugin("game:ingredients", stacks), new Plugin("game:extras", List.of())));
        starter.start();
        frames(starter::isRunning);
        String text = args.length == 0 ? "" : args[0];
        logger.info("Search \"{}\" finds {}", text, Internal.getOptionalJeiRuntime().orElseThrow().search(text));
        logger.info("Frame drew {}", frame().drawn);
        minecraft.resourcePack = "reloaded";
        FMLJavaModLoadingContext.get().getModEventBus().post(new ModelEvent.BakingCompleted());
        logger.info("Frame after the resource reload drew {}", frame().drawn);
        starter.stop();
    }

    // Applies the mod's mixin configs to every class loaded from now on, then constructs the mod. Called once.
    public static void boot() {
        System.setProperty("org.apache.logging.log4j.level", "INFO");
        Minecraft.m_91087_(); // the thread that boots is the render thread
        MixinBootstrap.init();
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Mixins.addConfiguration("fastjei.mixins.json");
        Mixins.addConfiguration("fastjei.common.mixins.json");
        IMixinTransformer transformer = ((Host) MixinService.getService()).getInternal(IMixinTransformerFactory.class).createTransformer();
        MixinExtrasBootstrap.init();
        // Classes are changed by a Java agent, not by a transforming class loader as under Forge's
        // launcher, so any class loaded before this call keeps its unmixed bytes.
        ByteBuddyAgent.install().addTransformer(new ClassFileTransformer() {
            public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain domain, byte[] bytes) {
                // Classes that no mixin targets and that the transformer itself needs are left alone.
                if (loader == null || name.matches("(java|javax|jdk|sun|com/sun|org/(spongepowered|objectweb|junit)|com/(llamalad7|google)|net/bytebuddy|host)/.*")) {
                    return null;
                }
                try {
                    return transformer.transformClassBytes(name.replace('/', '.'), name.replace('/', '.'), bytes);
                } catch (Throwable t) {
                    t.printStackTrace(); // the JVM drops it without a word
                    return null;
                }
            }
        });
        new Fastjei();
    }

    public static ScreenEvent frame() {
        ScreenEvent event = new ScreenEvent();
        MinecraftForge.EVENT_BUS.post(event);
        LockSupport.parkNanos(1_000_000);
        return event;
    }

    // Runs the render thread's tasks one at a time, drawing a frame whenever there is none, until done.
    public static void frames(BooleanSupplier done) {
        long deadline = System.nanoTime() + 30_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                throw new IllegalStateException("Timed out drawing frames");
            }
            Runnable task = Minecraft.m_91087_().tasks.poll();
            if (task != null) {
                task.run();
            } else {
                frame();
            }
        }
    }

    public String getName() {
        return "FastJEI host";
    }

    public boolean isValid() {
        return true;
    }

    public IClassProvider getClassProvider() {
        return this;
    }

    public IClassBytecodeProvider getBytecodeProvider() {
        return this;
    }

    public ITransformerProvider getTransformerProvider() {
        return null;
    }

    public IClassTracker getClassTracker() {
        return null;
    }

    public IMixinAuditTrail getAuditTrail() {
        return null;
    }

    public Collection<String> getPlatformAgents() {
        return List.of();
    }

    public IContainerHandle getPrimaryContainer() {
        return new ContainerHandleVirtual(getName());
    }

    public InputStream getResourceAsStream(String name) {
        return Host.class.getClassLoader().getResourceAsStream(name);
    }

    protected ILogger createLogger(String name) {
        return new LoggerAdapterConsole(name);
    }

    public URL[] getClassPath() {
        return new URL[0];
    }

    public Class<?> findClass(String name) throws ClassNotFoundException {
        return findClass(name, true);
    }

    public Class<?> findClass(String name, boolean initialize) throws ClassNotFoundException {
        return Class.forName(name, initialize, Host.class.getClassLoader());
    }

    public Class<?> findAgentClass(String name, boolean initialize) throws ClassNotFoundException {
        return findClass(name, initialize);
    }

    public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
        return getClassNode(name, true, 0);
    }

    public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
        return getClassNode(name, runTransformers, 0);
    }

    public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
        try (InputStream in = getResourceAsStream(name.replace('.', '/') + ".class")) {
            if (in == null) {
                throw new ClassNotFoundException(name);
            }
            ClassNode node = new ClassNode();
            new ClassReader(in).accept(node, readerFlags);
            return node;
        }
    }

    public IPropertyKey resolveKey(String name) {
        return new Key(name);
    }

    public <T> T getProperty(IPropertyKey key) {
        return getProperty(key, null);
    }

    public void setProperty(IPropertyKey key, Object value) {
        PROPERTIES.put(key, value);
    }

    public <T> T getProperty(IPropertyKey key, T defaultValue) {
        return (T) PROPERTIES.getOrDefault(key, defaultValue);
    }

    public String getPropertyString(IPropertyKey key, String defaultValue) {
        return Objects.toString(PROPERTIES.get(key), defaultValue);
    }
}
