// Stand-in for a web browser with a Java plug-in: hosts the applets of one HTML page.
package browser;

import dratazo.shared.applet.AppletStarter;
import dratazo.shared.applet.HtmlAppletBlock;

import java.applet.Applet;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

/** Usage: java browser.Browser <page path or URL>. Each applet gets a frame of its size; like a
 * browser, each applet is inited and then started on a thread of its own. */
public class Browser {
	public static void main(String[] args) throws Exception {
		URL page = args[0].indexOf(":/") > 0 ? new URL(args[0]) : new File(args[0]).toURI().toURL();
		HtmlAppletBlock[] blocks = HtmlAppletBlock.parseAnArrayOfAnHtmlAppletBlock(page);
		final Applet[] applets = new Applet[blocks.length];
		int y = 560;
		for (int i = 0; i < blocks.length; i++)
			applets[i] = blocks[i].getAStubbedApplet();
		for (int i = 0; i < blocks.length; i++) {
			final Applet a = applets[i];
			final Frame f = new Frame(a.getParameter("name") != null ? a.getParameter("name") : a.getClass().getName());
			a.setPreferredSize(new Dimension(Integer.parseInt(a.getParameter("width")), Integer.parseInt(a.getParameter("height"))));
			f.add(a);
			f.pack();
			f.setLocation(0, y);
			y += f.getHeight() + 10;
			f.addWindowListener(new WindowAdapter() {
				public void windowClosing(WindowEvent e) {
					a.stop();
					a.destroy();
					f.dispose();
				}
			});
			f.setVisible(true);
		}
		// The console's init waits until the other applets have started, so init runs on the
		// applet's own thread too, as in a browser.
		for (int i = 0; i < applets.length; i++) {
			final Applet a = applets[i];
			new Thread("applet " + i) {
				public void run() {
					a.init();
					new AppletStarter(a).run();
				}
			}.start();
		}
	}
}
