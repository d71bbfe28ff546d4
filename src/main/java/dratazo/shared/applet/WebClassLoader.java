package dratazo.shared.applet;

import dratazo.shared.util.Msg;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;

/**

 <p>This class loader starts at top level the system loader and then the loader
 * provided by {@link JaredClassLoader}. It goes on to provide classes and
 * resources from the code base given to its constructor.</p>
 *
 * <EMEng>
 <p>If a class or resource should be requested from the web, a copy is kept
  * in a given destination directory.</p>
  *
  * <P>This class loader keeps record of loaded classes and resource
  * names to be able to check when it is called, if the class(es) and/or
  * resource(s) have been loaded/retrieved via a URL.</p>
  *
  * <P>On termination of a program using this class loader, it is generally
  * suggested to also delete the destination directory, in order to prevent
  * wasting hard disk space by storing redundant copies of classes and/or
  * resources. This task is not performed neither by UrlStoreThread, nor by
  * this class loader.</p>
  *
  * </CNChinese>
  *
  * <p>这个类装入器开始于顶层系统装入器，并且然后使用由JaredClassLoader提供装入器。
  * 它继续使用从代码给它的构造函数的代码给出的类和资源。</p>
  *
  * <p>如果类或资源提出从Web，拷贝被保存在给定的
  * 目标目录。</p>
  *
  * <p>这个类装入器对于装入的类和资源名字记录需要，
  * 为了能够检查当它被调用时，如果类或/和资源已经被装入/通过一个URL检索到</p>
  *
  * <p>终止程序这个类装入器的使用通常是建议也删除目标目录，在为了防止
  * 浪费硬盘空间，通过存储类和/或资源的多余的拷贝。
  * 这项工作不是由UrlStoreThread执行，也不是 这个类装入器执行或的。</p>
  *
  */
class WebClassLoader extends URLClassLoader {

  protected Hashtable aHashtableOfAClassString_ = new Hashtable();
  protected Hashtable aHashtableOfAResourceString_ = new Hashtable();

  /**
   *
   * <EMEng>
   <p>This directory must exist and be writable.</p>
   * <CNChanese>
   * 
   * 目录结构必须可写</p>*/
  private File localDir;
  private URL baseUrl;

  /** Creates an instance of WebClassLoader using certain parameters:
   *
   * <EMEng>
   <p>For all parameters, no check is performed they are not null or empty.</p>
   * <CNChanese>
   <p>对于所有参数，没有检查它们不是空或空。</p>
   * @param base_url The URL from where classes and resources are to be
   *  downloaded.
   * @param jar_paths The URLs from where Jar files (with classes and/or
   *  other resources) are to be downloaded. In case of Applets, with
   *  loading applet parameter "archive", this must only be the URL directory.
   * @param local_dir Directory where loaded classes and resource should
   *  be stored.
   * @param jar_names Mapping from jar name (from <code>jar_paths</code>) to
   *  archive file name in local dir. In case of Applets, with loading
   *  applet parameter "archive", this must only be the URL directory.
   */
  public WebClassLoader(URL base_url, URL[] jar_paths, File local_dir, Hashtable jar_names) {
    super(urlArray(base_url), new JaredClassLoader(jar_paths, local_dir, jar_names));
    ((JaredClassLoader)getParent()).webClassLoader_ = this;
    localDir = local_dir;
    baseUrl = base_url;
  }

  /** As per method documentation in super class.
   *
   * <EMEng>
   * This method checks if the given canonical class name is supported
   * by the super class. If so, it creates a new UrlStoreThread to download
   * it into the destination directory (<code>localDir</code>).
   *
   * </CNChinese>
   * @call superClass.findClass(String c_name)
   */
  @Override
  protected Class findClass(String className)
    throws ClassNotFoundException
  {
    Class aClass = super.findClass(className);
    if ((aHashtableOfAClassString_.containsKey(className)) || (aClass == null)) {
      // already recorded or not found
      return aClass;
    }
    aHashtableOfAClassString_.put(className, className);
    try {
      String fileName = className.replace('.', '/').concat(".class");
      File destFile = new File(localDir, fileName);
      URL anUrl = new URL(baseUrl, fileName);
      (new UrlStoreThread(anUrl, destFile)).start();
    } catch (Exception e) {
      Msg.printErrorMsg("on loading class " + className + ": " + e.getMessage());
    }
    Msg.printDebugMsg("class " + className + " loaded via codebase");
    return aClass;
  }

