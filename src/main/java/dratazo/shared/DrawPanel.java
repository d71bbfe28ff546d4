package dratazo.shared;

import dratazo.shared.awt.GraphicsUtil;
import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.awt.Button;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Panel;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Vector;

/**
 * A DrawPanel is a panel which can contain <code>Text</code>, <code>Image</code> and <code>Line</code> objects.
 * <p>DrawPanel extends <code>java.awt.Panel</code>. Subclasses have to implement <code>doAppletEventSetup</code>.</p>
 *
 * @see java.awt.Panel
 * @see Text
 * @see Line
 * @see Image
 */

public abstract class DrawPanel extends Panel {

  /**
   * A one-pixel shift, only on Linux. paintCursor adds it to coordinates drawn into the offscreen
   * image, never to on-screen ones.
   */
  public static final int IMAGE_LINEDRAW_BUGFIXING_OFFSET =
    (System.getProperty("os.name","").equalsIgnoreCase("Linux")) ? 1 : 0;
  
  /**
   * These are fixed at construction and used for clipping, while my_width/my_height follow the
   * actual panel size.
   */
  int width, height;

  protected Color bg_color; // background-color

  // shift between the y-coordinate of the drawpanel and the window
  protected int offset = 0; //"rolled off" y-Coords are < 0

  //list of contained objects
  protected Vector forms = new Vector();

  Image image;
  protected Graphics imageGraphics;

  protected int my_width;  //!! due to autoresize of the applet
  protected int my_height; //!! due to autoresize of the applet
  
  // radius of the scroll-disks at the top and the bottom
  protected static final int SCROLL_RADIUS = 10;

  // the one and only <code>Text</code> of the drawPanel
  public Text currentText;
  // the commands "Undo" and "Redo", which undo or redo a series of strokes, sign the
  // beginning stroke and the last stroke of the series
  protected boolean canUndo, canRedo;
  /**
   * Inclusive index ranges into forms, covering the last stroke group.
   */
  protected int undo_start, undo_end, redo_start, redo_end;
  
  private boolean imageDirty;

  /**
   * Guards imageDirty and paintCount between paint calls.
   */
  private Object lock = new Object();
  private int paintCount = 0;

/**
 * Constructs a DrawPanel.
 * @param width          the width of the drawPanel
 * @param height         the height of the drawPanel
 * @param bg_color       the background-color of the drawPanel
 */
  public DrawPanel(int width, int height, Color bg_color) {
    this.width = width;
    this.height = height;
    this.bg_color = bg_color;
    setBackground(this.bg_color);
    // A null layout lets added applets keep the bounds set by setBounds.
    setLayout(null);//to allow Applets
    setVisible(true);
  }

/**
  * This method add a applet to the panel
  * @param applet   the applet
  * @param x        the x-coordinate for the position of the applet
  * @param y        the y-coordinate for the position of the applet
  * @param width    the width of the applet
  * @param height   the height of the applet
  * @return AppletForm
  * @see AppletForm
  */
  public AppletForm addApplet(Applet applet, int x, int y, int width, int height) {
    add(applet);
    applet.setBounds(x, y, width,height);
    Form f = new AppletForm(applet, x, y, width, height);
    
    // The applet is drawn at once on screen and in the offscreen image, then repainted with the
    // rest.
    Graphics g = getGraphics();
    g.clipRect(0, 0, this.width, this.height);
    if (f.paintNeeded(g,getOffset())) {
      f.paint(this, g);
    }
    g.dispose();
    g = null;

    if (f.paintNeeded(imageGraphics,getOffset())) {
      f.paint(this, imageGraphics);
    }

    addForm(f);
    repaint();//appletupdate
    return (AppletForm)f;
  }

/**
 * This method add a <code>Form</code> to the form-list
 * @see Form
 */
  public synchronized void addForm(Form l) {
    forms.addElement(l);
    canRedo = false;
    try {
      if (l instanceof Line) {
        // A Line joins the current undo group when it starts where the group's last line ends;
        // otherwise it starts a new group at its own index. For example, (0,0)-(5,5) then
        // (5,5)-(9,2) form one group. Any other form disables undo, and adding anything disables
        // redo.
        if (canUndo && ( ((Line) l).isLineStroke((Line)forms.elementAt(undo_end)) )) {
          undo_end++;
        }
        else {
          canUndo = true;
          undo_end = undo_start = forms.size()-1;
        }
      }
      else
        canUndo = false;
    } catch(Exception e) {
      Msg.printWarningMsg("add form failed");
      canUndo = false;
    }
  }

/**
 * This method add a <code>Image</code> to the form-list
 * @param image   the image
 * @param x       the x-coordinate for the left potition of the image
 * @param y       the y-coordinate for the upper potition of the image
 * @see ImageForm
 */
  public void addImage(Image image, int x, int y) {
    Form f = new ImageForm(image, x, y);
    Graphics g = getGraphics();
    g.clipRect(0,0,width, height);
    if (f.paintNeeded(g,getOffset())) {
      f.paint(this, g);
    }
    g.dispose();
    g = null;

    if (f.paintNeeded(imageGraphics,getOffset())) {
      f.paint(this, imageGraphics);
    }

    addForm(f);
    repaint();
  }

/**
 * This method can add a GenericListener to a container. This
 * Listener will handle the events of the container itself and
 * of it's components
 * @param c   the <code>Container</code>
 * @param l   the <code>GenericListener</code>
 */

