/*
 * Stand-in for the Paper server (not a Minecraft server): it loads plug-ins from their plugin.yml,
 * keeps the players, the command map, the schedulers and the event bus that the plug-in reaches
 * through Bukkit, and prints to one console what players would see. standin.Console drives it.
 */
package org.bukkit;

import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;

import org.bukkit.command.CommandMap;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.yaml.snakeyaml.Yaml;

public final class Server {

    private final PrintStream out;
    private final Map<String, Player> online = Collections.synchronizedMap(new LinkedHashMap<>());
    private final Map<String, Player> seen = new ConcurrentHashMap<>();
    private final List<JavaPlugin> plugins = new ArrayList<>();
    private final CommandMap commandMap = new CommandMap();
    private final PluginManager pluginManager = new PluginManager();
    private final BukkitScheduler scheduler = new BukkitScheduler();
    private final ConsoleCommandSender console = new ConsoleCommandSender(this);

    public Server(PrintStream out) {
        this.out = out;
        Bukkit.setServer(this);
    }

    /** Loads every jar in the folder in its own class loader, then enables them. */
    public void loadPlugins(File pluginsDir) throws Exception {
        File[] jars = pluginsDir.listFiles((dir, name) -> name.endsWith(".jar"));
        if (jars == null) return;
        for (File jar : jars) {
            load(new URLClassLoader(new URL[] {jar.toURI().toURL()}, getClass().getClassLoader()), pluginsDir);
        }
        scheduler.runAndWait(() -> plugins.forEach(this::enable));
    }

    /**
     * Reads plugin.yml through the loader, creates the main class, and registers a PluginCommand
     * per declared command under the label, "<plugin name>:label" and each alias.
     */
    @SuppressWarnings("unchecked")
    public JavaPlugin load(ClassLoader loader, File pluginsDir) throws Exception {
        Map<String, Object> desc;
        try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
            desc = new Yaml().load(in);
        }
        String name = String.valueOf(desc.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(desc.get("main")), true, loader)
                .getDeclaredConstructor().newInstance();
        Map<String, PluginCommand> commands = new LinkedHashMap<>();
        Map<String, Object> declared = (Map<String, Object>) desc.getOrDefault("commands", Map.of());
        String prefix = name.toLowerCase(Locale.ROOT) + ":";
        for (Map.Entry<String, Object> e : declared.entrySet()) {
            Object a = e.getValue() instanceof Map<?, ?> m ? m.get("aliases") : null;
            List<String> aliases = new ArrayList<>();
            if (a instanceof List<?> list) list.forEach(x -> aliases.add(String.valueOf(x)));
            else if (a != null) aliases.add(String.valueOf(a));
            PluginCommand cmd = new PluginCommand(e.getKey(), aliases, plugin);
            commands.put(e.getKey(), cmd);
            for (String label : cmd.getLabels()) {
                commandMap.getKnownCommands().put(label, cmd);
                commandMap.getKnownCommands().put(prefix + label, cmd);
            }
        }
        plugin.init(name, String.valueOf(desc.get("version")), new File(pluginsDir, name), loader, commands, out);
        plugins.add(plugin);
        return plugin;
    }

    public void enable(JavaPlugin plugin) {
        print("[INFO] Enabling " + plugin.getName() + " v" + plugin.getPluginMeta().getVersion());
        try {
            plugin.onEnable();
        } catch (Throwable t) {
            print("[SEVERE] Error occurred while enabling " + plugin.getName() + ": " + t);
            t.printStackTrace(out);
        }
    }

    /** Disables every plug-in on the main thread, then stops the scheduler threads. */
    public void stop() {
        scheduler.runAndWait(() -> plugins.forEach(p -> {
            print("[INFO] Disabling " + p.getName());
            p.onDisable();
        }));
        scheduler.shutdown();
    }

    /**
     * The login check, then, if allowed, the join; a refusal prints its screen. A returning name
     * keeps its op flag and permissions.
     */
    public Player join(String name, String ip) throws Exception {
        InetAddress address = InetAddress.getByName(ip);
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        AsyncPlayerPreLoginEvent login = new AsyncPlayerPreLoginEvent(name, address, uuid);
        // The pre-login event fires synchronously on the thread that calls join, whereas Paper
        // fires it on an asynchronous login thread.
        pluginManager.callEvent(login);
        if (login.getLoginResult() != AsyncPlayerPreLoginEvent.Result.ALLOWED) {
            print("[" + name + " refused] " + plain(login.kickMessage()));
            return null;
        }
        String key = name.toLowerCase(Locale.ROOT);
        Player player = seen.computeIfAbsent(key, k -> new Player(this, name, uuid));
        // Every player's address carries port 25565, whereas a real server reports the port of the
        // client's own connection.
        player.connect(new InetSocketAddress(address, 25565));
        // A name that is already online is simply replaced here; a real server kicks the earlier
        // connection of a player who logs in again.
        online.put(key, player);
        print(name + " joined the game");
        pluginManager.callEvent(new PlayerJoinEvent(player));
        return player;
    }

    /** The quit event fires while the player is still listed, as on a real server. */
    public void quit(Player player) {
        if (!online.containsKey(player.getName().toLowerCase(Locale.ROOT))) return;
        pluginManager.callEvent(new PlayerQuitEvent(player));
        online.remove(player.getName().toLowerCase(Locale.ROOT));
        player.disconnect();
        print(player.getName() + " left the game");
    }

    public void print(String line) {
        out.println(line);
    }

    public static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    public Collection<Player> getOnlinePlayers() {
        synchronized (online) {
            return new ArrayList<>(online.values());
        }
    }

    public Player getPlayerExact(String name) {
        return name == null ? null : online.get(name.toLowerCase(Locale.ROOT));
    }

    public Player getPlayer(UUID uuid) {
        for (Player p : getOnlinePlayers()) {
            if (p.getUniqueId().equals(uuid)) return p;
        }
        return null;
    }

    /** Players seen since start. */
    public OfflinePlayer getOfflinePlayerIfCached(String name) {
        return name == null ? null : seen.get(name.toLowerCase(Locale.ROOT));
    }

    public ConsoleCommandSender getConsoleSender() { return console; }
    public PluginManager getPluginManager() { return pluginManager; }
    public BukkitScheduler getScheduler() { return scheduler; }
    public CommandMap getCommandMap() { return commandMap; }
}
