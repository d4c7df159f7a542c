/*
 * Packs InstallIWP or InstallClassSpy with InstallBuilder into a temporary out folder. The pack
 * adds the res folder as a Resource, LaunchInstaller and ResourceInputStream as classes and
 * info.txt as Data. Each test then runs the packed stub in out and checks its console text and the
 * files it leaves. The child's class path is out itself, so the launched classes can come only
 * from the packed attributes. Trial tests add an Einfo attribute and read its 12 bytes back after
 * a run to see what the stub stored.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Each stub runs in a child JVM, since it ends through System.exit; it is packed with the
 * builder stand-in, the sample LaunchInstaller and ResourceInputStream.
 */
public class InstallerTest {

	/**
	 * Printed when an Einfo limit is reached.
	 */
	static final String EXPIRED = "Sorry, This application has expired. Please register.";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	File res, info, out;
	/**
	 * Relative to out, the child's working directory; the archive test swaps it for a jar.
	 */
	String classPath = ".";

	@Before
	public void inputs() throws Exception {
		res = tmp.newFolder("res");
		new File(res, "docs").mkdir();
		write(new File(res, "docs/readme.txt"), "hello docs");
		write(new File(res, "setup.cfg"), "from the installer");
		info = tmp.newFile("info.txt");
		write(info, "Data payload line");
		out = new File(tmp.getRoot(), "out");
	}

	static void write(File f, String s) throws Exception {
		Files.write(f.toPath(), s.getBytes("UTF-8"));
	}

