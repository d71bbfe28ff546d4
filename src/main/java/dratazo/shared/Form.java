/*
 * Anything DrawPanel paints; paintNeeded tests the clip at a scroll offset.
 */
package dratazo.shared;

import java.awt.Graphics;

public interface Form {
  public abstract void paint (DrawPanel panel, Graphics g);
  public abstract boolean paintNeeded (Graphics g,int offset);
}
