package dratazo.shared.applet;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

/** Implementation of AppletStub, similar to those found in different deployment
 * environments such as browsers.
 *
 * </CNChinese>
 *
 * <p>AppletStub的实现，类似于其它的部署环境，例如浏览器。</p>
 */
public class SimpleAppletStub implements AppletStub {

  Applet anApplet_;
  Hashtable aHashtableOfAString_;
  AppletContext anAppletContext_;
  URL aDocumentBaseURL_, aCodeBaseURL_;

  /**
   *
   * <EMEng>
   * Creates a new SimpleAppletStub object, along with the underlying
   * appletContext if it is null, using the static {@link SimpleAppletContext#getAnAppletContext()}.
   *
   * </CNChinese>
   *
   * <p>创建一个新的SimpleAppletStub对象，以及下面的appletcontext，如果它的话，
   * 使用static SimpleAppletContext.getAnAppletContext()。</p>
   */
  public SimpleAppletStub(Applet anApplet,
                          Hashtable aHashtableOfAStringString,
                          URL aDocumentBaseURL,
                          AppletContext anAppletContext)
  {
    anAppletContext_ = (anAppletContext != null) ? anAppletContext : SimpleAppletContext.getAnAppletContext();
    anApplet_ = anApplet;
    aDocumentBaseURL_ = aDocumentBaseURL;
    {
      aHashtableOfAString_ = new Hashtable();
      // create hashtable for parameters, such that keys are
      // case insensitive and values only are strings
      Enumeration paramEnumeration = aHashtableOfAStringString.keys();
      while (paramEnumeration.hasMoreElements()) {
        Object nextParamKey = paramEnumeration.nextElement();
        if ((nextParamKey == null) || (!(nextParamKey instanceof String))) {
          throw new IllegalArgumentException("bad parameter name in hashtable: " + nextParamKey);
        }
        String nextParamKeyStr = ((String)nextParamKey).toLowerCase();
        Object nextParamValue= aHashtableOfAStringString.get(nextParamKey);
        if ((nextParamValue == null) || (!(nextParamValue instanceof String))) {
          throw new IllegalArgumentException("bad parameter value in hashtable: " + nextParamValue);
        }
        aHashtableOfAString_.put(nextParamKeyStr, nextParamValue);
      }
      // determine the code base
      String aHrefCodeBaseStr;
      try {
        if ((aHrefCodeBaseStr = (String)aHashtableOfAString_.get("codebase")) == null) {
          throw new IllegalArgumentException("no code base");
        }
        String docBaseStr = aDocumentBaseURL_.toString();
        URL aDefaultCodeBaseUrl = new URL(docBaseStr.substring(0, docBaseStr.lastIndexOf('/') + 1));
        aCodeBaseURL_ = (aHrefCodeBaseStr.length() > 0) ? new URL(aDefaultCodeBaseUrl, aHrefCodeBaseStr) : aDefaultCodeBaseUrl;
      } catch (MalformedURLException e) {
        throw new IllegalArgumentException("bad code base");
      }
      {
        String anAppletName = (String)aHashtableOfAString_.get("name");
        if ((anAppletName != null) && (anAppletContext_ instanceof SimpleAppletContext)) {
          ((SimpleAppletContext)anAppletContext_).addApplet(anApplet_, anAppletName);
        }
      }
    }
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public void appletResize(int width,int height) {
    anApplet_.resize(width, height);
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public AppletContext getAppletContext() {
    return anAppletContext_;
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public URL getCodeBase() {
    return aCodeBaseURL_;
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public URL getDocumentBase() {
    return aDocumentBaseURL_;
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public String getParameter(String parameterName) {
     return (String) aHashtableOfAString_.get(parameterName.toLowerCase());
  }

  /** As per method documentation in returned interface.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 作为返回的界面上的方法文档。</p>
   */
  public boolean isActive() {
    // each created applet is considered active
    return true;
  }

}