	static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), "UTF-8");
	}

	/**
	 * Resolves a class compiled onto the test class path to a file path for InstallBuilder.
	 */
	static String classFile(String name) throws Exception {
		return new File(InstallerTest.class.getResource("/" + name + ".class").toURI()).getPath();
	}

	/**
	 * Extra strings go after --einfo unchanged, so the type and its values reach InstallBuilder as
	 * it parses them.
	 */
	void pack(String stub, String... einfo) throws Exception {
		List<String> a = new ArrayList<String>(Arrays.asList(classFile(stub), out.getPath(),
				"--resource", res.getPath(), "--class", classFile("LaunchInstaller"),
				"--class", classFile("ResourceInputStream"), "--data", "info.txt", info.getPath()));
		if (einfo.length > 0) { a.add("--einfo"); a.addAll(Arrays.asList(einfo)); }
		InstallBuilder.main(a.toArray(new String[0]));
	}

	String run(String stub, String... args) throws Exception {
		List<String> cmd = new ArrayList<String>(Arrays.asList(
				System.getProperty("java.home") + "/bin/java", "-cp", classPath, stub));
		cmd.addAll(Arrays.asList(args));
		// Standard error is merged into the text so exception traces can be checked; the output is
		// read to the end before waitFor so the child never stalls on a full pipe.
		Process p = new ProcessBuilder(cmd).directory(out).redirectErrorStream(true).start();
		InputStream in = p.getInputStream();
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1) { b.write(c); }
		p.waitFor();
		return b.toString("UTF-8");
	}

	/** The Einfo body is the last attribute: type, then 8 bytes */
	int[] einfo(String stub) throws Exception {
		RandomAccessFile f = new RandomAccessFile(new File(out, stub + ".class"), "r");
		// build appends attributes after the stub's own, so the Einfo is last and its type plus
		// eight bytes are the file's final 12; for a run count, r[2] is the low half of the stored
		// long.
		f.seek(f.length() - 12);
		int[] r = { f.readInt(), f.readInt(), f.readInt() };
		f.close();
		return r;
	}

	/** A date the way the stubs' getCurrentDate builds it: year, zero-based month, day */
	static String date(int days) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		// The pieces join into one number of the kind the Einfo fields hold, with months and days
		// padded to two digits.
		return String.format("%d%02d%02d", c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DATE));
	}

	void runsItsPayload(String stub) throws Exception {
		pack(stub);
		String o = run(stub, "one", "two");
		assertTrue(o, o.contains("LaunchInstaller arguments:\n  one\n  two\n"));
		assertTrue(o.endsWith("Done!\n"));
	}

	@Test
	public void installIWPRunsItsPayload() throws Exception {
		runsItsPayload("InstallIWP");
	}

	@Test
	public void installClassSpyRunsItsPayload() throws Exception {
		runsItsPayload("InstallClassSpy");
	}

	@Test
	public void extractsBesideItselfAndPassesTheArgumentsLeft() throws Exception {
		pack("InstallIWP");
		// Both --UnityArg words are taken by the stub, leaving one and two for LaunchInstaller.
		String o = run("InstallIWP", "one", "--UnityArg", "showLoad", "two");
		assertEquals("hello docs", read(new File(out, "docs/readme.txt")));
		assertEquals("from the installer", read(new File(out, "setup.cfg")));
		assertTrue(o, o.contains("LaunchInstaller arguments:\n  one\n  two\nData"));
		assertTrue(o.contains("Files beside the class:\n  InstallIWP.class\n  docs/readme.txt\n  setup.cfg\n"));
	}

	@Test
	public void servesDataThroughResourceInputStream() throws Exception {
		pack("InstallIWP");
		String o = run("InstallIWP", "--UnityArg", "showLoad");
		assertTrue(o, o.contains(" $$$$ info.txt was identified an Inner Resource\n  Data payload line\n"));
		assertTrue(o.contains("Loading ==> class ResourceInputStream"));
	}

	@Test
	public void neverOverwritesNorWritesOutsideItsFolder() throws Exception {
		new File(res, "zz").mkdir();
		write(new File(res, "zz/evil.txt"), "escaped");
		pack("InstallIWP");
		// Rename the entry in place (same length) so that it climbs out of the folder.
		File packed = new File(out, "InstallIWP.class");
		byte[] b = Files.readAllBytes(packed.toPath());
		// ISO-8859-1 maps every byte to one char and back, and both names are 11 characters, so
		// the zip keeps its layout with only the name changed.
		String s = new String(b, "ISO-8859-1").replace("zz/evil.txt", "../evil.txt");
		Files.write(packed.toPath(), s.getBytes("ISO-8859-1"));
		// An existing file in out must survive extraction.
		write(new File(out, "setup.cfg"), "mine");
		String o = run("InstallIWP");
		assertTrue(o, o.contains("Done!"));
		assertEquals("mine", read(new File(out, "setup.cfg")));
		assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
		assertTrue(new File(out, "docs/readme.txt").exists());
	}

	@Test
	public void trialRunsForItsDaysFromTheFirstRun() throws Exception {
		// Type 1 with start 0: the first run stores today's date as the start, as checked below.
		pack("InstallIWP", "1", "0", "30");
		assertTrue(run("InstallIWP").contains("Done!"));
		assertEquals(Integer.parseInt(date(0)), einfo("InstallIWP")[1]);
		assertTrue(run("InstallIWP").contains("Done!"));

		// A later day of a long trial still runs: the days count from the stored start date.
		pack("InstallIWP", "1", date(-3), "3650");
		assertTrue(run("InstallIWP").contains("Done!"));

		// Started 40 days ago with 30 allowed: the run is refused, the stored type becomes 10 and
		// later runs stay refused.
		pack("InstallIWP", "1", date(-40), "30");
		String o = run("InstallIWP");
		assertTrue(o, o.contains(EXPIRED));
		assertFalse(o.contains("LaunchInstaller"));
		assertEquals(10, einfo("InstallIWP")[0]);
		assertTrue(run("InstallIWP").contains(EXPIRED));
	}

	@Test
	public void runCountAllowsItsRunsThenStaysDead() throws Exception {
		// With two runs stored, the first run succeeds and writes 1 back, and from then on each
		// run is refused.
		pack("InstallIWP", "2", "2");
		assertTrue(run("InstallIWP").contains("Done!"));
		assertEquals(1, einfo("InstallIWP")[2]);
		assertTrue(run("InstallIWP").contains(EXPIRED));
		assertTrue(run("InstallIWP").contains(EXPIRED));
	}

	@Test
	public void fixedDateRunsUntilItPasses() throws Exception {
		// Type 3 ends on the stored date: ten days ahead still runs, yesterday is refused.
		pack("InstallIWP", "3", date(10));
		assertTrue(run("InstallIWP").contains("Done!"));
		pack("InstallIWP", "3", date(-1));
		assertTrue(run("InstallIWP").contains(EXPIRED));
		assertTrue(run("InstallIWP").contains(EXPIRED));
	}

	@Test
	public void unityArgOptions() throws Exception {
		pack("InstallIWP");
		// verbose lists the properties and stops before extracting or launching.
		String o = run("InstallIWP", "--UnityArg", "verbose");
		assertTrue(o, o.contains("-- listing properties --"));
		assertTrue(o.contains("Value: Resource\n"));
		assertFalse(o.contains("LaunchInstaller arguments"));
		assertFalse(new File(out, "setup.cfg").exists());

		// noRun extracts the files but does not launch.
		o = run("InstallIWP", "--UnityArg", "noRun");
		assertTrue(new File(out, "setup.cfg").exists());
		assertFalse(o, o.contains("LaunchInstaller arguments"));

		o = run("InstallIWP", "--UnityArg", "showLoad", "--UnityArg", "noRun");
		assertTrue(o, o.contains("Reading LaunchInstaller... done!"));
		assertTrue(o.contains(" **** Initializing Inner Resource ==> info.txt"));

		// dump splits the constant pool around the four names, in this order.
		ByteArrayOutputStream fake = new ByteArrayOutputStream();
		DataOutputStream d = new DataOutputStream(fake);
		d.writeInt(0xCAFEBABE);
		d.writeInt(52);
		d.writeShort(5);
		String[] names = { "LaunchInstaller", "InstallIWP", "InstallIWP.class", "InstallIWP.java" };
		for (int i = 0; i < 4; i++) { d.writeByte(1); d.writeUTF(names[i]); }
		// Seven zero shorts fill access flags, this, super and the interface, field, method and
		// attribute counts; pool count 5 covers the four UTF8 entries.
		for (int i = 0; i < 7; i++) { d.writeShort(0); }
		FileOutputStream fos = new FileOutputStream(new File(out, "fake.class"));
		fake.writeTo(fos);
		fos.close();
		// The four names split the pool into the five cp pieces checked below.
		o = run("InstallIWP", "--UnityArg", "dump", "--UnityArg", "-f", "fake.class");
		assertTrue(o, o.contains("Saving Attributes"));
		assertFalse(o.contains("Exception"));
		String[] dat = { "head", "cp1", "cp2", "cp3", "cp4", "cp5", "code", "attr" };
		for (int i = 0; i < dat.length; i++) { assertTrue(dat[i], new File(out, dat[i] + ".dat").exists()); }
	}

	@Test
	public void runsTheClassGivenWithFAndShowsWhyOneFails() throws Exception {
		for (String stub : new String[] { "InstallIWP", "InstallClassSpy" }) {
			// Each stub gets its own folder, so the two runs share no files.
			out = new File(tmp.getRoot(), stub);
			pack(stub);
			// Named bare; it holds the method handle, method type and invokedynamic entries that
			// javac writes for the lambda below.
			pack("InstallerTest");
			String o = run(stub, "--UnityArg", "-f", "InstallerTest.class", "one");
			assertTrue(o, o.contains("LaunchInstaller arguments:\n  one\n"));
			assertEquals(1, out.listFiles(f -> f.getName().equals("setup.cfg")).length);

			// Only the magic number is there, so the stub's read runs out and the EOFException is
			// shown.
			Files.write(new File(out, "short.class").toPath(), new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE });
			o = run(stub, "--UnityArg", "-f", "short.class");
			assertTrue(o, o.contains("java.io.EOFException"));
		}
	}

	@Test
	public void refusesToRunFromAnArchive() throws Exception {
		pack("InstallIWP");
		File jar = new File(out, "installer.jar");
		JarOutputStream j = new JarOutputStream(new FileOutputStream(jar));
		j.putNextEntry(new ZipEntry("InstallIWP.class"));
		j.write(Files.readAllBytes(new File(out, "InstallIWP.class").toPath()));
		j.close();
		// The loose class is deleted so the child can load the stub only from the jar.
		new File(out, "InstallIWP.class").delete();
		classPath = "installer.jar";
		String o = run("InstallIWP");
		assertTrue(o, o.contains("Class will not work if you archive it."));
		// It stops before extracting anything.
		assertFalse(new File(out, "setup.cfg").exists());
	}

}
