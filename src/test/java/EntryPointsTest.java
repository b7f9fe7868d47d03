/*
 * Checks two entry points: the whole standard output of Main.main, caught by pointing System.out
 * at a UTF-8 buffer before the call, and StringUtil.substring, whose start is an index or a marker
 * and whose end is an index, a length or a marker.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class EntryPointsTest {

	@Test
	void mainPrintsTheSampleResults() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		Main.main(new String[0]);
		assertEquals("de\nE is: 4\nE is: 4\nasdasd\n123\nbc\n2\n3\nThe index of 'c' in 'abcde' is: 3\n", out.toString("UTF-8"));
	}

	@Test
	void substringOverloads() {
		String s = "|A:0|B:1|C:2|";
		assertEquals("B:1", StringUtil.substring(s, 5, 8, false));
		// With true the 3 is used as a length, so 5 plus 3 ends at 8 and gives the same B:1 as the
		// end index 8 with false.
		assertEquals("B:1", StringUtil.substring(s, 5, 3, true));
		assertEquals("1|C", StringUtil.substring(s, "B:", 3, true));
		assertEquals("B:1", StringUtil.substring(s, 5, "|", true));
		assertEquals("2", StringUtil.substring(s, "C:", "|", true));
		assertThrows(IllegalArgumentException.class, ()->StringUtil.substring(s, 5, "|", false));
	}
}