  public static void addListener(Container c, GenericListener l) {
    c.addMouseListener(l);
    Component[] cs = c.getComponents();
    int i;
    // Containers get only the mouse listener and are walked recursively. Leaf Buttons also get the
    // action listener.
    for(i=0;i < cs.length;i++){
      if (cs[i] instanceof Container)
        DrawPanel.addListener((Container)cs[i], l);
      else {
        cs[i].addMouseListener(l);
        if (cs[i] instanceof Button)
          ((Button)cs[i]).addActionListener(l);
      }
    }
  }
/**
 * Asks if a redo is possible
 * @return   true if a redo is possible
 */
  public boolean canRedo() {
    return canRedo;
  }
/**
 * Asks if an undo is possible
 * @return   true if an undo is possible
 */
  public boolean canUndo() {
    return canUndo;
  }

  public abstract void doAppletEventSetup(AppletForm f);
  
  public void drawLine(int x1, int y1, int x2, int y2, Color c, int paintSize) {
    Graphics g = getGraphics();
    drawLine(x1, y1, x2, y2, c, paintSize, g);
    drawScrollPoints(g);
    g.dispose();
    g = null;
  }

  public void drawLine(int x1, int y1, int x2, int y2, Color c,
      		       int paintSize, Graphics g) {
    // Works on a copy, so the translation and color never leak into the caller's Graphics.
    // Translating by -offset turns document y into panel y.
    g = g.create();
    g.translate(0, -getOffset());
    g.setColor(c);
    GraphicsUtil.drawLine(g, x1, y1, x2, y2, paintSize);
    g.dispose();
    g = null;
  }

/**
 * This method draw the scroll-disks on the given <code>Graphics</code>.
 * @param g   the given Graphics
 */
  public void drawScrollPoints(Graphics g) {
    // Disks are centred horizontally on the top and bottom edges. A black disk one pixel larger
    // gives the white disk an outline.
    int x0 = my_width >> 1;
    
    g = g.create();
    g.setColor(Color.black);
    GraphicsUtil.paintDisk(g, x0,              0, SCROLL_RADIUS+1);
    GraphicsUtil.paintDisk(g, x0,    my_height, SCROLL_RADIUS+1);
    g.setColor(Color.white);
    GraphicsUtil.paintDisk(g, x0,              0, SCROLL_RADIUS);
    GraphicsUtil.paintDisk(g, x0,    my_height, SCROLL_RADIUS);
    g.dispose();
    g = null;
  }

/**
 * getter-method of the imageGraphics
 */
  public Graphics getImageGraphics() {
    return imageGraphics;
  }

/**
 * getter-method of my_width
 */
  public int getMyWidth() {
    return my_width;
  }

/**
 * get the offset by which the content is scrolled
 * @return    the offset for the y-coordinate
 */
  public int getOffset() {
    return offset;
  }

