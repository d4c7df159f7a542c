/*
 * Runs as a self-contained launcher that opens its own class file and walks the class-file layout.
 * It records the constant pool strings and the offsets of the class-level attributes, then treats
 * attributes with particular names as embedded payloads. Zipped resources are extracted beside the
 * file, zipped class bytes are held until this loader defines them, inner resources are indexed
 * for later streaming, and an expiry record is checked and updated in place. After that it may
 * relaunch itself with a bundled Swing jar, loads every embedded class and invokes the main method
 * of the class named by FILE_NAME with the leftover arguments. Verbose and dump modes stop after
 * parsing, either printing offsets or writing the file's segments to separate files.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Acts as its own class loader so that class bytes embedded in its class file can be defined at
 * run time, and so that their references resolve back through loadClass.
 */
public class InstallClassSpy extends ClassLoader {
	/**
	 * Open read-write on the class file for the whole run; the parse methods read through it in
	 * order, and the expiry logic writes back into it.
	 */
	private RandomAccessFile raf;
	/**
	 * Maps a constant pool index, as a decimal string, to its UTF-8 text; attribute name indexes
	 * and payload name indexes are looked up here.
	 */
	private Properties UTF = new Properties();
	private File theFile;
	/**
	 * Bytes 0 to 8 cover the magic number and the minor and major version, which form the header
	 * segment written by dumpData.
	 */
	private long headerStart = 0;
	private long headerEnd = 8;
	/**
	 * Offsets recorded by snoop: the pool range starts at the pool count, the code range covers
	 * access flags through the methods, and the attribute range starts at the attribute count.
	 */
	private long cpStart = 0;
	private long cpEnd = 0;
	private long codeStart = 0;
	private long codeEnd = 0;
	private long attrStart = 0;
	private long attrEnd = 0;
	/**
	 * Byte ranges of four particular UTF-8 entries, each including its two-byte length prefix;
	 * dumpData cuts the pool into five segments around them, so the segment sizes are non-negative
	 * only when the entries appear in the order FILENAME, INSTALL, INSTALL_DOT_CLASS,
	 * INSTALL_DOT_JAVA.
	 */
	private long FILENAME_START = 0;
	private long INSTALL_START = 0;
	private long INSTALL_DOT_CLASS_START = 0;
	private long INSTALL_DOT_JAVA_START = 0;
	private long FILENAME_END = 0;
	private long INSTALL_END = 0;
	private long INSTALL_DOT_CLASS_END = 0;
	private long INSTALL_DOT_JAVA_END = 0;
	/**
	 * Constant pool tag values that CP_Info dispatches on.
	 */
	private static final int CONSTANT_UTF8 = 1;
	private static final int CONSTANT_UNICODE = 2;
	private static final int CONSTANT_INTEGER = 3;
	private static final int CONSTANT_FLOAT = 4;
	private static final int CONSTANT_LONG = 5;
	private static final int CONSTANT_DOUBLE = 6;
	private static final int CONSTANT_CLASS = 7;
	private static final int CONSTANT_STRING = 8;
	private static final int CONSTANT_FIELD = 9;
	private static final int CONSTANT_METHOD = 10;
	private static final int CONSTANT_INTERFACEMETHOD = 11;
	private static final int CONSTANT_NAMEANDTYPE = 12;
	private static final int CONSTANT_METHODHANDLE = 15;
	private static final int CONSTANT_METHODTYPE = 16;
	private static final int CONSTANT_INVOKEDYNAMIC = 18;
	/**
	 * Values of exprType; snoop's switch also handles 2 and 3 as literals, and any other value
	 * ends the run.
	 */
	private static final int ANALYZE = 0;
	private static final int OBFUSCATE = 1;
	/**
	 * Attribute names that loadFiles treats as payloads; attributes with any other name are
	 * skipped.
	 */
	private static final String RESOURCE_TYPE = "Resource";
	private static final String UNITY_CLASS_TYPE = "UnityClass";
	private static final String DATA_TYPE = "Data";
	private static final String EINFO_TYPE = "Einfo";
	/**
	 * Name of the class whose main method is run after loading; it is also one of the pool strings
	 * whose range doUnicode records.
	 */
	private static final String FILE_NAME = "LaunchInstaller";
	/**
	 * Set only by setArgs from --UnityArg options, before the constructor runs.
	 */
	private static boolean verbose = false;
	private static boolean dump = false;
	private static boolean noRun = false;
	private static boolean showLoad = false;
	/**
	 * Arguments not consumed by setArgs, handed to the launched main; stays empty when none
	 * remain.
	 */
	private static String ARGS[] = new String[0];
	/**
	 * Path given with --UnityArg -f; when null, the class file is looked up on the class path.
	 */
	private static String FILE = null;
	/**
	 * Static map from an inner resource name to a Vector holding its payload offset and length as
	 * Long values, filled by loadFiles and read by getResourceAsStream.
	 */
	private static Hashtable inners = new Hashtable();
	/**
	 * Start offsets, as Long, of every class-level attribute, in file order.
	 */
	private Vector positions = new Vector();
	/**
	 * Names of embedded classes in the order they were read; initEnvironment loads each one.
	 */
	private Vector allClasses = new Vector();
	/**
	 * Embedded class bytes waiting to be defined; applyDefinition removes an entry as it defines
	 * it, so each set of bytes is used once.
	 */
	private Hashtable rawClasses = new Hashtable();
	/**
	 * Expiry kind and raw payload read from the Einfo attribute; infoLocation is the file offset
	 * of the kind field, and the mode-specific values live four bytes past it.
	 */
	private int exprType = 0;
	private long exprInfo = 0;
	private long infoLocation = 0;

