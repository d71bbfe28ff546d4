/*
 * Wraps an applet placed on a DrawPanel as a Form. It keeps the applet's unscrolled position and
 * size, and painting only moves the applet to its y minus the panel's scroll offset.
 * setupHashtable, which acts just once, indexes the applet's component tree by path ids and adds
 * the form to the shared applets list.
 */
package dratazo.shared;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.util.Hashtable;
import java.util.Vector;

public class AppletForm implements Form {
  private Applet applet;
  private int x, y, width, height;
  private static int count = 0;
  private int no;
  public static Vector applets = new Vector();
  public Hashtable ht = new Hashtable();
  private boolean hashtableSetUp = false;

  public AppletForm(Applet applet, int x, int y, int width, int height) {
    this.applet = applet;
    this.x = x;
    this.y = y;
    this.width = width;
    this.height = height;
    // Numbers come from a static counter in creation order, starting at 0.
    no = count++;
  }

  /**
   * Ids are child indexes joined by '$': the root is "", its third child "$2", and that child's
   * first child "$2$0".
   */
  private void putComponents(Container c, String id) {
    ht.put(id, c);
    Component[] cs = c.getComponents();
    int i;
    for(i=0;i < cs.length;i++){
      if (cs[i] instanceof Container)
        putComponents((Container)cs[i],id+"$"+i);
      else
        ht.put(id+"$"+i,cs[i]);
    }
  }

  public Applet getApplet() {
    return applet;
  }

  public Rectangle getBounds(int offset) {
    return new Rectangle(x,y-offset,width,height);
  }

  public int getNo() {
    return no;
  }

  public void paint(DrawPanel panel, Graphics g) {
    try {
      applet.setBounds(x,y-panel.getOffset(),width,height);
    }
    catch(Throwable e) {
      Msg.printErrorMsg("on painting applet - "+e.getMessage());
    }
  }

  public boolean paintNeeded(Graphics g, int offset) {
    Rectangle gr = g.getClipBounds();
    if (gr == null) {
      if (y-offset < 0)
        return false;
      else
        return true;
    }
    else {
      // Paint is needed if the clip meets either the scrolled bounds or the applet's current
      // bounds.
      if (! gr.intersects(getBounds(offset)) &&
          ! gr.intersects(applet.getBounds()))
        return false;
      else
        return true;
    }
  }

  public void setupHashtable() {
    if (! hashtableSetUp) {
      putComponents(applet, "");
      AppletForm.applets.addElement(this);
      hashtableSetUp = true;
    }
  }
}
