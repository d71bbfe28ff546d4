package dratazo.shared;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

/**
 * A Line is an object to save the information about a stroke.
 * Later the whole stroke can be draw by calling the method paint(<code>DrawPanel</code>, <code>Graphics</code>).
 *
 * @see Form
 */

public class Line implements Form {

    public final int x1, y1, x2, y2;
    Color c;
    int paintSize;
    boolean visible = true;

  /**
   * Constructs a Line as an object contains a strokes data.
   * @param x1   the x-coordinate of the first point
   * @param y1   the y-coordinate of the first point
   * @param x2   the x-coordinate of the last point
   * @param y2   the y-coordinate of the last point
   * @param c    the color of the strokes
   * @param paintSize the paintsize of the strokes
   */
    public Line(int x1, int y1, int x2, int y2, Color c, int paintSize) {
      this.x1 = x1;
      this.y1 = y1;
      this.x2 = x2;
      this.y2 = y2;
      this.c = c;
      this.paintSize = paintSize;
    }
  /**
   * @param l   the line, to which this line should be compaired
   * @return true, if this line starts where the input line ends, false otherwise.
   */

    public boolean isLineStroke(Line l) {
      // This is true only when this line starts exactly where l ends; reversed joins do not count.
      if ((l.x2 == x1) && (l.y2 == y1))
        return true;
      return false;
    }

/**
 * Paint the line to the <code>DrawPanel</code>
 * @param panel   the DrawPanel
 * @param g       the Graphics to the DrawPanel
 */
     public void paint(DrawPanel panel, Graphics g) {
       if (visible)
         panel.drawLine(x1,y1,x2,y2,c,paintSize, g);
      }

  /**
   * Return the the if it's necessary to paint this <code>Line</code>
   * @param g     a Graphics, where the <code>Line</code> have to be paint
   */
     public boolean paintNeeded(Graphics g, int offset) {
      if (visible) {
        // g must carry a clip here.
        Rectangle gr = g.getClipBounds();
        int minx = ((x1 < x2) ? x1 : x2);
        int maxx = ((x1 > x2) ? x1 : x2);
        int miny = ((y1 < y2) ? y1 : y2);
        int maxy = ((y1 > y2) ? y1 : y2);
        // The segment's bounding box is widened by half the pen size plus one pixel and shifted by
        // the offset. For example, x 10..20, y 30..40, paintSize 4 and offset 5 give (7,22) to
        // (23,38).
        Rectangle my_r = new Rectangle(
          new Point(
            minx-(paintSize>>1)-1,
            miny-(paintSize>>1)-1-offset
          )
        );
        my_r.add(
          maxx+(paintSize>>1)+1,
          maxy+(paintSize>>1)+1-offset
        );
        return gr.intersects(my_r);
      }
      return false;
    }

    //called from DrawPanel.undo (true --> false) or DrawPanel.redo (false --> true)
    public void setVisible(boolean b) {
      // Hidden lines are neither painted nor reported as needing paint.
      visible = b;
    }


  /**
   * converts the Parameter of this line to a String Object
   * @return the String Object following the pattern: /Form$Line$[Parameter_x1]$[Parameter_y1]$[Parameter_x2]$[Parameter_y2]$[Parameter_c]$[Parameter_paintSize]/
   */
    public String toString() {
      // The color is the signed ARGB int, so black gives "Form$Line$1$2$3$4$-16777216$3" for those
      // coordinates and size 3.
      return "Form$Line$"+x1+"$"+y1+"$"+x2+"$"+y2+"$"+c.getRGB()+"$"+paintSize;
    }
}
