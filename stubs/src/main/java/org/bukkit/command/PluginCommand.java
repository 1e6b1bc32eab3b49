/*
 * Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by the executor and
 * completed by the tab completer that the plug-in sets.
 */
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.kyori.adventure.text.Component;

import org.bukkit.plugin.java.JavaPlugin;

public final class PluginCommand extends Command {

    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;
    private String permission;

    public PluginCommand(String name, List<String> aliases, JavaPlugin plugin) {
        super(name, aliases);
        this.plugin = plugin;
    }

    public JavaPlugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }
    public void setPermission(String permission) { this.permission = permission; }

    /** The label and every alias, lower case. */
    public List<String> getLabels() {
        List<String> labels = new ArrayList<>();
        labels.add(getName().toLowerCase(Locale.ROOT));
        getAliases().forEach(a -> labels.add(a.toLowerCase(Locale.ROOT)));
        return labels;
    }

    /** A set permission that the sender lacks refuses the command, as on a real server. */
    @Override
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (permission != null && !sender.hasPermission(permission)) {
            sender.sendMessage(Component.text("I'm sorry, but you do not have permission to perform this command."));
            return true;
        }
        return executor == null || executor.onCommand(sender, this, label, args);
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