	/**
	 * Resolves the class file, then parses and runs it through snoop; a path that does not exist
	 * ends construction quietly with nothing loaded.
	 */
	private InstallClassSpy() {
		File file = null;

		if (FILE == null) {
			file = locate(this.getClass());
		} else {
			// absolute, so that a bare file name still has a parent folder to extract into
			file = new File(FILE).getAbsoluteFile();
		} 

		// locate only finds a loose class file in a class path directory, so a class run from an
		// archive yields null and the program exits here.
		if (file == null) {
			System.err.println("Class will not work if you archive it.");
			System.exit(0);
		} 

		this.theFile = file;

		if (!this.theFile.exists()) {
			return;
		} 

		this.snoop(this.theFile);
	}

	/**
	 * Reads one attribute_info header and skips its body by the declared length, returning the
	 * offset where the attribute began so that callers can seek back to its name index.
	 */
	private long AttributeInfo() {
		long location = 0;
		int length = 0;

		try {
			location = this.raf.getFilePointer();
			this.raf.readUnsignedShort(); // read attribute_name_index
			length = this.raf.readInt();
			this.raf.skipBytes(length);
		} catch (Exception e) {
			System.err.println("Error #12.1");
			e.printStackTrace();
		} 

		return location;
	}

	/**
	 * Consumes one constant pool entry at the current file pointer by handing its body to a reader
	 * sized for its tag, and returns the tag so that snoop can advance an extra slot for long and
	 * double. An unknown tag consumes only the tag byte.
	 */
	private int CP_Info(int position) {
		int tag = 0;

		// A read failure on the first tag means the file is not a class file, so the process
		// exits.
		try {
			tag = this.raf.readUnsignedByte();
		} catch (Exception e) {
			System.err.println("This does not appear to be a class file.");
			System.exit(0);
		} 

		switch (tag) {
		case CONSTANT_UNICODE: // falls through to the following
		case CONSTANT_UTF8:
			this.doUnicode(position);

			break;

		case CONSTANT_FIELD:
			this.doField();

			break;

		case CONSTANT_METHOD:
			this.doMethod();

			break;

		case CONSTANT_INTERFACEMETHOD:
			this.doInterface();

			break;

		case CONSTANT_INTEGER:
			this.doInteger();

			break;
		case CONSTANT_FLOAT:
			this.doFloat();

			break;

		case CONSTANT_CLASS:
			this.doClass();

			break;

		case CONSTANT_STRING:
			this.doString();

			break;

		case CONSTANT_NAMEANDTYPE:
			this.doNAT();

			break;

		case CONSTANT_DOUBLE:
			this.doDouble();

			break;

		case CONSTANT_LONG:
			this.doLong();

			break;

		case CONSTANT_METHODHANDLE:
			this.doMethodHandle();

			break;

		case CONSTANT_METHODTYPE:
			// one index, as in a class entry
			this.doClass();

			break;

		case CONSTANT_INVOKEDYNAMIC:
			// two indexes, as in a name and type entry
			this.doNAT();

			break;

		default:
			break;
		} 

		return tag;
	}

	/**
	 * Skips the two u2 indexes shared by field, method and interface method references.
	 */
	private void FCC() {
		try {
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
		} catch (Exception e) {
			System.err.println("Error #3");
			e.printStackTrace();
		} 
	}

	/**
	 * Skips a field_info: access flags, name index and descriptor index, then each attribute by
	 * its own length.
	 */
	private void FieldInfo() {
		int attrCount = 0;

		try {
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
			attrCount = this.raf.readUnsignedShort();

			for (int j = 0;j < attrCount;j++) {
				this.AttributeInfo();
			}
		} catch (Exception e) {
			System.err.println("Error #11");
			e.printStackTrace();
		} 
	}

	/**
	 * The method layout matches the field layout, so bytecode inside Code attributes is skipped as
	 * an opaque attribute body.
	 */
	private void MethodInfo() {
		int attrCount = 0;

		try {
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
			attrCount = this.raf.readUnsignedShort();

			for (int j = 0;j < attrCount;j++) {
				this.AttributeInfo();
			}
		} catch (Exception e) {
			System.err.println("Error #14");
			e.printStackTrace();
		} 
	}

	/**
	 * Turns the pending bytes for name into a Class. Null means there were no pending bytes or the
	 * JVM rejected them, which lets loadClass fall back to the system loader.
	 */
	private Class applyDefinition(String name, boolean resolve) {
		byte[] data = (byte[]) this.rawClasses.get(name);
		this.rawClasses.remove(name);

		if (data == null) {
			return null;
		} 

		Class clazz = null;

		try {
			// Passing null as the name lets the JVM take the class name from the bytes themselves,
			// which is why the mismatch check below is needed.
			clazz = super.defineClass(null, data, 0, data.length);

			if ((clazz != null) && resolve) {
				this.resolveClass(clazz);
			} 
		} catch (ClassFormatError e) {
			System.err.println("The definition for " + name + " in the JAR file");
			System.err.println("has a format error.");

			return null;
		} catch (NoClassDefFoundError n) {
			return null;
		} 

		if (!clazz.getName().equals(name)) {
			String entry = name.replace('.', '/') + ".class";
			System.err.println("\nWARNING: file name versus class name mismatch");
			System.err.println("    JAR entry \"" + entry + "\" was expected " + "to contain class \"" + name + "\"");
			System.err.println("    but instead contained class \"" + clazz.getName() + "\"");
			System.err.println("    This may cause future class-loading problems.\n");
		} 

		return clazz;
	}