  public void paint(Graphics g) {
    boolean updateOffscreen;
    final int my_paintCount;
    // Only the decision is made under the lock; the redraw itself runs outside it. Each redraw
    // gets a new, increasing id, so an older redraw aborts once a newer one starts. The id is 0
    // when nothing is redrawn.
    synchronized (lock) {
      updateOffscreen = image == null || imageDirty;
      imageDirty = false;
      if (updateOffscreen)
        my_paintCount = ++paintCount;
      else
        my_paintCount = 0;
    }
    if (updateOffscreen)
      updateOffscreen(null,my_paintCount);
    
    g.drawImage(image, 0, 0, null);
    drawScrollPoints(g);
  }

/**
 * paints the cursor
 * @param currentText   the current <code>Text</code> that the cursor have to be painted
 */
  public void paintCursor(Text currentText) {
    //get cursor-coordinates
    java.awt.Point cursor = currentText.getCursorPosition();
    if (cursor != null) {
      Color c = currentText.getAColor();
      Color bg = getBackground();
      int x = cursor.x;
      int y = cursor.y - getOffset();
      int fontHeight = currentText.getFontHeight();
      Graphics g = getGraphics();
      GraphicsUtil.paintCursor(g, x, y, fontHeight, c, bg);
      g.dispose();
      
      // Only the offscreen copy is shifted.
      x += IMAGE_LINEDRAW_BUGFIXING_OFFSET;
      y += IMAGE_LINEDRAW_BUGFIXING_OFFSET;
      g = imageGraphics.create();
      GraphicsUtil.paintCursor(g, x, y, fontHeight, c, bg);
      g.dispose();
    }
  }

  // paints the given ImageForm on the screen and on the offscreen image,
  // clipped to the bounds of the image
  protected synchronized void paintImageForm(ImageForm f) {
    Graphics g = getGraphics();
    // Clips first to the fixed panel size, then to the image bounds, so nothing outside the image
    // changes.
    g.clipRect(0,0,width,height);
    if (f.paintNeeded(g,getOffset())) {
      Rectangle gr = f.getBounds(getOffset());
      g.clipRect(gr.x,gr.y,gr.width,gr.height);
      f.paint(this,g);
      g.dispose();
      
      Graphics g2 = imageGraphics.create();
      g2.clipRect(0,0,width,height);
      g2.clipRect(gr.x,gr.y,gr.width,gr.height);
      f.paint(this,g2);
      g2.dispose();
    } else {
      g.dispose();
    }
  }

 /**
 * This Method does redo the Changes on the drawPanel, that were before reversed by Undo.
 */
  public void redo(boolean repaint) {
    // Throws when there is nothing to redo, so callers should check canRedo() first.
    if (!canRedo)
      throw new RuntimeException("cannot Redo");
    // Redo shows the hidden group again and makes it the undoable group; there is only one level.
    for (int i = redo_start; i <= redo_end; ++i) {
      ((Line)forms.elementAt(i)).setVisible(true);
    }
    undo_start = redo_start; undo_end = redo_end; canUndo = true;
    canRedo = false;
    resetImage();
    if (repaint)
      repaint();
  }

 /**
 * This Method does removes all Forms of the list
 */
  public synchronized void removeAllForms(boolean repaint) {
    Form cur;
    int size = forms.size();
    for(int i=0;i<size;i++) {
      cur = (Form)forms.elementAt(i);
      // Applets are detached, stopped and destroyed. Their failures are ignored so the remaining
      // forms are still handled.
      if (cur instanceof AppletForm) {
        Applet applet = ((AppletForm)cur).getApplet();
        remove(applet);
        try {
          applet.stop();
        }
        catch (Throwable e) {}
        try {
          applet.destroy();
        }
        catch (Throwable e) {}
      }
    }
    forms.removeAllElements();
    canUndo  = canRedo = false;
    resetImage();
    if (repaint)
      repaint();
  }

/**
 * This Method marks the Image of the drawPanel to be redrawn.
 */
  public void resetImage() {
    synchronized (lock) {
      imageDirty = true;
    }
  }

/**
 * This Method does set the Offset of the drawPanel.
 * @param offset   the scroll-value
 * @param repaint  value is true if this method need to be repaint the drawPanel
 */
  public void setOffset(int offset, boolean repaint) {
    // An unchanged offset does nothing, not even a repaint.
    if (offset != this.offset) {
      this.offset = offset;
      resetImage();
      if (repaint) repaint();
    }
  }

