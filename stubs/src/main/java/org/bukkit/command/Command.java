// Stand-in for the Bukkit server API (not a real server): RemoteCMD only passes it on.
package org.bukkit.command;

public abstract class Command {
}
