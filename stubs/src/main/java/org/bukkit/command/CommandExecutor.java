// Stand-in for the Bukkit server API (not a real server): only the members RemoteCMD calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
