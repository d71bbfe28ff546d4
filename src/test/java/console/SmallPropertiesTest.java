/*
 * Writes a small ini file and checks how SmallProperties reads it. Spaces drop out of keys, and
 * text after # or // is ignored. Braces hold int lists, and missing or non-numeric values read as
 * 0 or false. The unspaced font=Serif does not become a key of that name.
 */
package console;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class SmallPropertiesTest {
	@Test
	public void readsKeysValuesListsAndComments() throws Exception {
		File f = File.createTempFile("console", ".ini");
		f.deleteOnExit();
		Files.write(f.toPath(), ("# comment = 1\n// comment = 2\naudio icon = { 1, 2 ,3 } // 4\nstep = 500 # x\n"
				+ "flag = yes\nno = True\nbad = 3 x 7\nnoequals 5\nfont=Serif\nname = Times New Roman\n").getBytes());
		SmallProperties p = new SmallProperties();
		p.debugging = false;
		p.loadFromFile(f.toURI().toURL());
		assertArrayEquals(new int[] { 1, 2, 3 }, p.getIntArray("audioicon"));
		assertEquals(500, p.getInt("step"));
		assertEquals(0, p.getInt("missing"));
		assertEquals(0, p.getInt("name"));
		assertTrue(p.getBoolean("flag"));
		assertFalse(p.getBoolean("no") || p.getBoolean("missing"));
		// 3 x 7 gives its two numbers followed by a 0.
		assertArrayEquals(new int[] { 3, 7, 0 }, p.getIntArray("bad"));
		assertEquals("Times New Roman", p.getString("name"));
		assertNull(p.getString("font=Serif"));
		assertEquals(6, p.size());
	}
}
