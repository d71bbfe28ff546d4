package dratazo.shared.applet;

import dratazo.shared.util.Msg;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/** This thread stores a given URL to a given file.
 *
 * <EMEng>
 <p>It can also unjar the stored file if the source URL indicates a Jar
 * archive.</p>
 * </CNChinese>
 *
 * <p>它也能解压(unjar)来自输入URL的文件，如果输出URL。</p>
 */
class UrlStoreThread extends Thread {

  private URL url;
  private File file;
  private boolean unjar;
  private volatile boolean finished=false;

  /** Constructs a thread to store the data from URL p_url to file
   * p_file.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 构造一个函数，从URL p_url 到文件 p_file。
   *
   * @param p_url the URL to download from.
   * @param p_file the file to store to.
   * @throws IOException if the File or its parent could not be created,
   *  or the File is not writable.
   */
  public UrlStoreThread(URL p_url, File p_file) throws IOException {
    this (p_url, p_file, false);
  }

  /** Constructs a thread to store the data from URL p_url to file
   * p_file, and optionally unzip it.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 构造一个函数，从URL p_url 到文件 p_file，如果 p_unjar 为真，解压它。
   *
   * @param p_url the URL to download from.
   * @param p_file the file to store to.
   * @param p_unjar is used to determine if the URL point to a jar archive.
   * @throws IOException if the File or its parent could not be created,
   *  or the File is not writable.
   */
  public UrlStoreThread(URL p_url, File p_file, boolean p_unjar)
    throws IOException
  {
    setName("dratazo.shared.UrlStoreThread "+p_url+"->"+p_file);
    {
      file = p_file;
      url = p_url;
      unjar = p_unjar;
    }
    {
      if (!file.getParentFile().exists() && !(file.getParentFile().mkdirs())) {
        throw new IOException("cannot create directory "+file.getParentFile());
      } else if (!file.exists() && !(file.createNewFile())) {
        throw new IOException("cannot create file "+file);
      } else if (!file.canWrite()) {
        throw new IOException("cannot write to file "+file);
      }
    }
  }

  /** Tests if the thread has terminated, either by finishing or by an
   * exception.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 测试函数已经被终止，使用结束方法或异常方法。
   *
   * @return <b>TRUE</B> if thread has finished, <b>FALSE</B> otherwise.
   */
  public boolean isFinished() {
    return finished;
  }

  /** Called implicitely by starting the thread, run downloads and unjars
   * (if requested by unjar) the URL as specified to the constructor.
   *
   * <EMEng>
   *
   * <CNChinese>
   * 隐式地调用，通过开始函数，开始下载并解压(如果 unjar 被要求的话)
   * 在构造函数中指定的URL。
   */
  public void run() {
    byte[] buffer = new byte[5*1024];
    try (BufferedOutputStream dl_out = new BufferedOutputStream(new FileOutputStream(file))) {
      {
        URLConnection dl_conn = url.openConnection();
        // -1 when the server sends no length; the stream is then read to its end
        int dl_len = dl_conn.getContentLength();
        try (BufferedInputStream dl_in = new BufferedInputStream(dl_conn.getInputStream())) {
          int dl_rd;
          for (int dl_pos = 0; dl_len < 0 || dl_pos < dl_len; dl_pos += dl_rd) {
            dl_rd = dl_in.read(buffer, 0, dl_len < 0 ? buffer.length : Math.min(buffer.length, dl_len-dl_pos));
            if (dl_rd < 0 && dl_len < 0) break;
            dl_out.write(buffer, 0, dl_rd);
          }
        }
      }
    } catch (Throwable jr_exc) {
      Msg.printWarningMsg("while storing jar archive: "+jr_exc.getMessage());
      finished = true;
      return;
    }
    if (unjar) {
      try {
        JarFile jr_jaf = new JarFile(file);
        File jr_root = file.getParentFile();
        if (jr_root == null) {
          jr_root = new File(".");
        }
        for (Enumeration jr_e = jr_jaf.entries(); jr_e.hasMoreElements(); ) {
          try {
            ZipEntry jr_zen = (ZipEntry)jr_e.nextElement();
            File jr_f = new File(jr_root, jr_zen.getName());
            if (!isInside(jr_root, jr_f)) {
              Msg.printWarningMsg("entry "+jr_zen.getName()+" outside of "+jr_root+" skipped");
              continue;
            }
            if (jr_zen.isDirectory()) {
              if (!jr_f.mkdirs()) {
                Msg.printWarningMsg("make dir "+jr_f+" failed");
              }
              continue;
            }
            {
              File jr_dir = jr_f.getParentFile();
              if ((jr_dir != null) && (!jr_dir.exists())) {
                jr_dir.mkdirs();
              }
            }
            {
              if (!jr_f.createNewFile()) {
                Msg.printWarningMsg("create file "+jr_f+" failed");
                continue;
              }
              try (BufferedOutputStream jr_out = new BufferedOutputStream(new FileOutputStream(jr_f));
                   BufferedInputStream jr_in = new BufferedInputStream(jr_jaf.getInputStream(jr_zen))) {
                int jr_rd;
                while ((jr_rd = jr_in.read(buffer, 0, buffer.length)) != -1) {
                  jr_out.write(buffer, 0, jr_rd);
                }
              }
            }
          } catch (Throwable jr_exc) {
            Msg.printWarningMsg("while unjaring archive: "+jr_exc);
          }
        }
        jr_jaf.close();
      } catch (Throwable jr_exc) {
        Msg.printWarningMsg("while unjaring archive: "+jr_exc.getMessage());
      } finally {
        finished = true;
      }
    } else {
      finished = true;
    }
  }

  private static boolean isInside(File dir, File f) throws IOException {
    String dirPath = dir.getCanonicalPath();
    String filePath = f.getCanonicalPath();
    String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
    return filePath.equals(dirPath) || filePath.startsWith(prefix);
  }

}
