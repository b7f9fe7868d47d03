// Stand-in for a Bukkit server (not a real server): loads one plug-in by its plugin.yml, enables it,
// ticks 20 times a second and runs each line typed on standard input as a console command.
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;

public final class Host {
    private static volatile boolean running = true;

    private Host() {}

    /**
     * Makes the plugins folder and the calling thread the main thread, brings the players online
     * (each given as {@code name[:permission,permission...]}), creates the plug-in's main class and
     * enables it.
     */
    public static JavaPlugin load(ClassLoader loader, String... players) throws Exception {
        new File("plugins").mkdirs();
        Bukkit.mainThread = Thread.currentThread();
        for (String spec : players) {
            String[] parts = spec.split(":", 2);
            Bukkit.players.add(new Player(parts[0], parts.length > 1 ? parts[1].split(",") : new String[0]));
        }
        PluginDescriptionFile description = new PluginDescriptionFile(loader.getResourceAsStream("plugin.yml"));
        description.getCommands().forEach((name, aliases) -> {
            PluginCommand command = new PluginCommand();
            Bukkit.commands.put(name.toLowerCase(), command);
            aliases.forEach(alias -> Bukkit.commands.put(alias.toLowerCase(), command));
        });
        JavaPlugin plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        plugin.onEnable();
        return plugin;
    }

    /** One server tick: runs the tasks that are due. */
    public static void tick() {
        Bukkit.getScheduler().tick();
    }

    /** Usage: java -jar bukkit-stand-in.jar plugin.jar [name[:permission,...]]... */
    public static void main(String[] args) throws Exception {
        ClassLoader loader = new URLClassLoader(new URL[] {new File(args[0]).toURI().toURL()}, Host.class.getClassLoader());
        load(loader, Arrays.copyOfRange(args, 1, args.length));
        Thread input = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
                String line;
                while ((line = in.readLine()) != null) {
                    String typed = line.trim();
                    Bukkit.getScheduler().runTask(null, () -> type(typed));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }, "console");
        input.setDaemon(true);
        input.start();
        while (running) {
            long next = System.currentTimeMillis() + 50;
            tick();
            Thread.sleep(Math.max(0, next - System.currentTimeMillis()));
        }
        System.exit(0);
    }

    /** A typed line: "stop", a console command, or "@name command" sent as that player. */
    private static void type(String line) {
        if (line.equals("stop")) {
            running = false;
            return;
        }
        CommandSender sender = Bukkit.getConsoleSender();
        if (line.startsWith("@")) {
            String[] parts = line.substring(1).split(" ", 2);
            List<Player> found = Bukkit.players.stream().filter(p -> p.getName().equals(parts[0])).toList();
            if (found.isEmpty()) {
                sender.sendMessage("Unknown player: " + parts[0]);
                return;
            }
            sender = found.get(0);
            line = parts.length > 1 ? parts[1] : "";
        }
        if (!line.isEmpty())
            Bukkit.dispatchCommand(sender, line);
    }
}
