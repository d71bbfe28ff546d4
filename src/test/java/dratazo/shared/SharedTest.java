package dratazo.shared;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.Test;

/** How board events are split and coded, and how the header's colour is read. */
public class SharedTest {

    @Test
    public void eventWordsAndCoding() {
	assertArrayEquals(new String[] {"AppletEvent", "Mouse", "0", "", "1"}, Parser.parseEvent("AppletEvent$Mouse$0$$1"));
	assertArrayEquals(new String[] {"Undo"}, Parser.parseEvent("Undo"));
	String s = "100% $5\nx";
	assertEquals("100%25 %245%0Ax", StringCoder.encode(s));
	assertEquals(s, StringCoder.decode(StringCoder.encode(s)));
	assertEquals(3, Parser.parseEvent("Text$Char$" + StringCoder.encode("$")).length);
	try {
	    StringCoder.decode("%41");
	    fail();
	} catch (RuntimeException e) {
	}
    }

    @Test
    public void backgroundColour() {
	assertEquals(Color.red, ColorStringConverter.getColor("" + Color.red.getRGB()));
	assertEquals(new Color(0xffffcc), ColorStringConverter.getColor("#ffffcc"));
	assertEquals(Color.lightGray, ColorStringConverter.getColor("lightGray"));
	assertEquals(Color.black, ColorStringConverter.getColor("chalk"));
    }
}
