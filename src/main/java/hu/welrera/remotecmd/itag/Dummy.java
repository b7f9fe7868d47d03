package hu.welrera.remotecmd.itag;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.Bukkit;
import org.bukkit.command.CommandSender;

/** CommandSender with the console's permissions that keeps what it is told in its chat buffer */
public class Dummy implements CommandSender {

    private final List<String> chatBuffer = new CopyOnWriteArrayList<>();

    @Override
    public void sendMessage(String message) {
        chatBuffer.add(message);
    }

    @Override
    public boolean hasPermission(String name) {
        return Bukkit.getConsoleSender().hasPermission(name);
    }

    @Override
    public String getName() {
        return "Dummy";
    }

    /** The lines told to this sender, in the order they came */
    public List<String> getChatBuffer() {
        return chatBuffer;
    }

    public void clearChatBuffer() {
        chatBuffer.clear();
    }
}
