package hu.welrera.remotecmd;

import static hu.welrera.remotecmd.TestServer.command;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The /rcmd subcommands, on one enabled plug-in. */
class CommandsTest {

    @BeforeAll
    static void enable() throws Exception {
        TestServer.start();
    }

    @Test
    void evalPrintsTheResult() {
        assertEquals(List.of("§7Result is: 3"), command("rcmd eval {calc:1+2}"));
    }
}
