package dratazo.shared;

/** LineNode keeps track of a line break along with the Text; the nodes
form a doubly linked list of lines. */

class LineNode {
    /** reference to the containing Text */
    private final Text owner;    

    /** LineNode's next node */
    LineNode next;

    /** LineNode's previous node */
    LineNode prev;

    /** LineNode's start index */
    int start;

    /** row number, from which y and height can be computed, etc. */
    int row;

    /** make a LineNode starting at index start of a Text, following
     prev */
    LineNode (Text owner, int start, LineNode prev) {
	this.owner = owner;
	next = null;
	this.start = start;
	this.prev = prev;
	row = prev == null? 0 : prev.row + 1;
    }

    LineNode append(int start) {
	next = new LineNode(owner, start, this);
	return next;
    }
}
