/*
 * Tests Settings, which reads a file of "key: value" lines, gives typed values and saves changes
 * back while keeping comments and order. It also checks the listeners that OnChange calls when
 * reload sees changed values.
 */
package hu.welrera.remotecmd;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SettingsTest {
	@TempDir
	File dir;

	File write(String content) throws Exception {
		File f = new File(dir, "settings.yml");
		Files.writeString(f.toPath(), content);
		return f;
	}

	@Test
	void saveKeepsCommentsAndOrderAndAddsNewKeysAtTheEnd() throws Exception {
		File f = write("# top\nb: 1\na: 2\n# a comment: with a colon\n");
		// The temporary file sits next to the target, with ".~" in front of its name.
		assertEquals(new File(dir, ".~settings.yml"), Settings.createTempFile(f));
		Settings s = Settings.FromFile(f);
		s.put("a", "3");
		s.put("z", "9");
		s.put("y", "8");
		assertTrue(s.save());
		// Changed values stay on their own lines, and new keys come after a blank line in sorted
		// order: z was put before y but is written after it.
		assertEquals(List.of("# top", "b: 1", "a: 3", "# a comment: with a colon", "", "y: 8", "z: 9"), Files.readAllLines(f.toPath()));
		// The temporary file is gone after the save.
		assertEquals(List.of("settings.yml"), List.of(dir.list()));
		File plain = new File(dir, "plain"), fresh = new File(dir, "fresh.yml");
		Files.writeString(plain.toPath(), "b: 0\n");
		assertTrue(s.save(plain, false) && s.save(fresh, false));
		// Saved into another file, the b line already there is updated in place and the rest is
		// added below it.
		assertEquals(List.of("b: 1", "", "# a comment: with a colon", "a: 3", "y: 8", "z: 9"), Files.readAllLines(plain.toPath()));
		assertEquals(List.of("", "# a comment: with a colon", "a: 3", "b: 1"), Files.readAllLines(fresh.toPath()).subList(0, 4));
	}

	@Test
	void typedGetters() throws Exception {
		Settings s = Settings.FromFile(write("n: 12\nbad: 12abc\nflag: YES\nurl: a: b\n"));
		assertEquals(12, s.getInt("n"));
		// 12abc is not a number, so the getter gives null and the overload with a default gives 5.
		assertNull(s.getInt("bad"));
		assertEquals(5, s.getInt("bad", 5));
		assertEquals(7L, s.getLong("none", 7L));
		// The value is everything after the first ": ".
		assertEquals("a: b", s.getString("url"));
		assertTrue(s.getBool("flag", "(?i)(on|true|yes)", "(?i)(off|false|no)"));
		// A value that matches neither pattern gives null.
		assertNull(s.getBool("n", "(?i)(on|true|yes)", "(?i)(off|false|no)"));
		assertTrue(s.getBool("none", true));
	}

	@Test
	void reloadFiresTheListenersOfAllOrChosenKeys() throws Exception {
		File f = write("interval: 100\nsync: on\n");
		Settings s = Settings.FromFile(f);
		List<String> all = new ArrayList<>(), chosen = new ArrayList<>();
		s.OnChange.registerListener((key, old, val)->all.add(key + "=" + val));
		// A listener with no keys hears every changed key; one tied to interval hears only that
		// key, with its old and new values.
		s.OnChange.registerListener((key, old, val)->chosen.add(old + ">" + val), "interval");
		write("interval: 40\nsync: off\n");
		assertTrue(s.reload());
		assertEquals(List.of("interval=40", "sync=off"), all);
		assertEquals(List.of("100>40"), chosen);
		f.delete();
		// reload returns false once the file is gone.
		assertFalse(s.reload());
	}
}
