/*
 * Starts the server with empty debug and silent marker files and a prepared settings.yml in the
 * data folder. It checks that those settings are used as written, then runs a script at a set time
 * and reads the printed output: with both markers there is a parsed-time line but no Executing
 * line, and the task notice reaches only Alice.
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
import java.time.LocalDate;

import org.junit.jupiter.api.Test;

/** The debug and silent marker files, and a settings.yml that is there before the start. */
class MarkersTest {
    static final String SETTINGS = "path: scripts\ninterval: 40\nsync: off\n";

    @Test
    void markersAndSettingsAreReadAtStart() throws Exception {
        TestServer.start("debug", "", "silent", "", "settings.yml", SETTINGS);
        // A settings.yml that is already there is not overwritten.
        assertEquals(SETTINGS, Files.readString(new File(DATA, "settings.yml").toPath()));
        // The path is resolved against the plugins folder, outside the data folder.
        assertEquals(new File(DATA.getParentFile(), "scripts"), Mechanics.getTarget());
        assertEquals(40, Mechanics.Scheduling.getInterval());
        assertTrue(command("rcmd").contains("§7  SyncMode: §eoff"));

        // A folder for 0-00 today, a time already past, so the script is due as soon as the folder
        // is scanned.
        TestServer.write("../scripts/AT " + LocalDate.now() + " 0-00/run.txt", "LOG: ran at {line:2 {call:rcmd about}}\n");
        printed();
        command("rcmd restart");
        Thread.sleep(1000);
        TestServer.ticks(2);
        // The waits and the two ticks give the restarted task time to scan the folder and run the
        // script before the output is read.
        Thread.sleep(500);
        String out = printed();
        assertTrue(out.contains("§3[RemoteCMD] §rparsed time: " + LocalDate.now() + "T00:00\n"));
        assertTrue(out.contains("\nran at §7Version: 1.0\n"));
        assertFalse(out.contains("[RemoteCMD] Executing"));
        // Alice holds remotecmd.notify.debug; Bob holds no permissions.
        assertTrue(out.contains("[to Alice] §3[§fRemoteCMD§3] §rTask registered (id:"));
        assertFalse(out.contains("[to Bob]"));
    }
}
