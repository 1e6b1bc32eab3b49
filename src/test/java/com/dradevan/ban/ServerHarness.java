/*
 * Loads the plug-in into the stand-in server as it loads a jar from plugins/ (plugin.yml, main
 * class, onEnable on a temporary data folder) and types lines at its console, returning what they
 * printed once the scheduler has run its queue.
 */
package com.dradevan.ban;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import standin.Console;

final class ServerHarness implements AutoCloseable {

    private static final Pattern CASE_ID = Pattern.compile("#([A-Z0-9]{2}-[0-9A-F]{6})");

    final File pluginsDir;
    final File dataDir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    Server server;
    private Console console;

    /** settings are config.yml paths and values, set over the shipped config.yml before start. */
    ServerHarness(File pluginsDir, Object... settings) throws Exception {
        this.pluginsDir = pluginsDir;
        this.dataDir = new File(pluginsDir, "DradevanBan");
        if (settings.length > 0) {
            dataDir.mkdirs();
            File cfg = new File(dataDir, "config.yml");
            try (InputStream in = getClass().getResourceAsStream("/config.yml")) {
                Files.copy(in, cfg.toPath());
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(cfg);
            for (int i = 0; i < settings.length; i += 2) yaml.set((String) settings[i], settings[i + 1]);
            yaml.save(cfg);
        }
        start();
    }

    void start() throws Exception {
        server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8));
        var plugin = server.load(getClass().getClassLoader(), pluginsDir);
        server.getScheduler().runAndWait(() -> server.enable(plugin));
        console = new Console(server);
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output().length();
        for (String line : lines) console.handle(line);
        server.getScheduler().awaitAsync();
        server.getScheduler().runAndWait(() -> { });
        return output().substring(from);
    }

    /** Runs a line until its output satisfies the check, for answers from the web panel's thread. */
    String runUntil(String line, String expected) throws InterruptedException {
        String printed = "";
        for (int i = 0; i < 100 && !printed.contains(expected); i++) {
            Thread.sleep(50);
            printed = run(line);
        }
        return printed;
    }

    static void waitFor(BooleanSupplier check) throws InterruptedException {
        for (int i = 0; i < 100 && !check.getAsBoolean(); i++) Thread.sleep(50);
    }

    /** Fails with the whole output when a part is missing. */
    static void has(String printed, String... parts) {
        for (String part : parts) assertTrue(printed.contains(part), () -> "missing \"" + part + "\" in:\n" + printed);
    }

    static String caseId(String printed) {
        Matcher m = CASE_ID.matcher(printed);
        return m.find() ? m.group(1) : null;
    }

    @Override
    public void close() {
        server.stop();
    }
}
