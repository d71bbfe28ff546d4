package dratazo.shared.awt;

import java.awt.Color;
import java.awt.Graphics;

/**
  GraphicsUtil provides helpers for drawing thick lines,
  circles, disks and a text cursor.

*/

public class GraphicsUtil {

  /**
   * Widths of 2 and below, other than 1, reach the polygon branch in fillThickLine.
   */
  private static final boolean enabled = computeEnabled();
  private static Object cache = null;
  private static int cachedSize = -1;

  private static final boolean computeEnabled() {
    return false;
  }

  /**
   * Draw a line with a given thickness.
   * Lines of width 1 use the built-in drawLine, lines wider
   * than 2 pixels use <code>BresenhamCircles.fillFatLine</code>,
   * and other widths are drawn as a filled polygon with
   * round end caps.
   *
   * @see #fillThickLine
   * @see BresenhamCircles#fillFatLine
   */

  public static final void drawLine(Graphics g,
				    int x1, int y1, int x2, int y2,
				    int lineWidth) {
    fillThickLine(g, x1, y1, x2, y2, lineWidth);
  }
    

  /**
   * Paint a circle outline whose center is at (xCenter, yCenter),
   * and which has a given radius.
   *
   * @see #paintDisk
   */

  public static final void paintCircle(Graphics g,
				       int xCenter, int yCenter,
				       int radius) {
    // A diameter of 2r-1 keeps the oval inside center±r. Radius 5 gives a box that starts at
    // center-5 and spans 9 pixels. The minimum of 2 keeps radii 0 and 1 visible.
    int diameter = Math.max(2, 2 * radius - 1);
    g.drawOval(xCenter - radius, yCenter - radius,
	       diameter, diameter);	       
  }

  public static final void paintCursor(Graphics g,
				       int x, int y, int length,
				       Color color,
				       Color background) {
    // A copy is used so the XOR mode and the translation do not stay on the caller's Graphics.
    // Drawing the same cursor twice in XOR mode restores the pixels under it.
    Graphics g2 = g.create();
    g2.setXORMode(background);
    g2.setColor(color);
    g2.translate(x, y);
    g2.drawLine(0, 0, 0, -length);
    g2.dispose();
  }


  /**
   * Paint a disk whose center is at (xCenter, yCenter), and which has
   * a given radius.
   *
   * @see #paintCircle
   */

  public static final void paintDisk(Graphics g,
				     int xCenter, int yCenter,
				     int radius) {
    int diameter = Math.max(2, 2 * radius - 1);
    g.fillOval(xCenter - radius, yCenter - radius,
	       diameter, diameter);
  }

  static private int[] polyX = new int[4];
  static private int[] polyY = new int[4];

  /** Fill a thick line between the two endpoints.
   *  <B>Fills</B> the line; doesn't outline.
   */

  private static void fillThickLine(Graphics g,
				    int x1, int y1, int x2, int y2,
				    int lineWidth) {
    if (lineWidth > 2) {
      // fillFatLine receives one less than the requested width.
      BresenhamCircles.fillFatLine(g, x1, y1, x2, y2, lineWidth - 1);
    } else if (lineWidth == 1) {
      g.drawLine(x1, y1, x2, y2);
    } else {
      // Remaining widths: round end caps plus a filled quadrilateral.
      int radius = (lineWidth + 1) >> 1;
      double oneHalfWidth = lineWidth / 2D;
      int deltaX = (x2 - x1);
      int deltaY = (y2 - y1);
      // With zero length the normal below is NaN and the corners cast to 0. The polygon is then
      // skipped and only the end disks are drawn.
      double lineLength = Math.sqrt(deltaX * deltaX + deltaY * deltaY);
      // Unit normal to the line; note the negative sign.
      double normalX = - deltaY / lineLength;
      double normalY = deltaX / lineLength;
      polyX[0] = (int)(x1 + normalX * oneHalfWidth);
      polyX[3] = (int)(x1 - normalX * oneHalfWidth);
      polyY[0] = (int)(y1 + normalY * oneHalfWidth);
      polyY[3] = (int)(y1 - normalY * oneHalfWidth);
      paintDisk(g, x1, y1, radius);
      paintDisk(g, x2, y2, radius);
      polyX[1] = (int)(x2 + normalX * oneHalfWidth);
      polyX[2] = (int)(x2 - normalX * oneHalfWidth);
      polyY[1] = (int)(y2 + normalY * oneHalfWidth);
      polyY[2] = (int)(y2 - normalY * oneHalfWidth);
      if (lineLength > 0) {
        g.fillPolygon(polyX, polyY, 4);
      }
    }
  }

    

}
