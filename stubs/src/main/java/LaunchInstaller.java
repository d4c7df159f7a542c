import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;

/**
 * Sample payload standing in for the installer that the builder embeds: the installer stub
 * defines this class from its UnityClass payload and calls its main. It prints the arguments it
 * gets, the Data resource "info.txt" read through its class loader, and the files beside the
 * packed class, where the stub extracted its Resource payload.
 */
public class LaunchInstaller {

	public static void main(String[] args) throws Exception {
		System.out.println("LaunchInstaller arguments:");
		for (int i = 0; i < args.length; i++) { System.out.println("  " + args[i]); }

		System.out.println("Data resource info.txt:");
		InputStream in = LaunchInstaller.class.getClassLoader().getResourceAsStream("info.txt");
		if (in == null) { System.out.println("  (none)"); }
		else {
			BufferedReader r = new BufferedReader(new InputStreamReader(in));
			String line;
			while ((line = r.readLine()) != null) { System.out.println("  " + line); }
			r.close();
		}

		System.out.println("Files beside the class:");
		list(new File(System.getProperty("java.class.path").split(File.pathSeparator)[0]), "");
	}

	private static void list(File dir, String path) {
		File[] files = dir.listFiles();
		java.util.Arrays.sort(files);
		for (int i = 0; i < files.length; i++) {
			if (files[i].isDirectory()) { list(files[i], path + files[i].getName() + "/"); }
			else { System.out.println("  " + path + files[i].getName()); }
		}
	}
}