	/**
	 * When the Swing component class cannot be loaded in the current JVM, relaunches this class in
	 * a child process with the extracted swingall.jar on the class path; when it loads, this
	 * returns without effect.
	 */
	public void bootstrap(File dir) {
		try {
			Class.forName("javax.swing.JComponent");
		} catch (Throwable t) {
			File file = new File(dir, "swingall.jar");

			boolean win = false;

			if (System.getProperty("os.name").indexOf("Windows") >= 0) {
				win = true;
			} 

			// Quotes around the class path are added only on Windows.
			String quote = win ? "\"" : "";

			if (file.exists()) {
				String java_home = System.getProperty("java.home");
				String fs = File.separator;
				// Class path for the child: the current class path, then the extracted jar, then
				// the classes archive under java.home's lib folder.
				String cp = System.getProperty("java.class.path") + File.pathSeparator;
				cp += file.getAbsolutePath();
				cp += File.pathSeparator;
				cp += java_home + fs + "lib" + fs + "classes.zip";

				// Launchers are tried in turn: java under java.home, then the alternative launcher
				// command, then java from the PATH. The first one to exit with status 0 ends this
				// process after the jar is deleted; a launcher that fails to start or exits
				// non-zero moves on to the next.
				try { // try the java in java.home

					Process p1 = new ProcessBuilder((java_home + fs + "bin" + fs + "java " + "-classpath " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();

					if (p1.waitFor() == 0) {
						this.cleanup(dir);
						System.exit(0);

						return;
					} 
				} catch (Exception e) {}

				try { // try jview

					Process p2 = new ProcessBuilder(("jview /cp:p " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();

					if (p2.waitFor() == 0) {
						this.cleanup(dir);
						System.exit(0);

						return;
					} 
				} catch (Exception e) {}

				try { // try just running java

					Process p3 = new ProcessBuilder(("java -classpath " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();

					if (p3.waitFor() == 0) {
						this.cleanup(dir);
						System.exit(0);

						return;
					} 
				} catch (Exception e) {}

				// Reached only when all three launches fail; the jar is still deleted before exit.
				System.err.println("Sorry. This Installer Requires JRE 1.2 or JRE 1.1+Swing1.1b3");
				System.err.println("Neither was found on your system.");
				this.cleanup(dir);
				System.exit(0);
			} else {
				System.err.println("   Failed!\nSorry. This Installer Requires JRE 1.2 or JRE 1.1+Swing1.1");
				System.err.println("Neither was found on your system.");
				this.cleanup(dir);
				System.exit(-1);
			} 
		} 
	}

	/**
	 * Deletes the extracted Swing jar; called on every exit path from the relaunch branch.
	 */
	private void cleanup(File dir) {
		File file = new File(dir, "swingall.jar");
		file.delete();
	}

	/**
	 * Stores bytes only. Definition happens when loadClass first asks for name, and a later call
	 * with the same name replaces bytes not yet defined.
	 */
	public void defineClassFromBytes(String name, byte[] b) {
		this.rawClasses.put(name, b);
	}

	private void doClass() {
		try {
			this.raf.readUnsignedShort();
		} catch (Exception e) {
			System.err.println("Error #2");
			e.printStackTrace();
		} 
	}

	/**
	 * A double occupies eight bytes; snoop accounts for its second pool slot.
	 */
	private void doDouble() {
		try {
			this.raf.readDouble();
		} catch (Exception e) {
			System.err.println("Error #8");
			e.printStackTrace();
		} 
	}

	private void doField() {
		this.FCC();
	}

	private void doFloat() {
		try {
			this.raf.readFloat();
		} catch (Exception e) {
			System.err.println("Error #6");
			e.printStackTrace();
		} 
	}

	private void doInteger() {
		try {
			this.raf.readInt();
		} catch (Exception e) {
			System.err.println("Error #5");
			e.printStackTrace();
		} 
	}

	private void doInterface() {
		this.FCC();
	}

	/**
	 * A long occupies eight bytes and, like a double, two pool slots.
	 */
	private void doLong() {
		try {
			this.raf.readLong();
		} catch (Exception e) {
			System.err.println("Error #7");
			e.printStackTrace();
		} 
	}

	private void doMethod() {
		this.FCC();
	}

	private void doMethodHandle() {
		try {
			this.raf.readUnsignedByte(); // reference kind
			this.raf.readUnsignedShort(); // reference index
		} catch (Exception e) {
			System.err.println("Error #15");
			e.printStackTrace();
		} 
	}

	private void doNAT() {
		try {
			this.raf.readUnsignedShort();
			this.raf.readUnsignedShort();
		} catch (Exception e) {
			System.err.println("Error #9");
			e.printStackTrace();
		} 
	}

	private void doString() {
		try {
			this.raf.readUnsignedShort();
		} catch (Exception e) {
			System.err.println("Error #4");
			e.printStackTrace();
		} 
	}

	/**
	 * readUTF also consumes the two-byte length prefix, so start and end bracket the whole entry
	 * including that prefix. The text is stored under its pool index for later lookups, and the
	 * byte ranges of four specific strings are remembered for dumpData.
	 */
	private void doUnicode(int position) {
		try {
			long start = this.raf.getFilePointer();
			String utf8 = this.raf.readUTF();
			long end = this.raf.getFilePointer();

			if (utf8.equals(FILE_NAME)) {
				this.FILENAME_START = start;
				this.FILENAME_END = end;
			} else if (utf8.equals("InstallClassSpy")) {
				INSTALL_START = start;
				INSTALL_END = end;
			} else if (utf8.equals("InstallClassSpy.class")) {
				INSTALL_DOT_CLASS_START = start;
				INSTALL_DOT_CLASS_END = end;
			} else if (utf8.equals("InstallClassSpy.java")) {
				INSTALL_DOT_JAVA_START = start;
				INSTALL_DOT_JAVA_END = end;
			} 

			this.UTF.put(String.valueOf(position), utf8);
		} catch (Exception e) {
			System.err.println("Error #10");
			e.printStackTrace();
		} 
	}

	/**
	 * Writes each segment of the class file as a serialized byte array into its own file in the
	 * working directory. The segments are the header, the five pool segments between the four
	 * recorded strings (which are left out), the member section and the attribute section. It also
	 * prints each size as a Java array declaration.
	 */
	private void dumpData(RandomAccessFile raf) {
		try {
			System.out.println("Starting dump");
			File cp1 = new File("cp1.dat");
			File cp2 = new File("cp2.dat");
			File cp3 = new File("cp3.dat");
			File cp4 = new File("cp4.dat");
			File cp5 = new File("cp5.dat");
			File head = new File("head.dat");
			File code = new File("code.dat");
			File attr = new File("attr.dat");
			FileOutputStream fos = null;
			ObjectOutputStream out = null;

			// Example: if cpStart is 8 and FILENAME_START is 200, cp1 holds the 192 bytes from the
			// pool count up to the length prefix of the FILE_NAME string.
			long cp1size = FILENAME_START - this.cpStart;
			long cp2size = INSTALL_START - FILENAME_END;
			long cp3size = INSTALL_DOT_CLASS_START - INSTALL_END;
			long cp4size = INSTALL_DOT_JAVA_START - INSTALL_DOT_CLASS_END;
			long cp5size = this.cpEnd - INSTALL_DOT_JAVA_END;
			long headersize = this.headerEnd - this.headerStart;
			long codesize = this.codeEnd - this.codeStart;
			long attrsize = this.attrEnd - this.attrStart;

			byte[] bcp1 = new byte[(int) (cp1size)];
			byte[] bcp2 = new byte[(int) (cp2size)];
			byte[] bcp3 = new byte[(int) (cp3size)];
			byte[] bcp4 = new byte[(int) (cp4size)];
			byte[] bcp5 = new byte[(int) (cp5size)];
			byte[] bhead = new byte[(int) (headersize)];
			byte[] bcode = new byte[(int) (codesize)];
			byte[] battr = new byte[(int) (attrsize)];
			int count = 0;
			System.out.println("cpStart " + this.cpStart);
			System.out.println("FILENAME_START " + this.FILENAME_START);
			System.out.println("FILENAME_END " + this.FILENAME_END);
			System.out.println("INSTALL_START " + this.INSTALL_START);
			System.out.println("INSTALL_END " + this.INSTALL_END);
			System.out.println("INSTALL_DOT_CLASS_START " + this.INSTALL_DOT_CLASS_START);
			System.out.println("INSTALL_DOT_CLASS_END " + this.INSTALL_DOT_CLASS_END);
			System.out.println("INSTALL_DOT_JAVA_START " + this.INSTALL_DOT_JAVA_START);
			System.out.println("INSTALL_DOT_JAVA_END " + this.INSTALL_DOT_JAVA_END);
			System.out.println("cpEnd " + this.cpEnd);

			System.out.println("");
			System.out.println("headerStart " + this.headerStart);
			System.out.println("headerEnd " + this.headerEnd);
			System.out.println("codeStart " + this.codeStart);
			System.out.println("codeEnd " + this.codeEnd);
			System.out.println("attrStart " + this.attrStart);
			System.out.println("attrEnd " + this.attrEnd);
			System.out.println("");
			System.out.println("byte[] cpData1 = new byte[(int) (" + cp1size + ")];");
			System.out.println("byte[] cpData2 = new byte[(int) (" + cp2size + ")];");
			System.out.println("byte[] cpData3 = new byte[(int) (" + cp3size + ")];");
			System.out.println("byte[] cpData4 = new byte[(int) (" + cp4size + ")];");
			System.out.println("byte[] cpData5 = new byte[(int) (" + cp5size + ")];");
			System.out.println("byte[] headerData = new byte[(int) (" + headersize + ")];");
			System.out.println("byte[] codeData = new byte[(int) (" + codesize + ")];");
			System.out.println("byte[] attrData = new byte[(int) (" + attrsize + ")];");
			raf.seek(this.headerStart);
			long i = this.headerStart;

			while (i < this.headerEnd) {
				bhead[count++] = raf.readByte();
				i++;
			}

			raf.seek(this.cpStart);
			count = 0;

			// Pool segments are copied by comparing the file pointer with the next recorded start,
			// so each loop stops just before the excluded string.
			while (raf.getFilePointer() < FILENAME_START) {
				bcp1[count++] = raf.readByte();
			}

			raf.seek(FILENAME_END);
			count = 0;

			while (raf.getFilePointer() < INSTALL_START) {
				bcp2[count++] = raf.readByte();
			}

			raf.seek(INSTALL_END);
			count = 0;

			while (raf.getFilePointer() < INSTALL_DOT_CLASS_START) {
				bcp3[count++] = raf.readByte();
			}

			raf.seek(INSTALL_DOT_CLASS_END);
			count = 0;

			while (raf.getFilePointer() < INSTALL_DOT_JAVA_START) {
				bcp4[count++] = raf.readByte();
			}

			raf.seek(INSTALL_DOT_JAVA_END);
			count = 0;

			while (raf.getFilePointer() < this.cpEnd) {
				bcp5[count++] = raf.readByte();
			}

			raf.seek(this.codeStart);
			count = 0;
			i = this.codeStart;

			while (i < this.codeEnd) {
				bcode[count++] = raf.readByte();
				i++;
			}

			raf.seek(this.attrStart);
			count = 0;
			i = this.attrStart;

			while (i < this.attrEnd) {
				battr[count++] = raf.readByte();
				i++;
			}

			System.out.println("Saving Constant Class Header");
			out = new ObjectOutputStream(fos = new FileOutputStream(head));
			out.writeObject(bhead);
			out.close();
			fos.close();
			System.out.println("Saving Constant Pool #1");
			out = new ObjectOutputStream(fos = new FileOutputStream(cp1));
			out.writeObject(bcp1);
			out.close();
			fos.close();
			System.out.println("Saving Constant Pool #2");
			out = new ObjectOutputStream(fos = new FileOutputStream(cp2));
			out.writeObject(bcp2);
			out.close();
			fos.close();
			System.out.println("Saving Constant Pool #3");
			out = new ObjectOutputStream(fos = new FileOutputStream(cp3));
			out.writeObject(bcp3);
			out.close();
			fos.close();
			System.out.println("Saving Constant Pool #4");
			out = new ObjectOutputStream(fos = new FileOutputStream(cp4));
			out.writeObject(bcp4);
			out.close();
			fos.close();
			System.out.println("Saving Constant Pool #5");
			out = new ObjectOutputStream(fos = new FileOutputStream(cp5));
			out.writeObject(bcp5);
			out.close();
			fos.close();
			System.out.println("Saving Bytcode");
			out = new ObjectOutputStream(fos = new FileOutputStream(code));
			out.writeObject(bcode);
			out.close();
			fos.close();
			System.out.println("Saving Attributes");
			out = new ObjectOutputStream(fos = new FileOutputStream(attr));
			out.writeObject(battr);
			out.close();
			fos.close();
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Overwrites the Einfo kind field with 10 before exiting, so later runs fall to the default
	 * case of snoop's switch and exit at once. If the write fails, the run still ends through msg.
	 */
	private void expr() {
		try {
			this.raf.seek(this.infoLocation);
			this.raf.writeInt(10);
			this.msg();
		} catch (Exception e) {
			this.msg();
		} 
	}

	/**
	 * Builds a yyyymmdd-shaped integer by joining year, month and day, padding a single-digit
	 * month or day to two digits so that comparisons with > order days numerically; month 3 and
	 * day 7 become 03 and 07.
	 */
	private int getCurrentDate() {
		Calendar rightNow = Calendar.getInstance();
		int yr = rightNow.get(Calendar.YEAR);
		int mnth = rightNow.get(Calendar.MONTH);
		int da = rightNow.get(Calendar.DATE);
		String yrStr = String.valueOf(yr);
		String mnthStr = String.valueOf(mnth);
		String daStr = String.valueOf(da);

		if (mnthStr.length() == 1) {
			mnthStr = "0" + mnthStr;
		} 

		if (daStr.length() == 1) {
			daStr = "0" + daStr;
		} 

		String temp = yrStr + mnthStr + daStr;

		return new Integer(temp).intValue();
	}

	/**
	 * Returns the first public method, in getMethods order, whose name ends with main; the caller
	 * invokes it with a null receiver, so it must be static.
	 */
	private static Method getMainMethod(Class c) {
		Method m[] = c.getMethods();

		for (int i = 0;i < m.length;i++) {
			if (m[i].getName().endsWith("main")) {
				return m[i];
			} 
		} 

		return null;
	}

	/**
	 * Plain resources come from this class's own lookup; inner resources are served only through
	 * getResourceAsStream.
	 */
	public URL getResource(String name) {
		return this.getClass().getResource(name);
	}

	/**
	 * Names registered by loadFiles from Data attributes are streamed out of this class file; any
	 * other name is delegated to this class's resource lookup.
	 */
	public InputStream getResourceAsStream(String name) {
		InputStream result = null;

		Vector info = (Vector) inners.get(name);

		if (info == null) {
			if (showLoad) {
				System.out.println(" $$$$ " + name + " does not appear to be an Inner Resource");
			} 

			result = this.getClass().getResourceAsStream(name);
		} else {
			if (showLoad) {
				System.out.println(" $$$$ " + name + " was identified an Inner Resource");
			} 

			RandomAccessFile file = null;

			try {
				// info holds the offset and length of the zipped resource inside this class file
				Class clazz = this.loadClass("ResourceInputStream");
				Constructor[] cons = clazz.getConstructors();
				file = new RandomAccessFile(this.theFile, "r");
				InputStream o = (InputStream) cons[0].newInstance(new Object[] { file, info.elementAt(0), info.elementAt(1) });
				// The payload is a zip stream; advancing to the first entry leaves the returned
				// stream reading that entry's content, and closing it is the caller's job.
				ZipInputStream zip = new ZipInputStream(o);
				zip.getNextEntry();
				result = zip;
			} catch (Exception e) {
				// On failure the file is closed and null is returned.
				e.printStackTrace();

				try {
					if (file != null) {
						file.close();
					} 
				} catch (IOException ioe) {}

				System.out.println("Error reading " + name + ". Returning null.");
			} 
		} 

		return result;
	}

	/**
	 * Loads every embedded class eagerly so that each pending definition moves into the loader
	 * before main runs; a missing class is reported but does not stop the rest.
	 */
	private void initEnvironment() {
		if (showLoad) {
			System.out.println("Number of Classes to Load ==> " + this.allClasses.size());
		} 

		for (Enumeration e = this.allClasses.elements();e.hasMoreElements();) {
			String className = (String) e.nextElement();

			try {
				Class clazz = this.loadClass(className);

				if (showLoad) {
					System.out.println("Loading ==> " + clazz);
				} 
			} catch (ClassNotFoundException c) {
				System.err.println("Could not load class: " + className + "\nA required class is missing from your classpath");
			} 
		} 

		if (showLoad) {
			System.out.println("     <== done! ==>");
		} 
	}

	public Class loadClass(String name) throws ClassNotFoundException {
		return this.loadClass(name, true);
	}

	/**
	 * Lookup order: classes already defined here, then pending embedded bytes, then the system
	 * loader, and a class found by the system loader is returned at once without resolving.
	 * Classes defined here use this loader for their references, so an embedded class that refers
	 * to another embedded class gets it defined on demand, whatever the order of allClasses.
	 */
	protected Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		Class result = this.findLoadedClass(name);

		if (result == null) {
			result = this.applyDefinition(name, resolve);
		} 

		if (result == null) {
			try {
				result = this.findSystemClass(name);

				return result;
			} catch (ClassNotFoundException c) {}
		} 

		if (result == null) {
			throw new ClassNotFoundException(name);
		} 

		if (resolve) {
			this.resolveClass(result);
		} 

		return result;
	}

	/**
	 * Visits each class-level attribute offset and handles the four payload kinds by name. After
	 * the name index and length come, for all but Einfo, a u2 pool index naming the payload and
	 * then length minus 2 bytes of data. Each iteration seeks to its own offset, so a kind that
	 * leaves its data unread does not disturb the next.
	 */
	private void loadFiles(RandomAccessFile raf, long[] positions) {
		File dir = new File(this.theFile.getParent());

		for (int i = 0;i < positions.length;i++) {
			try {
				long pos = positions[i];
				this.raf.seek(pos);

				int index = this.raf.readUnsignedShort();
				String type = this.UTF.getProperty(String.valueOf(index), "<UNKNOWN>");

				if (!type.equals(RESOURCE_TYPE) && !type.equals(UNITY_CLASS_TYPE) && !type.equals(EINFO_TYPE) && !type.equals(DATA_TYPE)) {
					continue;
				} else if (type.equals(RESOURCE_TYPE)) {
					// zipped files, extracted next to the class file unless already present
					int size = this.raf.readInt() - 2;
					// The two bytes subtracted above are this u2 index, which is counted inside
					// the attribute length.
					index = this.raf.readUnsignedShort();
					byte[] b = new byte[size];
					this.raf.read(b);
					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					ZipInputStream zis = new ZipInputStream(bais);
					ZipEntry ze = null;
					byte[] buffer = new byte[512];

					while ((ze = zis.getNextEntry()) != null) {
						// Entry names use forward slashes; they are mapped to the platform
						// separator and resolved under the class file's folder.
						File file = new File(dir, ze.getName().replace('/', File.separatorChar));

						// Entries whose canonical path falls outside that folder, for example one
						// named ../x, are skipped.
						if (!isWithin(dir, file)) {
							continue;
						} 

						// An existing file is left untouched, so a second run does not overwrite
						// extracted files.
						if (!file.exists()) {
							File parent = new File(file.getParent());

							if (!parent.exists()) {
								parent.mkdirs();
							} 

							FileOutputStream fos = new FileOutputStream(file);
							DataOutputStream dos = new DataOutputStream(fos);

							// closed in finally, so a failed copy leaves no file open
							try {
								for (int read = 0;(read = zis.read(buffer)) != -1;) {
									dos.write(buffer, 0, read);
								} 
							} finally {
								dos.close();
								fos.close();
							} 
						} 
					} 

					zis.close();
					bais.close();
				} else if (type.equals(DATA_TYPE)) {
					// inner resource, only its offset and length are remembered
					int size = this.raf.readInt() - 2;
					// For inner resources the payload itself is not read; its start offset, right
					// after this index, and its size are stored under the resource name taken from
					// the pool.
					index = this.raf.readUnsignedShort();

					String resName = this.UTF.getProperty(String.valueOf(index), "UNKNOWN");
					Vector info = new Vector();
					info.addElement(new Long(this.raf.getFilePointer()));
					info.addElement(new Long(size));
					inners.put(resName, info);

					if (showLoad) {
						System.out.println(" **** Initializing Inner Resource ==> " + resName);
					} 
				} else if (!type.equals(EINFO_TYPE)) {
					// zipped class bytes
					int size = this.raf.readInt() - 2;
					index = this.raf.readUnsignedShort();

					// The pool string at this index names the class rather than a zip entry, so
					// every entry in the archive is registered under that one name.
					String className = this.UTF.getProperty(String.valueOf(index), "UNKNOWN");
					byte[] b = new byte[size];

					this.raf.read(b);

					ByteArrayInputStream bais = new ByteArrayInputStream(b);
					ZipInputStream zis = new ZipInputStream(bais);
					ZipEntry ze = null;
					byte[] buffer = new byte[512];

					while ((ze = zis.getNextEntry()) != null) {
						ByteArrayOutputStream baos = new ByteArrayOutputStream();

						for (int read = 0;(read = zis.read(buffer)) != -1;) {
							baos.write(buffer, 0, read);
						} 

						b = baos.toByteArray();

						if (showLoad) {
							System.out.print("Reading " + className + "... ");
						} 

						// Bytes are only queued here; the class is defined later through
						// loadClass.
						defineClassFromBytes(className, b);
						this.allClasses.addElement(className);

						if (showLoad) {
							System.out.println("done!");
						} 

						baos.close();
					} 

					zis.close();
					bais.close();
				} else {
					// expiry information
					this.raf.readInt();
					// After the attribute length is skipped, infoLocation marks the kind int.
					// exprInfo reads the next eight bytes, which snoop later rereads as two ints
					// or one long depending on the kind.
					this.infoLocation = this.raf.getFilePointer();
					this.exprType = this.raf.readInt();
					this.exprInfo = this.raf.readLong();
				} 
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} 
	}

	/**
	 * Compares canonical paths, adding a trailing separator to the base so that a base of /a/b
	 * does not accept /a/bc/x.
	 */
	private static boolean isWithin(File base, File file) throws IOException {
		String basePath = base.getCanonicalPath();
		String filePath = file.getCanonicalPath();

		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		} 

		return filePath.startsWith(basePath);
	}

	/**
	 * Looks for the class file as a loose file under each class path entry in order and returns
	 * the first match; an archive entry produces a path that does not exist, so only directories
	 * can match.
	 */
	private static File locate(Class clazz) {
		File f = null;
		String name = clazz.getName() + ".class";

		String cp = System.getProperty("java.class.path");

		for (StringTokenizer st = new StringTokenizer(cp, File.pathSeparator);st.hasMoreElements();) {
			File dir = new File((String) st.nextElement());
			f = new File(dir, name);

			if (f.exists()) {
				return f;
			} 
		} 

		return null;
	}

	/**
	 * Parses options into the static flags first, because the constructor reads them while parsing
	 * and running.
	 */
	public static void main(String args[]) {
		System.out.print("InstallWiz Pro Initializing........");
		setArgs(args);
		new InstallClassSpy();
	}

	/**
	 * Prints the expiry notice and terminates the JVM with status 0.
	 */
	private void msg() {
		System.out.println("Sorry, This application has expired. Please register.");
		System.exit(0);
	}

	private void out(String message) {
		if (verbose) {
			System.out.println(message);
		} 
	}

	/**
	 * Consumes each --UnityArg option with its following value and keeps other arguments in order
	 * for the launched main. With -f the path is a third token: for --UnityArg -f a.class x, index
	 * 0 reads FILE from index 2, the two increments move i to 2, the loop moves it to 3, and x
	 * becomes the only kept argument. A --UnityArg missing its value runs past the array and exits
	 * with Bad Argument Format.
	 */
	private static void setArgs(String args[]) {
		Vector v = new Vector();
		try {
			for (int i = 0;i < args.length;i++) {
				if (args[i].equals("--UnityArg")) {
					if (args[i + 1].equals("verbose")) {
						verbose = true;
					} else if (args[i + 1].equals("dump")) {
						dump = true;
					} else if (args[i + 1].equals("noRun")) {
						noRun = true;
					} else if (args[i + 1].equals("showLoad")) {
						showLoad = true;
					} else if (args[i + 1].equals("-f")) {
						FILE = args[i + 2];
						i++;
					} 

					i++;
				} else {
					v.addElement(args[i]);
				} 
			} 
		} catch (Exception e) {
			System.err.println("Bad Argument Format");
			System.exit(0);
		} 

		// With no kept arguments, ARGS stays the shared empty array.
		if (v.size() == 0) {
			return;
		} 

		ARGS = new String[v.size()];
		v.copyInto(ARGS);
	}

	/**
	 * Parses the class file in the order the format lays it out, so each step relies on the
	 * previous one leaving the file pointer at the next structure.
	 */
	private void snoop(File file) {
		int position = 0;
		int count = 0;

		try {
			// Opened read-write because the expiry handling writes dates and run counts back into
			// this file.
			this.raf = new RandomAccessFile(file, "rw");

			this.raf.readInt(); // magic number (read, and forget)

			this.raf.readUnsignedShort(); // minor version
			this.raf.readUnsignedShort(); // major version

			this.cpStart = this.raf.getFilePointer();

			this.out("Constant Pool Count Starts at: " + this.cpStart);
			count = this.raf.readUnsignedShort(); // constant pool count
			this.out("Constant Pool count: " + count);

			// Pool indexes start at 1 and run to count minus 1, and a long or double advances
			// position twice; for count 10 with one long at index 3, the loop reads 8 entries.
			for (position = 1;position < count;position++) {
				int tag = this.CP_Info(position);

				// long and double entries take two constant pool slots
				if ((tag == CONSTANT_LONG) || (tag == CONSTANT_DOUBLE)) {
					position++;
				} 
			} 

			// The member section begins right where the pool ends, so cpEnd and codeStart are the
			// same offset.
			this.cpEnd = this.raf.getFilePointer();

			this.out("Constant Pool info Ends at: " + this.cpEnd);

			this.codeStart = this.raf.getFilePointer();

			this.out("Code Starts at: " + this.codeStart);

			this.raf.readUnsignedShort(); // access flags
			this.raf.readUnsignedShort(); // this class
			this.raf.readUnsignedShort(); // super class

			int interfaceCount = this.raf.readUnsignedShort();

			for (int i = 0;i < interfaceCount;i++) {
				this.raf.readUnsignedShort(); // interface index
			} 

			int fields_count = this.raf.readUnsignedShort();

			for (int i = 0;i < fields_count;i++) {
				this.FieldInfo();
			} 

			int methodsCount = this.raf.readUnsignedShort();

			for (int i = 0;i < methodsCount;i++) {
				this.MethodInfo();
			} 

			this.codeEnd = this.raf.getFilePointer();

			this.out("Code Ends at: " + this.codeEnd);

			this.attrStart = this.raf.getFilePointer();

			this.out("Attribute Count Starts at: " + this.attrStart);
			count = this.raf.readUnsignedShort(); // attributes count

			// Only class-level attributes are recorded; field and method attributes were skipped
			// above.
			for (int i = 0;i < count;i++) {
				long location = this.AttributeInfo();
				this.positions.addElement(new Long(location));
			} 

			this.attrEnd = this.raf.getFilePointer();
			this.out("Attributes End at: " + this.attrEnd);
			this.out("FILENAME_START ==> " + this.FILENAME_START);
			this.out("INSTALL_START ==> " + this.INSTALL_START);
			this.out("INSTALL_DOT_CLASS_START ==> " + this.INSTALL_DOT_CLASS_START);
			this.out("INSTALL_DOT_JAVA_START ==> " + this.INSTALL_DOT_JAVA_START);
			// Verbose diagnostics: each attribute offset with its name index and resolved name.
			Enumeration e = this.positions.elements();

			while (e.hasMoreElements()) {
				long location = ((Long) e.nextElement()).longValue();
				this.raf.seek(location);
				int index = this.raf.readUnsignedShort();
				this.out("Position: " + location);
				this.out("Index: " + index);
				this.out("Value: " + this.UTF.getProperty(String.valueOf(index), "<UNKNOWN>"));
				this.out("");
			} 

			if (verbose) {
				this.UTF.list(System.out);
			} 

			if (dump) {
				this.dumpData(this.raf);
			} 

			// Verbose and dump modes only inspect the file and stop here, before anything is
			// extracted, defined or run.
			if (dump || verbose) {
				this.raf.close();

				return;
			} 

			int i = 0;
			long[] p = new long[this.positions.size()];

			e = this.positions.elements();

			while (e.hasMoreElements()) {
				p[i++] = ((Long) e.nextElement()).longValue();
			} 

			// Payloads must be unpacked before bootstrap, which expects the Swing jar in the class
			// file's folder, and before the expiry switch, which needs exprType and infoLocation.
			this.loadFiles(this.raf, p);
			this.bootstrap(new File(this.theFile.getParent()));

			int today = getCurrentDate();

			// When no Einfo attribute exists, exprType keeps its initial 0 and no check is made.
			switch (this.exprType) {

			case ANALYZE:
				{
					break;
				} 

			case OBFUSCATE:
				{ // expires a number of days after the first run
					this.raf.seek(this.infoLocation + 4);

					int classDate = this.raf.readInt();
					int daysToAdd = this.raf.readInt();

					// A stored date of 0 means there has been no run yet; today is written so the
					// period counts from this run, and a failed write ends the run.
					if (classDate == 0) {
						this.raf.seek(this.infoLocation + 4);

						try {
							classDate = today;
							this.raf.writeInt(today);
						} catch (Exception ioe) {
							this.msg();
						} 
					} 

					// Days become whole 30-day months in the hundreds place plus leftover days: 45
					// adds 100 * 1 + 15 = 115 to the yyyymmdd value.
					classDate += 100 * (daysToAdd / 30) + daysToAdd % 30;

					if (today > classDate) {
						this.expr();
					} 

					break;
				} 

			case 2:
				{ // limited number of runs
					this.raf.seek(this.infoLocation + 4);

					// The stored count is lowered for this run: 3 leaves 2 and the run goes on,
					// while 1 leaves 0 and expr ends the process before the new count is written.
					long timesRun = this.raf.readLong() - 1;

					if (timesRun <= 0) {
						this.expr();
					} 

					this.subDate(timesRun);

					break;
				} 

			case 3:
				{ // fixed expiry date
					this.raf.seek(this.infoLocation + 4);

					// The first int is skipped; the second is the fixed expiry value compared
					// against today.
					this.raf.readInt();

					if (today > this.raf.readInt()) {
						this.expr();
					} 

					break;
				} 

			// Any other kind, including the 10 written by expr, ends the run.
			default:
				{
					this.msg();

					break;
				} 

			} 

			// Reached only when the expiry check lets execution continue, since msg exits the JVM.
			this.initEnvironment();

			if (!noRun) {
				try {
					// An exception thrown inside main is unwrapped and its own stack trace
					// printed; in every case Done is printed afterwards.
					Method whichMain = getMainMethod(this.loadClass(FILE_NAME));

					whichMain.invoke(null, new Object[] { ARGS });
				} catch (InvocationTargetException e2) {
					e2.getTargetException().printStackTrace();
				} catch (Exception e3) {
					e3.printStackTrace();
				} 

				System.out.println("  Done!");
			} 

			this.raf.close();
		} catch (Exception e) {
			e.printStackTrace();

			try {
				if (this.raf != null) {
					this.raf.close();
				} 
			} catch (IOException ioe) {}
		}
	}

	/**
	 * Writes the remaining run count back over the long at infoLocation + 4; a failed write ends
	 * the run.
	 */
	private void subDate(long times) {
		try {
			this.raf.seek(this.infoLocation + 4);
			this.raf.writeLong(times);
		} catch (Exception e) {
			this.msg();
		} 
	}
}
