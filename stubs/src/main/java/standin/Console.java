/*
 * Stand-in for the Paper server's console (not a Minecraft server): starts the stand-in Server in
 * the working folder with the jars of ./plugins, then reads lines from standard input. Besides
 * console commands (with or without a leading /) it takes what players would do in their game
 * client:
 *   join <name> [ip]   quit <name>   op <name>   perm <name> <node> <true|false>
 *   chat <name> <message>   move <name>   as <name> <command line>
 *   tab <name|console> <partial command line>   click <name> <raw slot>   drag <name>   stop
 */
package standin;

import io.papermc.paper.event.player.AsyncChatEvent;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryDragEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;

public final class Console {

    private final Server server;

    public Console(Server server) {
        this.server = server;
    }

    public static void main(String[] args) throws Exception {
        Server server = new Server(System.out);
        server.loadPlugins(new File("plugins"));
        Console console = new Console(server);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null && console.handle(line)) {
            // each line has run
        }
        server.stop();
    }

    /** Runs one line on the main thread and waits for it; false once the line is stop. */
    public boolean handle(String line) {
        String trimmed = line.strip();
        if (trimmed.equalsIgnoreCase("stop")) return false;
        // A trailing space stays: it starts a new word for tab completion.
        if (!trimmed.isEmpty()) server.getScheduler().runAndWait(() -> run(line.stripLeading()));
        return true;
    }

    private void run(String line) {
        String[] w = line.split("\\s+", 3);
        String rest = w.length > 2 ? w[2] : "";
        try {
            switch (w[0].toLowerCase(Locale.ROOT)) {
                case "join" -> server.join(w[1], w.length > 2 ? rest : "127.0.0.1");
                case "quit" -> server.quit(online(w[1]));
                case "op" -> online(w[1]).setOp(true);
                case "perm" -> {
                    String[] p = rest.split("\\s+");
                    online(w[1]).setPermission(p[0], Boolean.parseBoolean(p[1]));
                }
                case "chat" -> chat(online(w[1]), rest);
                case "move" -> report(w[1] + " move", new PlayerMoveEvent(online(w[1]), true));
                case "as" -> server.getCommandMap().dispatch(online(w[1]), strip(rest));
                case "tab" -> {
                    CommandSender sender = w[1].equalsIgnoreCase("console") ? server.getConsoleSender() : online(w[1]);
                    server.print("[tab] " + String.join(", ", server.getCommandMap().tabComplete(sender, strip(rest))));
                }
                case "click" -> {
                    Player p = online(w[1]);
                    report(w[1] + " click " + rest, new InventoryClickEvent(p, menu(p), Integer.parseInt(rest)));
                }
                case "drag" -> {
                    Player p = online(w[1]);
                    report(w[1] + " drag", new InventoryDragEvent(menu(p)));
                }
                default -> server.getCommandMap().dispatch(server.getConsoleSender(), strip(line));
            }
        } catch (ArrayIndexOutOfBoundsException | NumberFormatException e) {
            server.print("Missing or bad argument: " + line);
        } catch (Exception e) {
            server.print(e.getMessage());
        }
    }

    /** Unless cancelled, a message reaches everyone online and the console. */
    private void chat(Player player, String message) {
        AsyncChatEvent event = new AsyncChatEvent(player, Component.text(message));
        server.getPluginManager().callEvent(event);
        if (event.isCancelled()) return;
        Component line = Component.text("<" + player.getName() + "> " + message);
        server.getOnlinePlayers().forEach(p -> p.sendMessage(line));
        server.getConsoleSender().sendMessage(line);
    }

    private void report(String what, Event event) {
        server.getPluginManager().callEvent(event);
        server.print("[" + what + (event.isCancelled() ? " cancelled]" : " allowed]"));
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) throw new IllegalArgumentException("No player named " + name + " is online.");
        return p;
    }

    private static Inventory menu(Player p) {
        if (p.getOpenInventory() == null) throw new IllegalArgumentException(p.getName() + " has no menu open.");
        return p.getOpenInventory();
    }

    private static String strip(String command) {
        return command.startsWith("/") ? command.substring(1) : command;
    }
}
