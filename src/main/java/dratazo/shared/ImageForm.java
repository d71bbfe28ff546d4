package dratazo.shared;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;

/**
 * A ImageForm is an object to save the information about an <code>Image</code>.
 *
 * @see Image
 */

public class ImageForm implements Form {

  private Image image;
  private int x, y;
  /**
   * Only the first paint registers an ImageUpdater, so an image still loading triggers a panel
   * refresh when complete. Later paints pass no observer.
   */
  private boolean needsPaint = true;
  /** Kept here, as the image holds its observers weakly and would otherwise drop it while loading. */
  private ImageUpdater updater;
  
  /**
   * Constructs a ImageForm.
   * @param image   the <code>Image</code>
   * @param x       the x-coordinate for the upper-left corner of the image
   * @param y       the y-coordinate for the upper-left corner of the image
   */
  public ImageForm(Image image, int x, int y) {
    this.image = image;
    this.x = x;
    this.y = y;
  }
  
  /**
   * Get the bounds of the image
   * @param offset   the scroll-value of the <code>DrawPanel</code>, that is needed for calculating the drawPoint
   */
  public Rectangle getBounds(int offset) {
    // Width and height are -1 while the image size is not yet known.
    return new Rectangle(x,y - offset,
                         image.getWidth(null), image.getHeight(null));
  }

  /**
   * Paint the image to the <code>DrawPanel</code>
   * @param panel   the DrawPanel
   * @param g       the Graphics to the DrawPanel
   */
  public void paint(DrawPanel panel, Graphics g) {
    final int sy = y - panel.getOffset();
    if (needsPaint) {
      // Checked again under the instance lock so two concurrent first paints never both register
      // an observer.
      synchronized(this) {
        if (needsPaint) {
          g.drawImage(image,x,sy,updater = new ImageUpdater(this,this,panel));
          needsPaint = false;
        } else
          g.drawImage(image,x,sy,null);
      }
    } else
      g.drawImage(image,x,sy,null);
  }

  /**
   * Return the the if it's necessary to paint this <code>ImageForm</code>
   * @param g     a Graphics, where the <code>ImageFrom</code> have to be paint
   * @param offset   the scroll-value of the <code>DrawPanel</code>, that is needed for calculating the drawPoint
   */
  public boolean paintNeeded(Graphics g, int offset) {
    Rectangle gr = g.getClipBounds();
    // With no clip, the form is painted unless its top is scrolled above the panel; for example,
    // y=40 with offset=50 is skipped.
    if (gr == null) {
      if (y-offset < 0)
        return false;
      else
        return true;
    }
    else {
      // The size is unknown (-1) until the image has loaded, so the first paint, which registers
      // the ImageUpdater, is always needed.
      return needsPaint || gr.intersects(getBounds(offset));
    }
  }
}
