package dratazo.shared;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/** A Text is a sequence of characters (a String) that can be directly
drawn on a DrawPanel and edited at a cursor; lines are wrapped at
newlines and at the wrap width. */

public class Text implements Form {
    /** the font name used by Text */
    public static final String FONT_NAME = "Courier";

    /** store each Text's anchor point; cursorPos starts at that point
     for an empty Text */
    private Point anchor, cursorPos;

    /** store the cursor position, from 0 to text.length(); cursor = k
     means just before the k-th characher; the cursor position is used
     when add or backspace a character
     */
    private int cursor = 0;

    /** the LineNodes keep track of the line breaks along the Text;
     head is the first line and tail the last laid out line
     */
    LineNode head = new LineNode(this, 0, null), tail = head;

    /** the line containing the cursor */
    private LineNode currentLine = head;

    /** the number of characters of this Text that have been layed out
	and are contained in its lineNodes; it is initialized to 0 and
	reset to cursor (where text is changed) just before
	layoutAll() so as to speed up re-layout; see lineNodeAt();
	note that laidOutLength is not the same as tail.start
     */
    private int laidOutLength = 0;

    /** the wrapWidth of this Text; used in layout() for deciding
     where to break a line */
    private int wrapWidth;

    /** the Color of this Text */
    private Color color;

    /** the Font of this Text */
    private Font font;

    /** the FontMetrics of font */
    private FontMetrics metrics;

    /** the string that composes this Text */
    private StringBuffer text = new StringBuffer("");

    /** Constructor: make an empty Text at (x, y), of certain color,
	font and FontMetrics, with a specified wrapWidth. */
    public Text (int x, int y, Color color, Font font, FontMetrics metrics,
		 int wrapWidth) {
	this("", x, y, color, font, metrics, wrapWidth);
    }

    /** Constructor: make a Text with a given String at (x, y), of
	certain color and font size, and with wrapWidth adjusted in
	dpanel. */
    public Text (String startString, int x, int y, Color color,
		 int size, DrawPanel dpanel) {
	this(startString, x, y, color, new Font(FONT_NAME, Font.BOLD, size),
	     dpanel);
    }

    /** Constructor: make a Text with a given String at (x, y), of
	certain color and font, and with wrapWidth adjusted in dpanel. */
    public Text(String startString, int x, int y, Color color,
		Font font, DrawPanel dpanel) {
	this(startString, x, y, color, font, fontMetricsFor(dpanel, font),
	     dpanel.getMyWidth() - x);
    }
    
    /** Constructor: make a Text with a given String at (x, y), of
	certain color, font, FontMetrics, and wrapWidth. */
    public Text(String startString, int x, int y, Color color,
		Font font, FontMetrics metrics, int wrapWidth) {
	cursorPos = anchor = new Point(x, y);
	cursor = startString.length();

	this.color = color;
	this.font = font;
	this.metrics = metrics;
	this.wrapWidth = wrapWidth;

	if (cursor > 0) {
	    text.append(startString);
	    layoutAll();
	    updateCursorPosition();
	}
    }
 
    /** insert a single character at the cursor; return true if
	succeeds; laidOutLength is reset to cursor so that the Text is
	re-laid out from there */
    public boolean addChar(char ic) {
	if (cursorPos == null) return false;

	laidOutLength = cursor;
	text.insert(cursor++, ic);
	updateCursorPosition();
	return true;
    }
    
    /** backspace a character; return true if succeeds */
    public boolean backspace() {
	if (cursorPos == null || cursor == 0)
	    return false;
	else {
	    text =
		new StringBuffer(text.toString().substring(0, cursor-1)
				 + text.toString().substring(cursor));
	    cursor--;
	    laidOutLength = cursor;
	    updateCursorPosition();
	    return true;
	}
    }
    
    /** close this Text; set cursorPos = null */
    public void close() {
	cursorPos = null;
	cursor = -1;    // no cursor any more
	currentLine = null;  // used by updateCursorPosition
    }
    
    /** return true if this Text is closed or if the cursor is at the
    	end of the text */
    public boolean cursorIsAtEnd() {
	if (isClosed() || cursor == text.length())
	    return true;
	else
	    return false;
    }

