package dratazo.shared.applet;

import dratazo.shared.util.Msg;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AudioClip;
import java.awt.Image;
import java.awt.Toolkit;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

/** Implementation of AppletContext. This implementation follows the 'singleton' pattern: only one instance exists, access via {@link #getAnAppletContext()}.
 *
 * </CNChinese>
 *
 * <p>AppletContext的一个实现。这个实现采用'单独'的模式:
 * 只有一个实例存在，通过getAnAppletContext()访问。
 */
public class SimpleAppletContext implements AppletContext {

  /**
   *
   * <EMEng>
   *
   * <CNChinese>
   * 这是相同实例在整个系统中的唯一的实例。</p>
   */
  protected static AppletContext anAppletContext_=new SimpleAppletContext();

  protected Hashtable aHashtableOfAnApplet_;

  protected Hashtable aHashtableOfAStream_;


  /** Creates a new, empty, SimpleAppletContext. Only ever called once in this class.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 创建一个新的，空的，SimpleAppletContext.
   * 仅仅被调用一次
   */
  protected SimpleAppletContext() {
    aHashtableOfAnApplet_ = new Hashtable();
    aHashtableOfAStream_ = new Hashtable();
  }

  /** Add the given Applet to the list of Applets, so that the said
   * Applet can be retrieved later with {@link #getApplet(String)}.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 增加给出的Applet到这个Applet列表,以便于所说的
   * Applet可以通过getApplet(String)重新得到
   *
   * @param anApplet The applet. Should not be null.
   * @param anAppletName the applet's name. Should not be null.
   */
  public void addApplet(Applet anApplet, String anAppletName) {
    aHashtableOfAnApplet_.put(anAppletName, anApplet);
  }

  /** Returns the singleton instance of this class.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 返回这个类的单独实例。</p>
   */
  public synchronized static AppletContext getAnAppletContext() {
    return anAppletContext_;
  }

  /** Returns the Applet previously given the name anAppletName.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 返回先前给出名字anAppletName的Applet。
   *
   * @param anAppletName the applet's name. Should not be null.
   * @return the previously given Applet. May be null if anAppletName is null,
   *  or if no Applet has been previously given anAppletName.
   */
  public Applet getApplet(String anAppletName) {
    return (Applet)aHashtableOfAnApplet_.get(anAppletName);
  }

  /** Returns all Applets known to this AppletContext.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 返回所以已知的applet到这个applet上下文
   */
  public Enumeration getApplets() {
    return aHashtableOfAnApplet_.elements();
  }

  public AudioClip getAudioClip(URL aUrl) {
    return Applet.newAudioClip(aUrl);
  }

  /** Return an Image object that can then be painted on the screen.
   *
   * <EMEng>
   * The url argument must specify an absolute URL. This method will
   * return immediately, the actual image will be loaded as necessary,
   * from the web.
   *
   * </CNChinese>
   *
   * <p>返回一个Image对象，它能被画到屏幕上。</p>
   *
   * <p>url 参数必须指定一个绝对的URL。这个方法将立即返回，
   * 实际的图象将会从Web上装载。</p>
   */
  public Image getImage(URL anImageUrl) {
    return Toolkit.getDefaultToolkit().getImage(anImageUrl);
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。
   */
  public void showDocument(URL aUrl) {
    Msg.printMsg("applet wanted to show document: " + aUrl);
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。
   */
  public void showDocument(URL aUrl, String aTargetName) {
    Msg.printMsg("applet wanted to show document: " + aUrl +
                       " in frame " + aTargetName);
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。
   */
  public void showStatus(String aStatusMessage) {
    Msg.printMsg("applet status msg: " + aStatusMessage);
  }

  /** Keeps the stream under the given key; a null stream removes the key. */
  public void setStream(String key, InputStream stream) {
    if (stream == null)
      aHashtableOfAStream_.remove(key);
    else
      aHashtableOfAStream_.put(key, stream);
  }

  public InputStream getStream(String key) {
    return (InputStream)aHashtableOfAStream_.get(key);
  }

  public Iterator getStreamKeys() {
    return aHashtableOfAStream_.keySet().iterator();
  }

}
