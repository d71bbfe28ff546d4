package dratazo.shared.applet;

import dratazo.shared.util.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;

/** This class loader loads classes from Jar archives stored in local temporary
 * files. It delays to loading all classes from Jar archives entirely.
 * Classes are loaded as needed.
 * Initially requested files (classes or resources) are 'loaded' by storing
 * them from a given url.
 *
 * <EMEng

<p>This is sub class of URLClassLoader, it loads any resource via its
 * super-class. However if a WebClassLoader is associated to it, it lets it
 * know which class has been loaded and which resources have been loaded
 * or located.</p>
 *
 * </CNChinese>
 *
 * <p>这是URLClassLoader的子类，它通过父类装入任何资源。
 * 但是如果与WebClassLoader相关联，就需要知道那个类已经装入，哪个资源
 * 被定位或装入。</p>
 */
class JaredClassLoader extends URLClassLoader {

  /** This must the the web class loader associated to it.
   *
   * <EMEng>
   <p>Can be null if no web class loader is associated.</p>
   * </CNChinese>
   *
   * <p>可以为空，如果没有关联web类装入器。</p>
   */
  protected WebClassLoader webClassLoader_;

  public JaredClassLoader(URL[] jarUrls, File localDir, Hashtable jarNameTable) {
    super(jarUrls);
    try {
      for (int aJar = 0; aJar < jarUrls.length; ++aJar) {
        String aJarName = (String) jarNameTable.get(jarUrls[aJar]);
        File aJarFile = new File(localDir, aJarName);
        File aCacheFile = new File(localDir, aJarFile.getName());
        // store and unpack a local copy of the archive in the background
        new UrlStoreThread(jarUrls[aJar], aCacheFile, true).start();
      }
    } catch (IOException e) {
      throw new IllegalArgumentException(e.getMessage());
    }
  }

  @Override
  protected Class findClass(String className)
    throws ClassNotFoundException
  {
    Class aClass = super.findClass(className);
    if ((webClassLoader_ != null) && (aClass != null)) {
      webClassLoader_.aHashtableOfAClassString_.put(className, className);
      Msg.printDebugMsg("class " + className + " loaded from Jar");
    }
    return aClass;
  }

  @Override
  public URL findResource(String resourceName) {
    URL anUrl = super.findResource(resourceName);
    if ((webClassLoader_ != null) && (anUrl != null)) {
      webClassLoader_.aHashtableOfAResourceString_.put(resourceName, resourceName);
      Msg.printDebugMsg("resource " + resourceName + " located in Jar");
    }
    return anUrl;
  }

  @Override
  public Enumeration findResources(String resourceName) throws IOException {
    Enumeration resources = super.findResources(resourceName);
    if ((webClassLoader_ != null) && (resources.hasMoreElements())) {
      webClassLoader_.aHashtableOfAResourceString_.put(resourceName, resourceName);
      Msg.printDebugMsg("resources " + resourceName + " located in Jar");
    }
    return resources;
  }

  @Override
  public InputStream getResourceAsStream(String resourceName) {
    InputStream stream = super.getResourceAsStream(resourceName);
    if ((webClassLoader_ != null) && (stream != null)) {
      webClassLoader_.aHashtableOfAResourceString_.put(resourceName, resourceName);
      Msg.printDebugMsg("stream for resource " + resourceName + " opened from Jar");
    }
    return stream;
  }

}
