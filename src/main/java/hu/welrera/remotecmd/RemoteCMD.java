/*
 * Runs a Bukkit plugin that loads settings.yml from the data folder and copies a bundled default
 * there on first run. It passes the configured path, interval and sync mode to Mechanics, then
 * starts it. The /remotecmd command lets senders with remotecmd.use view state, start, stop or
 * restart execution, change the interval (saved back to settings), pick a target file, list
 * momentous entries and tags, and evaluate expressions with the shared interpreter. The first
 * constructed instance and package-visible static flags are set before onEnable, and commands rely
 * on the settings that onEnable loads.
 */
package hu.welrera.remotecmd;

import hu.welrera.intellitag.Interpreter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import javax.annotation.concurrent.ThreadSafe;

import lombok.SneakyThrows;

import org.bukkit.Bukkit;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.plugin.java.JavaPlugin;

@ThreadSafe
public class RemoteCMD extends JavaPlugin {
    static boolean DEBUG = false;
    static boolean REPORT = false;
    Settings settings = null;
    static File folder;

    /**
     * Defaults to on and is overwritten in onEnable from the sync setting.
     */
    static boolean SYNC = true;

    /**
     * Holds the first constructed instance; later instances leave it and the static flags
     * untouched, and getInstance returns it.
     */
    private static RemoteCMD me = null;

    public RemoteCMD(){
        if(me==null){
            me = this;
            folder = getDataFolder();
            // Only the first instance sets the shared static state. An empty marker file named
            // "debug" in the data folder turns DEBUG on, and a file named "silent" turns REPORT
            // off.
            File f = new File( getInstance().getDataFolder().getAbsolutePath(), "debug");
            DEBUG = f.exists();
            f = new File( getInstance().getDataFolder().getAbsolutePath(), "silent");
            REPORT = !f.exists();
        }
    }

    public static RemoteCMD getInstance(){
        return me;
    }