    /** move the cursor to end of the text; return true if succeeds */
    public boolean cursorToEnd() {
	if (cursorPos == null) return false;

	layoutAll();
	cursor = text.length();
	currentLine = tail;
	updateCursorPosition();
	return true;
    }
    
    /** move the cursor to the left of a character; return true if
    	succeeds */
    public boolean cursorToLeft() {
	if (cursorPos == null || cursor == 0)
	    return false;
	else {
	    cursor--;
	    laidOutLength = cursor;
	    updateCursorPosition();
	    return true;
	}
    }
    
    /** move the cursor to the right of a character; return true if
    	succeeds */
    public boolean cursorToRight() {
	if (cursorPos == null || cursor == text.length())
	    return false;
	else {
	    cursor++;
	    updateCursorPosition();
	    return true;
	}
    }
    
    /** move the cursor to the beginning of the text and leave it kept
	at (anchor.x, anchor.y); return true if succeeds */
    public boolean cursorToStart() {
	if (cursorPos == null) return false;

	cursor = 0;
	cursorPos = anchor;
	currentLine = head;
	return true;
    }
    
    /** delete a character; return true if succeeds */
    public boolean delete() {
	if (cursorPos == null || cursor == text.length())
	    return false;
	else {
	    text =
		new StringBuffer(text.toString().substring(0, cursor)
				 + text.toString().substring(cursor+1));
	    laidOutLength = cursor;
	    return true;
	}
    }
	    
    /** return Rectangle bounding box of this Text */
    public Rectangle getABoundingBoxRectangle() {
	return getABoundingBoxRectangle(0);
    }

    /** Get bounding box of this Text from the pos-th character on. */
    public Rectangle getABoundingBoxRectangle(int pos) {
	layoutAll();

	if (text.length() <= pos)
	    return new Rectangle(0, 0, 0, 0);

	int fontHeight = metrics.getHeight();

	LineNode L;
	// the specified pos is in the last line
	if ((L = lineNodeAt(pos)) == tail) {   
	    String s = text.toString();
	    String textUpToHere = s.substring(L.start, pos);
	    int x = anchor.x + metrics.stringWidth(textUpToHere),
		w = metrics.stringWidth(s.substring(pos)),
		y = anchor.y + L.row * fontHeight - fontHeight,
		h = fontHeight + metrics.getDescent();
	    return new Rectangle(x, y, w, h);
	}
	else {
	    int y1 = anchor.y + L.row * fontHeight - fontHeight,
		y2 = anchor.y + tail.row * fontHeight + metrics.getDescent();
	    return new Rectangle(anchor.x,
				 y1,
				 wrapWidth,
				 y2 - y1);
	}
    }
    
    /** get this Text's Color */
    public Color getAColor() {
	return color;
    }

    /** get a FontMetrics for the given Font in dpanel */
    private static FontMetrics fontMetricsFor(DrawPanel dpanel, Font font) {
	Graphics g = dpanel.getGraphics();
	g.setFont(font);

	try {
	    return g.getFontMetrics();
	}
	finally {
	    g.dispose();
	}
    }

    /** return this Text as a String */
    public String getAString() {
	return text.toString();
    }

    /** return Point where this Text's caret should move to if a
     carriage return is pressed */
    public Point getAnAnchorPointBelow() {
    	layoutAll();

    	if (text.length() == 0)
    	    return new Point(anchor.x, anchor.y);
    	else
    	    return
    		new Point(anchor.x,
    			  anchor.y + (tail.row + 1) * metrics.getHeight());
    }

    /** return Text's anchorPoint */
    public Point getAnchorPoint() {
	return new Point(anchor.x, anchor.y);
    }

    /** return cursor index */
    public int getCursorIdx() {
	return cursor;
    }

    /** return cursor position; return null if Text is closed */
    public Point getCursorPosition() {
	if (cursorPos == null)
	    return null;
	else
	    return new Point(cursorPos.x, cursorPos.y);
    }

    /** return metrics.getHeight() */
    public int getFontHeight() {
	return metrics.getHeight();
    }
 
    /** return text length */
    public int getLength() {
	return text.length();
    }

