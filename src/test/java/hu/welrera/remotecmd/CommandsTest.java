/*
 * Drives the RemoteCMD plug-in through /rcmd commands on one server that TestServer.start brings
 * up once for the class, so every test shares the plug-in, its settings.yml and the scheduling
 * state in Mechanics. Commands run as a Dummy sender whose returned lines are compared, while
 * printed() returns and clears what the console and the players Alice and Bob were sent. Tests
 * that change the interval, the target or the running state set them back before they return,
 * because the others expect the defaults.
 */
package hu.welrera.remotecmd;

import static hu.welrera.remotecmd.TestServer.DATA;
import static hu.welrera.remotecmd.TestServer.command;
import static hu.welrera.remotecmd.TestServer.printed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.bukkit.Bukkit;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Enabling and the /rcmd subcommands, on one enabled plug-in. */
class CommandsTest {
    static RemoteCMD plugin;
    /**
     * Read before any test runs, since enableWritesTheSettingsAndStartsTheTask later appends to
     * the file.
     */
    static String settingsAtStart;
    static final File SETTINGS = new File(DATA, "settings.yml");

    @BeforeAll
    static void enable() throws Exception {
        plugin = TestServer.start();
        settingsAtStart = Files.readString(SETTINGS.toPath());
    }

    @Test
    void enableWritesTheSettingsAndStartsTheTask() throws Exception {
        // The settings file on enable is the bundled res/config.yml, unchanged.
        assertEquals(new String(plugin.getResource("res/config.yml").readAllBytes()), settingsAtStart);
        assertEquals(DATA, Mechanics.getTarget());
        assertTrue(Mechanics.isRunning());
        Files.writeString(SETTINGS.toPath(), "# mine\n", java.nio.file.StandardOpenOption.APPEND);
        // saveDefaultSettings leaves an existing file alone, so the appended comment is still at
        // its end.
        plugin.saveDefaultSettings();
        assertTrue(Files.readString(SETTINGS.toPath()).endsWith("# mine\n"));
    }

    @Test
    void statusPageAndBanner() {
        List<String> status = command("rcmd");
        assertTrue(status.contains("§7State: §arunning"));
        assertTrue(status.contains("§7  SyncMode: §aon"));
        assertTrue(status.contains("§7  TaskID: #" + Mechanics.Scheduling.getTaskID()));
        assertTrue(status.contains("§7Folder: plugins\\RemoteCMD"));
        // Drops the output so far, so the next check sees only what Bob was sent.
        printed();
        Bukkit.dispatchCommand(player("Bob"), "rcmd");
        // Bob has none of the remotecmd permissions but is still sent the banner page.
        assertTrue(printed().startsWith("[to Bob] §7---------------------------\n[to Bob] §7  RemoteCMD verion 1.0\n"));
    }

    @Test
    void reloadAppliesTheIntervalOrSaysItFailed() throws Exception {
        String saved = Files.readString(SETTINGS.toPath());
        // Edits the text, so it relies on the file holding interval: 100, as the bundled file
        // does.
        Files.writeString(SETTINGS.toPath(), saved.replace("interval: 100", "interval: 40"));
        printed();
        assertEquals(List.of("§2Config reloaded."), command("rcmd rl"));
        assertEquals(40, Mechanics.Scheduling.getInterval());
        // The console is told who reloaded, here the Dummy sender.
        assertTrue(printed().contains("§7[RemoteCMD] Config reloaded by Dummy."));
        SETTINGS.delete();
        // Once the file is gone the reload fails; writing it back and reloading again restores the
        // interval 100.
        assertEquals(List.of("§4Config reload failed."), command("rcmd reload"));
        Files.writeString(SETTINGS.toPath(), saved);
        command("rcmd reload");
        assertEquals(100, Mechanics.Scheduling.getInterval());
    }