    /**
     * Resolved per instance after the JavaPlugin superclass constructor has run; both
     * saveDefaultSettings and Settings.FromFile read this same path.
     */
    public final File settingsFile = new File(getDataFolder().getAbsolutePath(), "settings.yml");
    @Override
    public void onEnable() {
        // The data folder is created before the default settings are copied into it; mkdir only
        // creates the last path level.
        if (!getDataFolder().exists()) getDataFolder().mkdir();
        saveDefaultSettings();

        getCommand("remotecmd").setExecutor(this);
        try {
            settings = Settings.FromFile(settingsFile);
            // Each later change to the interval key is parsed as a long and pushed to the
            // scheduler, so a non-numeric value makes Long.parseLong throw inside the listener.
            settings.OnChange.registerListener((key, valold, val) -> {
                Mechanics.Scheduling.setInterval(Long.parseLong(val));
            }, "interval");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // With the default value RemoteCMD, the relative branch below places the target inside the
        // plugins folder.
        String path = settings.getString("path", "RemoteCMD");

        // an absolute path or one with a drive letter is kept, otherwise it is relative to the plugins folder
        if(path.contains(":") || new File(path).isAbsolute())
            Mechanics.setTarget(new File(path));
        else
            Mechanics.setPathInPluginsFolder(path);

        long interval = settings.getLong("interval", 100L);
        Mechanics.Scheduling.setInterval(interval);

        // The two patterns are passed case-insensitively, and a null result from getBool is
        // treated as sync on.
        Boolean b = settings.getBool("sync", "(?i)(on|true|yes)", "(?i)(off|false|no)");
        SYNC = b != null ? b : true;

        // The interval is applied once as read, zero included, and again after a zero is replaced
        // by 100 ticks, so start never runs with 0 from here; for example, interval: 0 gives
        // setInterval(0) then setInterval(100).
        if(interval==0) interval = 100L;
        Mechanics.Scheduling.setInterval(interval);
        Mechanics.start();
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // Senders without remotecmd.use only see the version banner; returning true keeps Bukkit
        // from printing the usage text.
        if(!sender.hasPermission("remotecmd.use")) {
            sender.sendMessage("§7---------------------------");
            sender.sendMessage("§7  RemoteCMD verion " + getDescription().getVersion());
            sender.sendMessage("§7  Developer: §3PluginAuthor");
            sender.sendMessage("§7---------------------------");
            return true;
        }
        // With no arguments, a status summary is printed: run state, interval cast to int, sync
        // mode, task id while running, and the current target.
        if(args.length==0){
            sender.sendMessage("§7=== Remote Command " + getDescription().getVersion() + " =====");
            sender.sendMessage("§7State: " + (Mechanics.isRunning() ? "§arunning" : "§cstopped"));
            sender.sendMessage("§7  Interval: §f" + (int)Mechanics.Scheduling.getInterval() + "§7 ticks");
            sender.sendMessage("§7  SyncMode: " + (SYNC ? "§aon" : "§eoff"));
            if(Mechanics.isRunning()) {
                sender.sendMessage("§7  TaskID: #" + Mechanics.Scheduling.getTaskID());
                sender.sendMessage("§7List: §f/rcmd list");
            }

            // The label is Folder, File or Path depending on whether the target exists and is a
            // directory; e.g. an existing plugins/RemoteCMD/run.txt prints File:
            // RemoteCMD\run.txt.
            if(Mechanics.getTarget()!=null)
                sender.sendMessage("§7" + (Mechanics.getTarget().exists() ? (Mechanics.getTarget().isDirectory() ? "Folder" : "File") : "Path") + ": " +  Mechanics.getTarget().getParentFile().getName() + "\\" + Mechanics.getTarget().getName());
            else
                sender.sendMessage("§e  No file given.");
            sender.sendMessage("§7[§fCONTROL§7]------------ /rcmd ...");
            sender.sendMessage("§7   Control: §fstart§7/§fstop§7/§frestart");
            sender.sendMessage("§7   Set: §finterval §7<§ftick§7>");
            sender.sendMessage("§7   Set: §ffile §7<§ffile§7/§ffolder path§7>");
            sender.sendMessage("§8    (path is inside plugins folder)");

            sender.sendMessage("§7   Reload config: §freload");
            sender.sendMessage("§7   Evaluate expression: §feval");
            sender.sendMessage("§7===========================");
        }else{
            // Subcommands are matched case-insensitively; an unknown one falls through with no
            // message and still returns true.
            switch (args[0].toLowerCase()) {
                case "reload":
                case "rl":
                    try {
                        // On success the sender is told unless it is the console, and the console
                        // logs who reloaded; any exception from reload is caught and no message is
                        // sent.
                        if (settings.reload()) {
                            boolean server = sender == Bukkit.getConsoleSender();
                            if (!server)
                                sender.sendMessage("§2Config reloaded.");
                            Bukkit.getConsoleSender().sendMessage("§7[RemoteCMD] Config reloaded" + (server ? "" : " by " + sender.getName()) + ".");
                        }
                        else
                            sender.sendMessage("§4Config reload failed.");
                    } catch (Exception ignored) {

                    }
                    break;
                case "interval":
                    if (args.length == 2) {
                        try {
                            long newint = Long.parseLong(args[1]);
                            Mechanics.Scheduling.setInterval(newint);
                            officerBroadcast("§7Interval applied: §f" + Mechanics.Scheduling.getInterval() + "§7 tick");
                            // Settings are saved only when the stored interval differs from the
                            // new one, and the sender's name is then recorded as last-modifier.
                            if (settings.getLong("interval") != newint) {
                                settings.put("interval", String.valueOf(newint));
                                settings.put("last-modifier", sender.getName());
                                settings.save();
                            }

                        } catch (NumberFormatException nfe) {
                            // A value like "1s" lands here, and neither the scheduler nor the
                            // settings change.
                            sender.sendMessage("§7Invalid interval value: §f" + args[1]);
                            sender.sendMessage("§7Valid value is in ticks (20tick ~ 1s)");
                        }
                    }else {
                        sender.sendMessage("§7Use: /" + label + " interval <tick>");
                        sender.sendMessage("§7Like: /" + label + " interval 20 (~1s)");
                    }
                    break;
                case "start":
                    Mechanics.start();
                    officerBroadcast("§7Remote command execution is now: §aturned on");
                    break;
                case "stop":
                    Mechanics.stop();
                    officerBroadcast("§7Remote command execution is now: §cturned off");
                    break;
                case "restart":
                    // The broadcast goes out before restart and again after it returns, so
                    // listeners see both steps.
                    officerBroadcast("§eRestarting...");
                    Mechanics.restart();
                    officerBroadcast("§7Remote command execution is now: §aon");
                    break;
                case "list":
                    if( args.length==1 ){
                        sender.sendMessage(new String[]{
                                "§7======= §fList §7========",
                                "§7  /rcmd list §fat",
                                "§7============================"
                        });
                    }else {
                        if (args[1].equalsIgnoreCase("at")) {
                            // Each entry is appended with a gold separator; e.g. two entries a and
                            // b give "Momentous buffer (2): a, b".
                            String[] ones = Mechanics.getMomentousToday();
                            if (ones.length == 0) {
                                sender.sendMessage("§7No momentous for today."); return true;
                            }
                            StringBuilder b = new StringBuilder(
                                    "§6Momentous buffer (§f" + ones.length + "§6): §f" + ones[0]);
                            for (int i = 1; i < ones.length; i++)
                                b.append("§6, §f").append(ones[i]);

                            sender.sendMessage(b.toString());
                        } else {
                           // Any list argument other than "at" ends without a message.
                           return true;
                        }
                    }
                    break;
                case "file":
                    if(args.length>=2){
                        // Arguments after "file" are rejoined with single spaces, so a path split
                        // by Bukkit such as My Folder/run.txt becomes "My Folder/run.txt" again.
                        String fName = args[1];
                        for (int i = 2; i < args.length; i++) {
                            fName+=" " + args[i];
                        }
                        // The path is always resolved against the parent of the data folder,
                        // unlike startup, which keeps absolute or drive-letter paths as they are.
                        File f = new File(getDataFolder().getParentFile().getAbsolutePath(), fName);
                        Mechanics.setTarget(f, true);
                    }else{
                        sender.sendMessage("§7Please type the file/folder path too.");
                        sender.sendMessage("§7Like: /removecmd file RemoteCMD\\run.txt");
                    }
                    break;
                case "tags": {
                    // Tag names come from the same interpreter used by eval and are joined into
                    // one grey-separated line.
                    String[] tags = Mechanics.Execution.interpreter.getRegisteredTags();
                    if(tags.length==0) {
                        sender.sendMessage("No tags included :c");
                        return true;
                    }
                    StringBuilder sb = new StringBuilder("§7Tags: §f" + tags[0]);
                    for (int i = 1; i < tags.length; i++) {
                        sb.append("§7, §f"+tags[i]);
                    }
                    sender.sendMessage(sb.toString());
                    break;
                }
                case "dev":
                case "developer":
                    sender.sendMessage(new String[]{
                            "§7---------------------------",
                            "§7Bukkit: §aSampleDev",
                            "§7BukkitDev: §aPluginAuthor",
                            "§7Nickname: §4SampleNick",
                            "§7---------------------------"
                    });
                    break;
                case "version":
                case "about":
                    sender.sendMessage(new String[]{
                            "§7---------------------------",
                            "§7Version: " + getDescription().getVersion(),
                            "§7Developer: /rcmd dev",
                            "§7---------------------------"
                    });
                    break;
                case "eval":
                    if(args.length==1){
                        sender.sendMessage("§7Evaluates expressions.");
                        sender.sendMessage("§7Tags: /" + label + " §ftags");
                    }else{
                        // Everything after "eval" is rejoined with single spaces to form the
                        // expression text.
                        StringBuilder sb = new StringBuilder(args[1]);
                        for (int i = 2; i < args.length; i++) {
                            sb.append(' ').append(args[i]);
                        }
                        String input = sb.toString();
                        try {
                            String result = Mechanics.Execution.interpreter.interpret(input);
                            // A result longer than 12 characters is sent on its own line, without
                            // the grey prefix colour carried into it.
                            if(result.length()> 12){
                                sender.sendMessage("§7Result is:");
                                sender.sendMessage(result);
                            }else sender.sendMessage("§7Result is: " + result);
                        }catch (Interpreter.IntelliTagError nte){
                            sender.sendMessage("§8[§4Error§8] " + nte.getClass().getSimpleName());
                            if(nte.getMessage()!=null)
                                sender.sendMessage("§8[§4Error§8] " + nte.getMessage());
                        }
                    }
                    break;
            }
        }
        return true;
    }

    void officerBroadcast(String msg) {
        // The prefix is added once, and the same text goes to the console and to every online
        // player holding remotecmd.notify.
        msg = "§7[§fRemoteCMD§7] §r" + msg;
        Bukkit.getConsoleSender().sendMessage(msg);
        for (Player p : Bukkit.getOnlinePlayers()) {
            if(p.hasPermission("remotecmd.notify"))
                p.sendMessage(msg);
        }

    }

    /**
     * Debug text goes only to online players with remotecmd.notify.debug, never to the console,
     * and this method does not consult DEBUG.
     */
    public void debug(String msg) {
        for (Player p : Bukkit.getOnlinePlayers()) {
            if(p.hasPermission("remotecmd.notify.debug"))
                p.sendMessage("§3[§fRemoteCMD§3] §r" + msg);
        }
    }

    /**
     * SneakyThrows lets checked exceptions leave without a throws clause, while the IOException
     * handlers below print the trace and return.
     */
    @SneakyThrows
    public void saveDefaultSettings(){
        // An existing settings file is never overwritten; the bundled res/config.yml is copied
        // line by line in the platform default charset, with each line ending in the platform line
        // separator.
        if (!settingsFile.exists()) {
            settingsFile.getParentFile().mkdirs();
            try (BufferedWriter bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(settingsFile)))) {
                final InputStream is = getResource("res/config.yml");
                try (BufferedReader br = new BufferedReader(new InputStreamReader(is))) {
                    String line;
                    while ((line = br.readLine()) != null) {
                        bw.write(line);
                        bw.newLine();
                    }
                    bw.flush();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }
}
