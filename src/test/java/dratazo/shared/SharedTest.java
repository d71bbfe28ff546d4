/*
 * Checks four shared helpers through their public calls: Parser splits a dollar-separated event
 * line into words, StringCoder escapes text so it survives that split, ColorStringConverter reads
 * a colour from a string, and Text measures its lines with real font metrics.
 */
package dratazo.shared;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;

import org.junit.Test;

/** How board events are split and coded, and how the header's colour is read. */
public class SharedTest {

    @Test
    public void eventWordsAndCoding() {
	// An empty word between two separators stays as an empty string, so the words after it keep
	// their positions.
	assertArrayEquals(new String[] {"AppletEvent", "Mouse", "0", "", "1"}, Parser.parseEvent("AppletEvent$Mouse$0$$1"));
	assertArrayEquals(new String[] {"Undo"}, Parser.parseEvent("Undo"));
	String s = "100% $5\nx";
	// The expected string shows that % becomes %25, $ becomes %24 and a newline becomes %0A, so no
	// separator survives encoding; the space is kept as it is.
	assertEquals("100%25 %245%0Ax", StringCoder.encode(s));
	assertEquals(s, StringCoder.decode(StringCoder.encode(s)));
	// The encoded dollar adds no split, so the line yields exactly three words.
	assertEquals(3, Parser.parseEvent("Text$Char$" + StringCoder.encode("$")).length);
	try {
	    // decode must reject this escape with a RuntimeException, even though its hex digits are
	    // well formed.
	    StringCoder.decode("%41");
	    fail();
	} catch (RuntimeException e) {
	}
    }

    @Test
    public void backgroundColour() {
	// Accepted forms are a decimal RGB integer (negative because of the alpha byte), a hex value
	// with #, and a java.awt.Color field name; an unknown word gives black.
	assertEquals(Color.red, ColorStringConverter.getColor("" + Color.red.getRGB()));
	assertEquals(new Color(0xffffcc), ColorStringConverter.getColor("#ffffcc"));
	assertEquals(Color.lightGray, ColorStringConverter.getColor("lightGray"));
	assertEquals(Color.black, ColorStringConverter.getColor("chalk"));
    }

    @Test
    public void textKeepsEmptyLinesAndPlacesItsCursorAndBox() {
	Font f = new Font(Text.FONT_NAME, Font.BOLD, 20);
	// The metrics come from an off-screen image, so no window is needed.
	FontMetrics m = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).getGraphics().getFontMetrics(f);
	int h = m.getHeight();
	Text t = new Text("ab", 10, 50, Color.black, f, m, 500);
	assertEquals(new Point(10 + m.stringWidth("ab"), 50), t.getCursorPosition());
	Rectangle box = t.getABoundingBoxRectangle(1);
	assertEquals(10 + m.stringWidth("a"), box.x);
	assertTrue(box.y <= 50 - m.getAscent() && box.y + box.height >= 50 + m.getDescent());
	t = new Text("a\n\nb", 10, 50, Color.black, f, m, 500);
	// The empty middle line still takes a full line height, so three lines put the anchor below at
	// 50 + 3h, and the cursor after "b" sits on the third line at baseline 50 + 2h.
	assertEquals(50 + 3 * h, t.getAnAnchorPointBelow().y);
	assertEquals(new Point(10 + m.stringWidth("b"), 50 + 2 * h), t.getCursorPosition());
    }
}
