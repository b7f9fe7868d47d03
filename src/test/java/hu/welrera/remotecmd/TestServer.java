package hu.welrera.remotecmd;

import hu.welrera.remotecmd.itag.Dummy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Host;

/**
 * Loads the plug-in as the stand-in server does, in a new plugins folder, with Alice
 * (remotecmd.use, remotecmd.notify, remotecmd.notify.debug) and Bob online, and keeps what
 * the console and the players print.
 */
final class TestServer {
    static final File DATA = new File("plugins", "RemoteCMD").getAbsoluteFile();
    private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

    private TestServer() {}

    /** Deletes the folders in the data folder. */
    static void clear() throws IOException {
        for (File f : DATA.listFiles(File::isDirectory))
            delete(f);
    }

    private static void delete(File f) throws IOException {
        try (Stream<Path> all = Files.walk(f.toPath())) {
            all.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        }
    }

    /** Starts the server in an empty plugins folder, with the data folder holding the given files (name, content, ...). */
    static RemoteCMD start(String... namesAndContents) throws Exception {
        if (DATA.getParentFile().exists())
            delete(DATA.getParentFile());
        for (int i = 0; i < namesAndContents.length; i += 2)
            write(namesAndContents[i], namesAndContents[i + 1]);
        System.setOut(new PrintStream(out, true, "UTF-8"));
        return (RemoteCMD) Host.load(TestServer.class.getClassLoader(),
                "Alice:remotecmd.use,remotecmd.notify,remotecmd.notify.debug", "Bob");
    }

    /** Dispatches the command as a Dummy sender and returns what it was told. */
    static List<String> command(String line) {
        Dummy sender = new Dummy();
        Bukkit.dispatchCommand(sender, line);
        return sender.getChatBuffer();
    }

    /** What was printed since the last call. */
    static String printed() {
        synchronized (out) {
            String s = out.toString();
            out.reset();
            return s;
        }
    }

    static void ticks(int n) {
        for (int i = 0; i < n; i++)
            Host.tick();
    }

    /** Writes a file in the data folder, making its folders. */
    static File write(String path, String content) throws IOException {
        File f = new File(DATA, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), content);
        return f;
    }
}
