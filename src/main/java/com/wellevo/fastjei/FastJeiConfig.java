/*
 * Holds the mod's switches in static fields, filled from the properties file when the class
 * initializes and again on each load call. Every switch defaults to true and the plugin set to
 * empty.
 */
package com.wellevo.fastjei;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.resources.ResourceLocation;

/**
 * The mod's settings, read once from {@code config/fastjei.properties} in the game directory.
 */
public final class FastJeiConfig {

    public static boolean ASYNC_START;
    public static boolean PARALLEL_BUILD;
    public static boolean PARALLEL_TOOLTIPS;

    private static Set<String> renderThreadPlugins;

    static {
        load(Path.of("config", "fastjei.properties"));
    }

    private FastJeiConfig() {
    }

    /** Reads the settings from {@code file}. A missing file gives the defaults. */
    public static void load(final Path file) {
        final Properties properties = new Properties();
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                properties.load(reader);
            } catch (final IOException e) {
                // A file that exists but can't be read is an error, not a reason to use the
                // defaults; thrown from the static block, it fails class initialization.
                throw new UncheckedIOException(e);
            }
        }
        // Only "true", in any letter case, turns a switch on, so any other value switches it off.
        ASYNC_START = Boolean.parseBoolean(properties.getProperty("asyncStart", "true"));
        PARALLEL_BUILD = Boolean.parseBoolean(properties.getProperty("parallelBuild", "true"));
        PARALLEL_TOOLTIPS = Boolean.parseBoolean(properties.getProperty("parallelTooltips", "true"));
        // "a:b, c:d" gives {a:b, c:d}; the empty default splits to one empty id, which the filter
        // drops.
        renderThreadPlugins = Arrays.stream(properties.getProperty("renderThreadPlugins", "").split(","))
                .map(String::trim)
                .filter(id -> !id.isEmpty())
                .collect(Collectors.toSet());
    }

    public static boolean isRenderThreadPlugin(final ResourceLocation uid) {
        return renderThreadPlugins.contains(uid.toString());
    }
}
