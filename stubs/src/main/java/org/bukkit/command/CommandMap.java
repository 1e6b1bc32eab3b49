/*
 * Stand-in for the server's command map: the live label-to-command map, which dispatch and tab
 * completion read, so a plug-in that puts its commands in it takes those labels over.
 */
package org.bukkit.command;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.kyori.adventure.text.Component;

public final class CommandMap {

    private final Map<String, Command> known = new ConcurrentHashMap<>();

    public Map<String, Command> getKnownCommands() { return known; }

    /** Runs a command line (without its slash); the label is found ignoring case. */
    public void dispatch(CommandSender sender, String line) {
        String[] words = line.trim().split("\\s+");
        Command cmd = known.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null) {
            sender.sendMessage(Component.text("Unknown command. Type \"/help\" for help."));
            return;
        }
        cmd.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }

    /** Suggestions for the last word of a partial line; a trailing space starts a new word. */
    public List<String> tabComplete(CommandSender sender, String partial) {
        String[] words = partial.stripLeading().split(" ", -1);
        Command cmd = known.get(words[0].toLowerCase(Locale.ROOT));
        if (cmd == null || words.length < 2) return List.of();
        return cmd.tabComplete(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
