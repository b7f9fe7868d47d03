// Stand-in for the Bukkit server API (not a real server): only the members RemoteCMD calls.
package org.bukkit.command;

public interface CommandSender {
    void sendMessage(String message);

    default void sendMessage(String... messages) {
        for (String message : messages)
            sendMessage(message);
    }

    boolean hasPermission(String name);

    String getName();
}
