/*
 * Exercises HtmlAppletBlock, which reads applet tags from an HTML page into blocks of attributes
 * and parameters and turns a block into an Applet wired to a stub and an AppletContext. Pages are
 * written into a temporary folder and read back through file URLs. One test compiles a class and
 * packs it into a jar to drive the archive and cache path. Another parses two pages on two threads
 * at once, and a last one feeds UrlStoreThread a connection that reports no length.
 */
package dratazo.shared.applet;

import static org.junit.Assert.*;

import java.applet.Applet;
import java.applet.AppletContext;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.file.Files;
import java.util.Vector;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import javax.tools.ToolProvider;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class HtmlAppletBlockTest {
	/**
	 * Public and static with an implicit no-argument constructor, so the block can load and create
	 * it by name.
	 */
	public static class Probe extends Applet {
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Writes html as page.html in dir and returns its file URL, which the blocks take as their
	 * document base.
	 */
	private URL page(File dir, String html) throws Exception {
		File f = new File(dir, "page.html");
		Files.write(f.toPath(), html.getBytes("UTF-8"));
		return f.toURI().toURL();
	}

	@Test(timeout = 10000)
	public void appletsOfAPageBecomeStubbedApplets() throws Exception {
		String probe = Probe.class.getName();
		// The first tag mixes case in attribute and PARAM names and uses a single-quoted value.
		// The second gives code as a slash path ending in .class, which must still load the same
		// class.
		URL u = page(tmp.getRoot(), "<html><body><h1>x</h1><applet code=\"" + probe + "\" NAME=\"first\" width=10 height=20>\n"
				+ "<PARAM NAME=\"Title\" VALUE='A b'>\n</applet>\n<!-- other --><p>text</p>"
				+ "<applet code=\"" + probe.replace('.', '/') + ".class\" width=\"1\" height=\"2\"></applet></body></html>");
		HtmlAppletBlock[] blocks = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(u);
		assertEquals(2, blocks.length);
		AppletContext context = new SimpleAppletContext() {};
		Applet a = blocks[0].getAStubbedApplet(context, null);
		assertTrue(a instanceof Probe);
		// Parameter lookup ignores case, and tag attributes such as width are answered as
		// parameters too.
		assertEquals("A b", a.getParameter("title"));
		assertEquals("10", a.getParameter("WIDTH"));
		// With no codebase attribute, both bases resolve to the page's folder.
		assertEquals(new URL(u, "./"), a.getDocumentBase());
		assertEquals(new URL(u, "./"), a.getCodeBase());
		// The NAME attribute registers the applet with the context, so the context can find it by
		// that name.
		assertSame(a, context.getApplet("first"));
		assertSame(context, a.getAppletContext());
		assertTrue(blocks[1].getAStubbedApplet(context, null) instanceof Probe);
	}

	@Test(timeout = 10000)
	public void faultyBlocksAreSkippedAndParametersKeepTheirFirstValue() throws Exception {
		// Six applet tags, and three survive. The tags without code, with a non-numeric width and
		// without height are dropped. A stray closing tag is ignored, and a param outside any
		// applet adds nothing.
		URL u = page(tmp.getRoot(), "<param name=outside value=1>"
				+ "<applet width=1 height=1></applet><applet code=A width=x height=1></applet><applet code=A width=1></applet>"
				+ "<applet code=p/A width=1 height=1><param name=k value=1><param name=K value=2><param value=3><param name=v></applet>"
				+ "</applet><applet code=B width=2 height=2><applet code=C.class codebase=sub/ width=3 height=3>");
		HtmlAppletBlock[] b = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(u);
		assertEquals(3, b.length);
		// Code is turned into a dotted name ending in .class, and codebase defaults to "./".
		// Parameters k and K share one key and the first value wins; a param missing its name or
		// value adds nothing.
		assertEquals("p.A.class", b[0].aHashtableOfAStringByAString_.get("code"));
		assertEquals("./", b[0].aHashtableOfAStringByAString_.get("codebase"));
		assertEquals("1", b[0].aHashtableOfAStringByAString_.get("k"));
		assertNull(b[0].aHashtableOfAStringByAString_.get("v"));
		assertNull(b[0].aHashtableOfAStringByAString_.get("outside"));
		// An applet tag inside an unclosed one starts a new block, so B and C each get their own.
		assertEquals("B.class", b[1].aHashtableOfAStringByAString_.get("code"));
		assertEquals("C.class", b[2].aHashtableOfAStringByAString_.get("code"));
		assertEquals("sub/", b[2].aHashtableOfAStringByAString_.get("codebase"));
	}

	@Test(timeout = 20000)
	public void archiveClassesLoadFromTheJarWhichIsCachedAndUnpacked() throws Exception {
		// The cache folder does not exist yet; it appears only if loading creates it.
		File src = tmp.newFolder("src"), site = tmp.newFolder("site"), cache = new File(tmp.getRoot(), "cache");
		File java = new File(src, "Jarred.java");
		Files.write(java.toPath(), "public class Jarred extends java.applet.Applet {}".getBytes());
		// The class is compiled at run time with the system compiler, so the test needs a JDK; a
		// return value of 0 means success.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", src.getPath(), java.getPath()));
		byte[] code = Files.readAllBytes(new File(src, "Jarred.class").toPath());
		new File(site, "lib").mkdir();
		JarOutputStream jar = new JarOutputStream(new FileOutputStream(new File(site, "lib/j.jar")));
		jar.putNextEntry(new ZipEntry("Jarred.class"));
		jar.write(code);
		jar.close();
		URL u = page(site, "<applet code=Jarred archive=\"lib/j.jar\" width=1 height=1></applet>");
		// Passing a cache folder selects the archive path, and the class is found in lib/j.jar
		// relative to the page.
		Applet a = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(u)[0].getAStubbedApplet(new SimpleAppletContext() {}, cache);
		assertEquals("Jarred", a.getClass().getName());
		File unpacked = new File(cache, "Jarred.class");
		// Storing and unpacking finish in the background. The loop polls until the cache holds the
		// unpacked class at full size and a non-empty copy of the jar; the test timeout bounds the
		// wait.
		while (unpacked.length() < code.length || new File(cache, "j.jar").length() == 0)
			Thread.sleep(50);
	}

	@Test(timeout = 20000)
	public void pagesParsedAtOnceKeepTheirOwnApplets() throws Exception {
		final URL[] pages = new URL[2];
		final String[] expected = new String[2];
		// Each page holds thirty blocks that differ in width, with a parameter value unique to the
		// page. Its single-threaded parse gives the expected signature.
		for (int p = 0; p < 2; p++) {
			String html = "";
			for (int i = 0; i < 30; i++)
				html += "<applet code=P" + p + " width=" + i + " height=1>\n<param name=k value='v" + p + "'></applet>\n";
			pages[p] = page(tmp.newFolder(), html);
			expected[p] = sig(HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(pages[p]));
		}
		final Vector errors = new Vector();
		Thread[] parsers = new Thread[2];
		for (int p = 0; p < 2; p++) {
			final int q = p;
			(parsers[p] = new Thread() {
				public void run() {
					try {
						// Each thread re-parses its own page up to 200 times and stops early once
						// either thread has recorded a mismatch or an exception. Any state
						// crossing between concurrent parses shows up as a wrong signature.
						for (int n = 0; n < 200 && errors.isEmpty(); n++)
							if (!expected[q].equals(sig(HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(pages[q]))))
								errors.add("page " + q + " parse " + n);
					} catch (Exception e) {
						errors.add(e);
					}
				}
			}).start();
		}
		parsers[0].join();
		parsers[1].join();
		// An empty Vector prints as "[]", so any recorded error appears in the failure message.
		assertEquals("[]", errors.toString());
	}

	/**
	 * Joins the block count and every block's attribute table, in order, into one comparable
	 * string.
	 */
	private static String sig(HtmlAppletBlock[] blocks) {
		String s = blocks.length + ":";
		for (int i = 0; i < blocks.length; i++)
			s += blocks[i].aHashtableOfAStringByAString_;
		return s;
	}

	@Test(timeout = 10000)
	public void aDownloadWithoutALengthIsStoredWhole() throws Exception {
		final byte[] data = new byte[12000];
		for (int i = 0; i < data.length; i++)
			data[i] = (byte) i;
		// A custom handler gives a connection that never reports a content length, only a stream
		// of 12000 bytes.
		URL u = new URL(null, "chunked:/lib/j.jar", new URLStreamHandler() {
			protected URLConnection openConnection(URL url) {
				return new URLConnection(url) {
					public void connect() {
					}

					public InputStream getInputStream() {
						return new ByteArrayInputStream(data);
					}
				};
			}
		});
		File f = new File(tmp.getRoot(), "j.jar");
		// run is called directly, so storing happens on this thread and is complete when it
		// returns.
		new UrlStoreThread(u, f).run();
		assertArrayEquals(data, Files.readAllBytes(f.toPath()));
	}
}
