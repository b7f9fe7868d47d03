/*
 * Writes scripts and named folders into the data folder, runs server ticks so the plug-in's task
 * finds and runs them, and reads what was printed. One server is started for the class, with the
 * interval set to 1, so each tick is a round. scan() runs two ticks, which is enough for one
 * folder scan, and runs() counts the "ran ..." lines that the LOG: lines print. lastRun backdates
 * a folder's .lastexec.ini so that the folder is due again. Tests remove their folders with
 * TestServer.clear(), because the data folder is shared.
 */
package hu.welrera.remotecmd;

import static hu.welrera.remotecmd.TestServer.DATA;
import static hu.welrera.remotecmd.TestServer.command;
import static hu.welrera.remotecmd.TestServer.printed;
import static hu.welrera.remotecmd.TestServer.ticks;
import static hu.welrera.remotecmd.TestServer.write;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Script files and dated, repeating and momentous folders, run by the plug-in's task every tick. */
class ScriptsTest {
    static final LocalDate TODAY = LocalDate.now();

    @BeforeAll
    static void enable() throws Exception {
        TestServer.start();
        command("rcmd interval 1");
        // Lets the start-up output and the first rounds pass before the tests read anything.
        ticks(60);
    }

    /** Two rounds: the folders are scanned on every second one. */
    static String scan() {
        printed();
        ticks(2);
        return printed();
    }

    /** How many times each "LOG: ran ..." line was printed. */
    static Map<String, Long> runs(String printed) {
        Map<String, Long> runs = new TreeMap<>();
        // LOG: prints only its text, so substring(4) drops "ran " and leaves the name; merge adds
        // 1 for each line.
        printed.lines().filter(l -> l.startsWith("ran ")).forEach(l -> runs.merge(l.substring(4), 1L, Long::sum));
        return runs;
    }

    static void lastRun(String folder, LocalDate day) {
        // Noon of that day in the system zone, as epoch milliseconds, keeps the time well inside
        // that day.
        new File(DATA, folder + "/.lastexec.ini").setLastModified(day.atStartOfDay().plusHours(12)
                .atZone(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli());
    }

    @Test
    void scriptFilesRunOnceAndAreDeleted() throws Exception {
        File script = write("run.txt", "\n# comment\n/rcmd eval {calc:2*3}\nLOG: {calc:2*21}\nWEB: http://example\n"
                + "LOG: {nope}\n{nope}\n");
        List<File> left = List.of(write("empty.txt", ""), write("a.yml", "LOG: yml\n"), write("b.log", "LOG: log\n"));
        String out = scan();
        // The blank and # lines print nothing; then come the eval reply, the LOG value 42, the WEB
        // notice, and one notice each for the LOG line and the bare line whose tags fail.
        assertEquals("§7Result is: 6\n42\n[RCS] §eNo web scripts supported yet§r.\n[RC] Void log message\n[RCS] Void command.\n", out);
        assertFalse(script.exists());
        // The empty .txt and the .yml and .log files are neither run nor deleted.
        left.forEach(f -> assertTrue(f.exists()));
        left.forEach(File::delete);

        write("one.txt", "LOG: ran one\n");
        command("rcmd file RemoteCMD/one.txt");
        ticks(60);
        // A single file set as the target runs once in 60 ticks, not once per round.
        assertEquals(Map.of("one", 1L), runs(printed()));
        command("rcmd file RemoteCMD");
        ticks(60);
    }

    @Test
    void datedFoldersRunOnTheirDays() throws Exception {
        String[] names = {"ON " + TODAY, "$ ON " + TODAY, "ON " + TODAY.plusDays(1), "BEFORE " + TODAY.plusDays(1),
                "$AFTER " + TODAY.minusDays(1), "FROM " + TODAY, "UNTIL " + TODAY, "#ON " + TODAY};
        for (String name : names)
            write(name + "/run.txt", "LOG: ran " + name + "\n");
        Map<String, Long> runs = runs(scan() + scan());
        // Over two scans the folders for today, for before tomorrow, for after yesterday and from
        // today run once each; those for tomorrow or until today, and the # one, do not.
        assertEquals(Map.of(names[0], 1L, names[1], 1L, names[3], 1L, names[4], 1L, names[5], 1L), runs);
        // The ON and BEFORE folders are deleted after they run, while the $ and FROM folders are
        // kept with a .lastexec.ini.
        assertFalse(new File(DATA, names[0]).exists() || new File(DATA, names[3]).exists());
        for (int i : new int[] {1, 4, 5})
            assertTrue(new File(DATA, names[i] + "/.lastexec.ini").exists());
        assertTrue(new File(DATA, names[2] + "/run.txt").exists());

        lastRun(names[4], TODAY.minusDays(1));
        lastRun(names[5], TODAY.minusDays(1));
        // With the last run set to yesterday, FROM today runs again but $AFTER yesterday does not.
        assertEquals(Map.of(names[5], 1L), runs(scan()));
        TestServer.clear();
    }

    @Test
    void repeatingFoldersRunOncePerPeriod() throws Exception {
        for (String name : new String[] {"DAILY", "$WEEKLY", "MONTHLY"})
            write(name + "/run.txt", "LOG: ran " + name + "\n");
        Map<String, Long> once = Map.of("DAILY", 1L, "$WEEKLY", 1L, "MONTHLY", 1L);
        // Each repeating folder runs once, not once per scan.
        assertEquals(once, runs(scan() + scan()));
        lastRun("DAILY", TODAY.minusDays(1));
        lastRun("$WEEKLY", TODAY.minusDays(7));
        lastRun("MONTHLY", TODAY.minusDays(40));
        // Last runs set 1, 7 and 40 days back make the daily, weekly and monthly folders due
        // again, and each runs exactly once.
        assertEquals(once, runs(scan()));
        TestServer.clear();
    }

    /** A momentous folder's name for two seconds ahead. */
    static String at() {
        // The time format is H-mm-ss, for example 9-05-07 for 09:05:07.
        return "AT " + TODAY + " " + LocalTime.now().plusSeconds(2).format(DateTimeFormatter.ofPattern("H-mm-ss"));
    }

    @Test
    void momentousFoldersRunAtTheirTimeUnlessStopped() throws Exception {
        // Near midnight the time two seconds ahead could fall on the next day, which would no
        // longer match TODAY.
        assumeTrue(LocalTime.now().isBefore(LocalTime.of(23, 59)));
        String at = at();
        write(at + "/run.txt", "LOG: ran at\n");
        scan();
        Thread.sleep(500);
        // After one scan the folder is held in the momentous buffer until its time.
        assertEquals(List.of("§6Momentous buffer (§f1§6): §f" + at), command("rcmd list at"));
        Thread.sleep(2000);
        assertEquals(Map.of("at", 1L), runs(scan()));
        // The folder is deleted once it has run.
        assertFalse(new File(DATA, at).exists());

        write(at() + "/run.txt", "LOG: ran at\n");
        command("rcmd restart");
        Thread.sleep(500);
        command("rcmd stop");
        // Stopping empties the buffer, so the script never runs.
        assertEquals(List.of("§7No momentous for today."), command("rcmd list at"));
        Thread.sleep(2000);
        assertEquals(Map.of(), runs(scan()));
        TestServer.clear();
        command("rcmd start");
        // Starts the task again and lets it settle for the tests that follow.
        ticks(60);
    }
}
