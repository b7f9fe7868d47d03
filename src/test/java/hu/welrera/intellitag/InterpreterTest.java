/*
 * Tests Interpreter.interpret, which replaces each {name:argument} tag in a string with its value.
 * Tags nested in an argument are expanded first: {calc:{index:c abcde}+1} takes index 2 and gives
 * 3. The tests cover the date and time tags against the clock, the text tags, reading a file,
 * syntax errors for unpaired braces and IntelliTagError for unknown tags.
 */
package hu.welrera.intellitag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InterpreterTest {
	final Interpreter i = new Interpreter();

	@Test
	void tags(@TempDir File dir) throws Exception {
		LocalDate today = LocalDate.now();
		// The weekday tag is the DayOfWeek ordinal, so Monday gives 0.
		assertEquals(today + " " + today.getDayOfMonth() + " " + today.getMonth() + " " + today.getYear() + " " + today.getDayOfWeek()
				+ " " + today.getDayOfWeek().ordinal(), i.interpret("{date} {day} {month} {year} {dayname} {weekday}"));
		assertTrue(i.interpret("{datetime}|{time}|{timestamp}").matches(today + " \\d\\d:\\d\\d\\S*\\|\\d\\d:\\d\\d\\S*\\|\\d+"));
		// index is 0-based, sub:'c'..+2 takes two characters after the c, line:1 counts
		// |-separated parts from 1, and number:1 picks the first number in the text.
		assertEquals("asd|x|2|de|a|123|6|7", i.interpret("{wash:§5a§ls§Rd}|{trim:x}|{index:c abcde}|{sub:'c'..+2 abcdefghi}|{line:1 a|b}|{number:1 asd123b92n}|{calc:2*3}|{arit:3+4}"));
		File f = new File(dir, "lines.txt");
		Files.writeString(f.toPath(), "a\nb\nc\n");
		// file joins the file's lines with |, so line:3 of it gives c.
		assertEquals("a|b|c c", i.interpret("{file:" + f + "} {line:3 {file:" + f + "}}"));
		assertEquals("SampleAuthor SampleAuthor testification hi", i.interpret("{dev} {developer} {test} {test:hi}"));
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+05:00"));
		// The timestamp stays within 5 seconds of currentTimeMillis after the default zone moves
		// to GMT+05:00, so it does not depend on the zone.
		assertTrue(Math.abs(Long.parseLong(i.interpret("{timestamp}")) - System.currentTimeMillis()) < 5000);
	}

	@Test
	void bracketsAndUnknownTagsAreErrors() throws Exception {
		// The message counts the braces left open.
		assertEquals("Brackets are not paired well - 1 bracelets are not closed.",
				assertThrows(Interpreter.IntelliTagSyntaxError.class, ()->i.interpret("{test")).getMessage());
		assertThrows(Interpreter.IntelliTagSyntaxError.class, ()->i.interpret("a}"));
		assertEquals("Cannot handle tag: nope:x", assertThrows(Interpreter.IntelliTagError.class, ()->i.interpret("{nope:x}")).getMessage());
		assertEquals("The index of 'c' is: 3", i.interpret("The index of 'c' is: {calc:{index:c abcde}+1}"));
	}

	@Test
	void subNumberIndexAndLineCases() throws Exception {
		// #1 starts at index 1 and 'd' ends before the d. A missing end marker gives an empty
		// string, and a length past the end is cut: 2..+9 on abcd gives cd.
		assertEquals("bc|cde|abc||abc|cd", i.interpret("{sub:#1..'d' abcde}|{sub:2.. abcde}|{sub:..3 abcde}|{sub:..'x' abcde}|{sub:abc}|{sub:2..+9 abcd}"));
		assertEquals("Invalid start index: a", assertThrows(Interpreter.IntelliTagError.class, ()->i.interpret("{sub:a..2 abc}")).getMessage());
		assertThrows(Interpreter.IntelliTagSyntaxError.class, ()->i.interpret("{sub:'c..2 abc}"));
		// Decimals are kept (22.5), and asking for a third number of two, or for a missing
		// character, gives an empty string.
		assertEquals("22.5||", i.interpret("{number:2 a1b22.5c}|{number:3 a1b2}|{index:z abc}"));
		// Asking for a part past the last gives the text null, and a text with no | is one part.
		assertEquals("a|c|null|abc", i.interpret("{line:1 a|b|c}|{line:3 a|b|c}|{line:4 a|b|c}|{line:1 abc}"));
		// A calc error is written into the result, not thrown.
		assertEquals("<calc error>", i.interpret("{calc:1+}"));
	}
}