    /** return the laid out line containing pos */
    private LineNode lineNodeAt(int pos) {
	LineNode L;
	for (L = head;L.next != null;L = L.next)
	    if (L.next.start > pos || L.next.start >= laidOutLength)
		break;
	return L;
    }

    /** return true if this Text is closed, i.e., not really active,
     e.g., not able to add and delete characters */
    public boolean isClosed() {
	if (cursorPos != null)
	    return false;
	else
	    return true;
    }
    
    /** re-layout this Text; assuming all string in text is be layed
     out */
    private void layoutAll() {
	layout(text.length());
    }

    /** re-layout this Text where laidOutLength = beforeHere  */
    private void layout(int beforeHere) {
	// this can reduce re-layout time
	tail = (laidOutLength > 0? lineNodeAt(laidOutLength - 1) : head);
	tail.next = null;
	
	if (beforeHere > 0) {
	    char[] B = text.toString().substring(0, beforeHere).toCharArray();
	    StringBuffer s = new StringBuffer();
	    for (int i = tail.start;i < beforeHere;i++) {
		s.append(B[i]);
		if (s.length() > 1 || B[i] == '\n') {
		    if (B[i] == '\n') {   // if hit newline, even on an empty line
			s = new StringBuffer();
			tail = tail.append(i + 1);
		    }
		    else if (metrics.stringWidth(s.toString()) > wrapWidth) {
			s = new StringBuffer(B[i] + "");
			tail = tail.append(i);
		    }
		}
	    }
	    laidOutLength = beforeHere;
	}
    }
    
    /** paint this Text on g */
    public void paint(DrawPanel dpanel, Graphics g) {
	if (text.length() == 0) return;
	
	layoutAll();

	String text = this.text.toString();
	g = g.create();
	g.translate(0, -dpanel.getOffset());  //offset of scroll bar
	g.setColor(color);
	g.setFont(font);
	
	int fontHeight = metrics.getHeight(), y = anchor.y;

	for (LineNode node = head; node != null; node = node.next, y += fontHeight) {
	    int next = (node.next != null? node.next.start : text.length());
	    g.drawString(text.substring(node.start, next).replace('\n', ' '),
			 anchor.x, y);
	}
	g.dispose();
    }

    /** paint the character to the left of the caret; nothing is
	painted if it is '\n' */
    public void paintLeftChar(Graphics g) {
	if (cursorPos == null || cursor == 0) return;
	
	char c = text.charAt(cursor - 1);
	if (c != '\n') {
	    (g = g.create()).setColor(color);
	    g.setFont(font);
	    g.drawString(c + "", cursorPos.x - metrics.charWidth(c), cursorPos.y);
	    g.dispose();
	}
    }

    public boolean paintNeeded(Graphics g, int offset) {
	return true;
    }

    /** shift anchor down one row; shift only if this Text is closed */
    public void shiftOneRowDown() {
	if (cursorPos == null)
	    anchor = 
		new Point(anchor.x, anchor.y + metrics.getHeight());
    }

    /** return this Text as a String */
    public String toString() {
	return "Form$Text$" +
	    StringCoder.encode(text.toString()) +
	    "$" + anchor.x + "$" +
	    anchor.y + "$" +
	    color.getRGB() + "$" +
	    metrics.getHeight() + "$" +
	    cursor;
    }

    /** update cursorPos, by testing the horizontal position of the
     cursor at this Text */
    private void updateCursorPosition() {
	if (cursorPos != null) {   // else it is closed; do nothing more
	    if (laidOutLength < cursor)  // if cursor has been out of date
		layout(cursor);    // after insertion of a character

	    currentLine = head;  // search the cursor's line from the start

	    while (currentLine.next != null
		   && currentLine.next.start < cursor)
		// note that line breaks are determined by LineNode
		currentLine = currentLine.next;

	    // now that cursor >= currentLine.start

	    String textUpToHere = text.
		toString().substring(currentLine.start, cursor);
	    int x = 0,
		y = currentLine.row * metrics.getHeight();
	    if (cursor > 0 && text.toString().charAt(cursor - 1) == '\n')
		y += metrics.getHeight();    //  if line ends
	    else
		x = metrics.stringWidth(textUpToHere);
	    cursorPos = new Point(anchor.x + x, anchor.y + y);
	}
    }
}
