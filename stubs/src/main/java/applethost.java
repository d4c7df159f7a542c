import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.net.URL;

/**
 * Stand-in for the browser's part in running the viewer as an applet (no browser or appletviewer
 * runs here): it creates the viewer applet, gives it a stub whose code base is a URL to the
 * folder named on the command line, puts it in a frame of the applet's size and calls init() and
 * start().
 */
public class applethost implements AppletStub {

	URL codebase;

	public static void main(String[] args) throws Exception {
		open(args.length>0 ? args[0] : ".");
	}

	static viewer open(String folder) throws Exception {
		applethost host=new applethost();
		host.codebase=new File(folder).getCanonicalFile().toURI().toURL();
		viewer applet=new viewer();
		applet.setStub(host);
		applet.setPreferredSize(new Dimension(640, 480));
		Frame frame=new Frame("viewer applet");
		frame.add(applet);
		frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) { System.exit(0); }
		});
		frame.pack();
		frame.setVisible(true);
		applet.init();
		applet.start();
		applet.requestFocus();
		return applet;
	}

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return codebase; }
	public URL getCodeBase() { return codebase; }
	/**
	 * Parameters and context are always null here, unlike a browser, which supplies both.
	 */
	public String getParameter(String name) { return null; }
	public AppletContext getAppletContext() { return null; }
	public void appletResize(int width, int height) {}

}