 /**
 * This Method does reverse the Changes on the drawPanel. One Undo reverses an all at once drawn link of Objects.
 * (in case of Line-objects, all Lines of one stroke)
 */
  public void undo(boolean repaint) {
    if (!canUndo)
      throw new RuntimeException("cannot Undo");
    // Lines are hidden, not removed, so the stored indices stay valid until removeAllForms.
    for (int i = undo_start; i <= undo_end; ++i) {
      ((Line)forms.elementAt(i)).setVisible(false);
    }
    canUndo = false;
    redo_start = undo_start; redo_end = undo_end; canRedo = true;
    resetImage();
    if (repaint)
      repaint();
  }

  /**
   * Skips the default background clearing; paint covers the panel with the offscreen image anyway.
   */
  public void update(Graphics g) {
    paint(g);
  }

  public void updateOffscreen(Rectangle repaintRect, int paintId) {

    //set the new width x height of the panel
    Dimension panelSize = getSize();
    my_width  = panelSize.width;
    my_height = panelSize.height;

    // The image is recreated whenever the panel size changes. getGraphics can return null, so it
    // retries once per second.
    if (image == null ||
      image.getWidth(this) != my_width ||
      image.getHeight(this) != my_height) {

      image = createImage(my_width, my_height);
      while ((imageGraphics = image.getGraphics()) == null)
        try { Thread.sleep(1000); } catch (InterruptedException e) {}
      // Offscreen drawing is clipped to the constructor size even if the panel grows.
      imageGraphics.clipRect(0,0,width, height);
    }
    Graphics g = imageGraphics.create();
    if (repaintRect != null) {
      g.clipRect(repaintRect.x, repaintRect.y,
                 repaintRect.width, repaintRect.height);
    }

    g.setColor(getBackground());
    g.fillRect(0,0,width,height);

    drawScrollPoints(g);

    int size = forms.size();
    for (int i=0;i<size;i++) {
      // need to check for this in case some other paint wishes to paint a
      // newer version of some Form, etc.
      if (paintId < paintCount) {
        g.dispose();
        return;
      }
      
      Form f = (Form)forms.elementAt(i);
      if (f.paintNeeded(g,getOffset())) {
        f.paint(this, g);
      }
    }
    // The cursor of the open text on the board is redrawn too, so that paintCursor keeps toggling
    // it in step.
    Point cursor = forms.contains(currentText) ? currentText.getCursorPosition() : null;
    if (cursor != null) {
      GraphicsUtil.paintCursor(g, cursor.x + IMAGE_LINEDRAW_BUGFIXING_OFFSET,
                               cursor.y - getOffset() + IMAGE_LINEDRAW_BUGFIXING_OFFSET,
                               currentText.getFontHeight(), currentText.getAColor(), getBackground());
    }
    g.dispose();
    g = null;
  }

/**
 * This Method does write a String to the drawPanel.
 * @param currentText   the current <code>Text</code>, wich have to be written
 */
  public void write(Text currentText) {
    Graphics g = getGraphics();
    currentText.paint(this, g);
    g.dispose();
    g = null;

    g = imageGraphics.create();
    currentText.paint(this, g);
    g.dispose();
    g = null;
  }

/**
 * This Method does write a Character to the drawPanel.
 * @param currentText   the current <code>Text</code> object, wich the Character belongs to.
 */

  public int writeLeftChar(Text currentText) {
    Graphics g = getGraphics();
    // Shifted by the scroll offset so document coordinates land at panel positions.
    g.translate(0, -getOffset());
    currentText.paintLeftChar(g);
    g.dispose();
    g = null;

    g = imageGraphics.create();
    g.translate(0, -getOffset());
    currentText.paintLeftChar(g);
    g.dispose();
    g = null;

    return currentText.getAnAnchorPointBelow().y;
  }
}