  /** As per method documentation in super class.
   *
   * <EMEng>
   * This method checks if the given resource name is supported
   * by the super class. If so, it creates a new UrlStoreThread to download
   * it into the destination directory (<code>localDir</code>).
   *
   * </CNChinese>
   * @call superClass.findResource(String r_name)
   */
  @Override
  public URL findResource(String resourceName) {
    URL anUrl = super.findResource(resourceName);
    if ((aHashtableOfAResourceString_.containsKey(resourceName)) || (anUrl == null)) {
      // already recorded or not found
      return anUrl;
    }
    aHashtableOfAResourceString_.put(resourceName, resourceName);
    try {
      File destFile = new File(localDir, resourceName);
      URL anNewUrl = new URL(baseUrl, resourceName);
      (new UrlStoreThread(anNewUrl, destFile)).start();
    } catch (Exception e) {
      Msg.printErrorMsg("on loading resource " + resourceName + ": " + e.getMessage());
    }
    Msg.printDebugMsg("resource " + resourceName + " located via codebase");
    return anUrl;
  }

  /** As per method documentation in super class.
   *
   * <EMEng>
   * This method checks if the given resource name is supported
   * by the super class. If so, it creates a new UrlStoreThread to download
   * it into the destination directory (<code>localDir</code>).
   *
   * </CNChinese>
   * @call superClass.findResources(String r_name)
   */
  @Override
  public Enumeration findResources(String resourceName) throws IOException {
    Enumeration anEnumeration = super.findResources(resourceName);
    if ((aHashtableOfAResourceString_.containsKey(resourceName)) || (!anEnumeration.hasMoreElements())) {
      // already recorded or not found
      return anEnumeration;
    }
    aHashtableOfAResourceString_.put(resourceName, resourceName);
    try {
      File destFile = new File(localDir, resourceName);
      URL anUrl = new URL(baseUrl, resourceName);
      (new UrlStoreThread(anUrl, destFile)).start();
    } catch (Exception e) {
      Msg.printErrorMsg("on loading resources " + resourceName + ": " + e.getMessage());
    }
    Msg.printDebugMsg("resources " + resourceName + " located via codebase");
    return anEnumeration;
  }

  /** As per method documentation in super class.
   *
   * <EMEng>
   * This method checks if the given resource name is supported
   * by the super class. If so, it creates a new UrlStoreThread to download
   * it into the destination directory (<code>localDir</code>).
   *
   * </CNChinese>
   * @call superClass.getResourceAsStream(String r_name)
   */
  @Override
  public InputStream getResourceAsStream(String resourceName) {
    InputStream aStream = super.getResourceAsStream(resourceName);
    if ((aHashtableOfAResourceString_.containsKey(resourceName)) || (aStream == null)) {
      // already recorded or not found
      return aStream;
    }
    aHashtableOfAResourceString_.put(resourceName, resourceName);
    try {
      File destFile = new File(localDir, resourceName);
      URL anUrl = new URL(baseUrl, resourceName);
      (new UrlStoreThread(anUrl, destFile)).start();
    } catch (Exception e) {
      Msg.printErrorMsg("on getting resource stream " + resourceName + ": " + e.getMessage());
    }
    Msg.printDebugMsg("stream for resource " + resourceName + " opened via codebase");
    return aStream;
  }

  /** Auxiliary method to build Url arrays with one URL given as parameter.
   *
   * <EMEng>
   * @param anUrl
   * </CNChinese>
   * @return Url array with one URL given as parameter.
   */
  private static URL[] urlArray(URL anUrl) {
    URL[] resultArray = new URL[1];
    resultArray[0] = anUrl;
    return resultArray;
  }

}