    @Test
    void intervalIsAppliedAnnouncedAndSaved() throws Exception {
        printed();
        command("rcmd interval 60");
        assertEquals(60, Mechanics.Scheduling.getInterval());
        String out = printed();
        assertTrue(out.contains("§7[§fRemoteCMD§7] §r§7Interval applied: §f60§7 tick\n[to Alice] §7[§fRemoteCMD§7]"));
        // Only Alice, who has remotecmd.notify, is told about the change.
        assertFalse(out.contains("[to Bob]"));
        List<String> saved = Files.readAllLines(SETTINGS.toPath());
        assertTrue(saved.contains("interval: 60") && saved.contains("last-modifier: Dummy"));
        // The saved file keeps the comments next to the new values.
        assertTrue(saved.contains("# Ticks between two rounds (20 ticks ~ 1 second)"));
        assertEquals("§7Invalid interval value: §fsoon", command("rcmd interval soon").get(0));
        assertEquals(List.of("§7Use: /rcmd interval <tick>", "§7Like: /rcmd interval 20 (~1s)"), command("rcmd interval"));
        // Sets back the default for the other tests.
        command("rcmd interval 100");
    }

    @Test
    void startStopRestart() {
        printed();
        command("rcmd stop");
        assertFalse(Mechanics.isRunning());
        command("rcmd start");
        assertTrue(Mechanics.isRunning());
        command("rcmd restart");
        assertTrue(Mechanics.isRunning());
        assertEquals(List.of("turned off", "turned on", "Restarting...", "on"), printed().lines()
                .filter(l -> l.startsWith("§7[§fRemoteCMD§7]")).map(l -> l.replaceAll(".*(: |§e)(§.)?", "")).toList());
    }

    @Test
    void listAndListAt() {
        assertEquals("§7  /rcmd list §fat", command("rcmd list").get(1));
        // Nothing is waiting to run at a set time after start.
        assertEquals(List.of("§7No momentous for today."), command("rcmd list at"));
    }

    @Test
    void fileSetsATargetInThePluginsFolder() {
        printed();
        // The path is resolved against the plugins folder, and the space in the name survives, so
        // the words after file are joined again.
        command("rcmd file RemoteCMD/my scripts.txt");
        assertEquals(new File(DATA, "my scripts.txt"), Mechanics.getTarget());
        // A target that does not exist only gets a warning, and the task keeps running.
        assertTrue(printed().contains("§7[§fRemoteCMD§7] §r§7[§eWARN§7] No folder or file found on the path right now."));
        assertTrue(Mechanics.isRunning());
        command("rcmd file RemoteCMD");
        assertEquals(DATA, Mechanics.getTarget());
        assertEquals("§7Please type the file/folder path too.", command("rcmd file").get(0));
    }

    @Test
    void tagsDevAndVersion() {
        String tags = command("rcmd tags").get(0);
        // The tag names are listed in alphabetical order.
        assertTrue(tags.startsWith("§7Tags: §farit§7, §fcalc§7, §fcall§7, §fdate"));
        assertEquals("§7Bukkit: §aSampleDev", command("rcmd dev").get(1));
        assertEquals("§7Version: 1.0", command("rcmd about").get(1));
    }

    @Test
    void evalPrintsTheResultOrTheError() {
        assertEquals(List.of("§7Result is: 3"), command("rcmd eval {calc:1+2}"));
        // players joins the online names with ", " and playercount counts them.
        assertEquals(List.of("§7Result is: Alice, Bob 2"), command("rcmd eval {players} {playercount}"));
        // call gives what the command tells its sender; its second line, §7Version: 1.0, ends up
        // on its own line of the reply.
        assertEquals(List.of("§7Result is:", "§7Version: 1.0"), command("rcmd eval {line:2 {call:rcmd version}}"));
        // An error is reported as two lines: the exception's simple class name, then its message.
        assertEquals(List.of("§8[§4Error§8] IntelliTagError", "§8[§4Error§8] Cannot handle tag: nope"), command("rcmd eval {nope}"));
        assertEquals("§7Evaluates expressions.", command("rcmd eval").get(0));
    }

    private static org.bukkit.entity.Player player(String name) {
        // get() throws if no player of that name is online; only Alice and Bob are.
        return Bukkit.getOnlinePlayers().stream().filter(p -> p.getName().equals(name)).findFirst().get();
    }
}
