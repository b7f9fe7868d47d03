// Stand-in for the Bukkit server API (not a real server): only the members RemoteCMD calls.
package org.bukkit;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {
    static volatile Thread mainThread;
    /**
     * getOnlinePlayers returns this list itself, which can be changed; Bukkit returns a view that
     * cannot.
     */
    static final List<Player> players = new CopyOnWriteArrayList<>();
    /** Commands by their plugin.yml name and aliases, filled by the Host. */
    static final Map<String, PluginCommand> commands = new ConcurrentHashMap<>();
    private static final BukkitScheduler scheduler = new BukkitScheduler();
    private static final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            // Writes to standard output, where TestServer catches it; Bukkit's console writes to
            // the server log.
            System.out.println(message);
        }

        @Override
        public boolean hasPermission(String name) {
            return true;
        }

        @Override
        public String getName() {
            return "CONSOLE";
        }
    };

    private Bukkit() {}

    public static boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    public static BukkitScheduler getScheduler() {
        return scheduler;
    }

    public static CommandSender getConsoleSender() {
        return console;
    }

    public static Collection<Player> getOnlinePlayers() {
        return players;
    }

    public static PluginCommand getPluginCommand(String name) {
        return commands.get(name.toLowerCase());
    }

    /** Runs the command named by the line's first word with the words after it. */
    public static boolean dispatchCommand(CommandSender sender, String commandLine) {
        String[] words = commandLine.split(" ");
        PluginCommand command = getPluginCommand(words[0]);
        if (command == null) {
            sender.sendMessage("Unknown command: " + commandLine);
            return false;
        }
        return command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
    }
}
