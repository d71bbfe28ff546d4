/*
 * Image observer for an ImageForm's drawing. Once the image reports ALLBITS, it marks the panel's
 * offscreen image dirty and repaints. Returning false then stops further updates.
 */
package dratazo.shared;

import java.awt.Image;
import java.awt.image.ImageObserver;

class ImageUpdater implements ImageObserver {

  private final ImageForm owner;
  private ImageForm form;
  private DrawPanel panel;
  ImageUpdater(ImageForm owner, ImageForm form, DrawPanel panel) {
    this.owner = owner;
    this.form = form;
    this.panel = panel;
  }
  public boolean imageUpdate(Image img, int infoflags, int x, int y,
                             int width, int height) {
    boolean finished = (infoflags & ImageObserver.ALLBITS)
                            == ImageObserver.ALLBITS;
    if (finished) {
      panel.resetImage();
      panel.repaint();
    }
    return !finished;
  }
}
