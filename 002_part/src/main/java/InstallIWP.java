/*
 * Runs a self-contained installer from a single class file. It parses its own class file with a
 * RandomAccessFile, walking the header, constant pool, fields and methods to find the offset of
 * each class-level attribute, then treats attributes named Resource, UnityClass, Data and Einfo as
 * payloads. Resource zips are extracted beside the class file, UnityClass zips become class bytes
 * this loader defines on demand, Data attributes become offsets served later by
 * getResourceAsStream, and Einfo holds expiry state that is checked and written back into the same
 * file. After Swing is checked and the classes are loaded, main of LaunchInstaller is invoked
 * reflectively with the leftover arguments, all from within the constructor.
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
  * InstallWiz Pro <br>
  * Reads its own class file, unpacks the payloads stored as class
  * attributes and starts LaunchInstaller. <br>
  */

public class InstallIWP extends ClassLoader {


/** Handle on this class file */
    private RandomAccessFile raf;

    /** Hold Constant Pool references */
    private Properties UTF = new Properties();

    /** Holds reference to this file */
    private File theFile ;

    /** Constant Pool Record info */
    private long
    headerStart = 0,     headerEnd = 8,
    cpStart = 0,          cpEnd = 0,
    codeStart = 0,      codeEnd = 0,
    attrStart = 0,      attrEnd = 0,
    FILENAME_START = 0, FILENAME_END = 0,
    INSTALL_START = 0,  INSTALL_END = 0,
    INSTALL_DOT_CLASS_START = 0, INSTALL_DOT_CLASS_END = 0,
    INSTALL_DOT_JAVA_START = 0,  INSTALL_DOT_JAVA_END = 0;

    /**
     * Tag values read as the first byte of each constant pool entry; CP_Info dispatches on them to
     * skip or record the entry's body. CONSTANT_LONG and CONSTANT_DOUBLE also make snoop skip the
     * next pool index, since those entries take two slots.
     */
    private final static int
    CONSTANT_UTF8 = 1,
    CONSTANT_UNICODE = 2,
    CONSTANT_INTEGER = 3,
    CONSTANT_FLOAT = 4,
    CONSTANT_LONG = 5,
    CONSTANT_DOUBLE = 6,
    CONSTANT_CLASS = 7,
    CONSTANT_STRING = 8,
    CONSTANT_FIELD = 9,
    CONSTANT_METHOD = 10,
    CONSTANT_INTERFACEMETHOD = 11,
    CONSTANT_NAMEANDTYPE = 12,
    CONSTANT_METHODHANDLE = 15,
    CONSTANT_METHODTYPE = 16,
    CONSTANT_INVOKEDYNAMIC = 18;

    /**
     * ANALYZE is also the initial exprType, for which snoop's expiry switch breaks out at once; it
     * stays so unless an Einfo attribute sets another type.
     */
    private final static int
    ANALYZE = 0,
    OBFUSCATE = 1;

    /**
     * Attribute names that loadFiles acts on; any other attribute is passed over. FILE_NAME is
     * both a constant pool string whose offsets doUnicode records and the class whose main method
     * snoop finally invokes.
     */
    private final static String
    RESOURCE = "Resource",
    UNITY_CLASS = "UnityClass",
    DATA = "Data",
    EINFO = "Einfo",
    FILE_NAME = "LaunchInstaller";

    /**
     * Debug switches set only through --UnityArg pairs in setArgs. Either verbose or dump stops
     * snoop after the analysis, so nothing is extracted or run; noRun skips only the final call to
     * main; showLoad prints loading progress.
     */
    private static boolean
    verbose = false,
    dump = false,
    noRun = false,
    showLoad = false;

    /** Holds ARGS that will be sent to LaunchInstaller */
    private static String[] ARGS = new String[]{};

    /** Holds -f arg if found */
    private static String FILE = null;

    /**
     * Maps an inner resource name from a Data attribute to a Vector of two Longs: the file offset
     * of the payload bytes and their length. It is static, so every instance shares it.
     */
    private static Hashtable inners = new Hashtable();

    /**
     * positions holds the start offset of every class-level attribute in file order, filled by
     * snoop; allClasses holds class names from UnityClass payloads in the order they were read,
     * which is the order initEnvironment loads them in.
     */
    private Vector
    positions = new Vector(),
    allClasses = new Vector();

    /**
     * Class bytes waiting to be defined, keyed by class name; applyDefinition removes an entry as
     * it uses it, so each stored definition is tried once.
     */
    private Hashtable
    rawClasses = new Hashtable();

    /** These fields deal with Expiration info */
    private int exprType = ANALYZE;
    /**
     * Read from the Einfo attribute; depending on exprType its eight bytes are read as two ints (a
     * start date and a day count, or an ignored int and an end date) or as one long count of
     * remaining runs.
     */
    private long exprInfo = 0;
    /**
     * File offset of the exprType int inside the Einfo attribute; the expiry data begins four
     * bytes later, and expr and subDate write back relative to this offset.
     */
    private long infoLocation = 0;

    /**
     * Finds its own class file and runs the whole install from the constructor. If the file is not
     * on disk no parsing happens and the instance does nothing further.
     */
    private InstallIWP() {

        File me;

        // Without -f, the class file is looked up under each class path entry; a class loaded from
        // a jar has no such file, so locate returns null.
        if (FILE == null) {
            me = locate(getClass());
        } else {
            // Made absolute, so that a bare file name still has a parent folder to extract into.
            me = new File(FILE).getAbsoluteFile();
        }

        // System.exit ends the process here, so theFile is never assigned null.
        if (me == null)
        { System.err.println("Class will not work if you archive it.");
        System.exit(0); }

        theFile = me;

        if (!theFile.exists()) { return; }

        // snoop does all further work, including invoking the installer, before the constructor
        // returns.
        snoop(theFile);
    }

    /**
      * Silently scans through Attribute Info
      */
    private long AttributeInfo() {
        // Returns the offset where this attribute starts, at its name index, and leaves the file
        // pointer just past it. Example: an attribute at offset 1000 with length 20 moves the
        // pointer to 1000 + 2 + 4 + 20 = 1026.
        long location = 0;

        try {
            location = raf.getFilePointer();
            raf.readUnsignedShort();
            int length = raf.readInt();
            raf.skipBytes(length);
        } catch (Exception E) {
            System.err.println("Error #12.1"); //DEBUG
            E.printStackTrace(); }
        return location;
    }

    /**
      * Checks first byte in each constant pool entry to determine type
      * of data, then finds appropriate method to retrieve that data
      */
    private int CP_Info(int index) {

        // The tag is returned so snoop can spend an extra pool index on long and double entries. A
        // failed read ends the process, since nothing after this point could be parsed.
        int tag = 0;
        try { tag = raf.readUnsignedByte(); }
        catch (Exception E) {
            System.err.println("This does not appear to be a class file.");
            System.exit(0); }

        switch (tag) {

        // Both tags are read as a length-prefixed string through readUTF; these are the only
        // entries whose content is kept.
        case CONSTANT_UTF8:
        case CONSTANT_UNICODE:
            this.doUnicode(index); break;

        case CONSTANT_INTEGER:
            this.doInteger(); break;

        case CONSTANT_FLOAT:
            this.doFloat(); break;

        case CONSTANT_LONG:
            this.doLong(); break;

        case CONSTANT_DOUBLE:
            this.doDouble(); break;

        case CONSTANT_CLASS:
            this.doClass(); break;

        case CONSTANT_STRING:
            this.doString(); break;

        case CONSTANT_FIELD:
            this.doField(); break;

        case CONSTANT_METHOD:
            this.doMethod(); break;

        case CONSTANT_INTERFACEMETHOD:
            this.doInterface(); break;

        case CONSTANT_NAMEANDTYPE:
            this.doNAT(); break;

        case CONSTANT_METHODHANDLE:
            this.doMethodHandle(); break;

        // A method type holds one index, as a class entry does.
        case CONSTANT_METHODTYPE:
            this.doClass(); break;

        // An invokedynamic entry holds two indexes, as a name and type entry does.
        case CONSTANT_INVOKEDYNAMIC:
            this.doNAT(); break;

        }
        return tag;
    }

    /** Skips a field, method or interface method reference */
    private void FCC() {

        // Consumes exactly four bytes; field, method and interface method references all share
        // this layout.
        try {
            raf.readUnsignedShort(); //class_index
            raf.readUnsignedShort(); //name_and_type_index
        } catch (Exception E) {
            System.err.println("Error #3"); //DEBUG
            E.printStackTrace(); }

    }

    /** Checks field info structure for attribute information */
    private void FieldInfo() {

        // Only moves the file pointer past one field_info; nothing is kept, since snoop needs only
        // the position after the fields.
        try {
            raf.readUnsignedShort(); //access flags
            raf.readUnsignedShort(); //name_index
            raf.readUnsignedShort(); //descriptor_index
            int attrCount = raf.readUnsignedShort(); //attribute_count

            for (int i = 0; i < attrCount; i++)
            { AttributeInfo(); } //attribute_info
        } catch (Exception E) {
            System.err.println("Error #11"); //DEBUG
            E.printStackTrace(); }

    }

    /** MethodInfo structure for each Method type */
    private void MethodInfo() {

        // Same layout as a field_info; any Code attribute is skipped whole through its length, so
        // method bodies are never decoded.
        try {
            raf.readUnsignedShort(); //access flags
            raf.readUnsignedShort(); //name_index
            raf.readUnsignedShort(); //descriptor_index
            int attrCount = raf.readUnsignedShort(); //attribute_count

            for (int i = 0; i < attrCount; i++)
            { AttributeInfo(); } //attribute_info
        } catch (Exception E) {
            System.err.println("Error #14"); //DEBUG
            E.printStackTrace(); }

    }

    /**
     * Defines the class whose bytes were stored under name, or returns null if none are stored or
     * the bytes fail to define, so loadClass can fall back to the system loader.
     */
    private Class applyDefinition(String name, boolean resolve) {

        byte[] byteCode = (byte[]) rawClasses.get(name);

        // Removed before defining, so a second lookup of the same name never redefines it; after a
        // failure, later lookups go straight to the system class path.
        rawClasses.remove(name);

        if (byteCode == null) {return null;}

        Class clazz = null;

        try {
            // Passing null as the name lets the bytes supply the class name, which is why the
            // result is compared with name afterwards.
            clazz = super.defineClass(null, byteCode, 0, byteCode.length);
            if ((clazz != null) && resolve)
            {resolveClass(clazz);}
        } catch (ClassFormatError cfe) {
            System.err.println("The definition for " + name + " in the JAR file");
            System.err.println("has a format error.");
            return null;
        } catch (NoClassDefFoundError ncdfe) {
            return null; }

        // Only a warning is printed: the class is still returned, registered under the name found
        // in its bytes.
        if (!clazz.getName().equals(name)) {

            System.err.println("\nWARNING: file name versus class name mismatch");

            String s = name.replace('.', '/');
            s += ".class";
            System.err.println("    JAR entry \"" + s + "\" was expected " +
                    "to contain class \"" + name + "\"");

            System.err.println("    but instead contained class \"" +
                    clazz.getName() + "\"");
            System.err.println("    This may cause future class-loading problems.\n");
        }

        return clazz;
    }

    /** Checks whether Swing is available; if not, tries to relaunch this
      * class in a JVM with swingall.jar on the classpath
      */
    public void bootstrap(File currentDir) {
        // Any Throwable from the lookup, linkage errors included, is taken to mean Swing is
        // absent; when Swing loads, the method returns and the install goes on in this process.
        try { Class.forName("javax.swing.JComponent"); } catch (Throwable E) {

            File swingall = new File(currentDir, "swingall.jar");

            // On Windows the class path is wrapped in double quotes before the command line is
            // split on spaces.
            String quote = "";

            if (System.getProperty("os.name").indexOf("Windows") >= 0)
            { quote = "\""; }

            if (swingall.exists()) {

                // The class path is this JVM's class path, then the swingall.jar found in
                // currentDir, then lib/classes.zip under java.home.
                String path = System.getProperty("java.home");
                String sep = File.separator;
                String cp = System.getProperty("java.class.path");
                cp += File.pathSeparator;
                cp += swingall.getAbsolutePath();
                cp += File.pathSeparator;
                cp += path + sep + "lib" + sep + "classes.zip" ;

                try {
                    // Three launch commands are tried in turn: java from java.home, jview, then
                    // java from the PATH. Each child reruns this class and inherits this console;
                    // exit code 0 deletes swingall.jar and ends this process, while a nonzero code
                    // or a launch exception moves on to the next command.
                    Process p = new ProcessBuilder((path + sep + "bin" + sep + "java " +
                            "-classpath " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();
                    int exitCode = p.waitFor();
                    if (exitCode == 0) {cleanup(currentDir); System.exit(0); return;}
                } catch (Exception notRight) {}

                try {
                    Process p2 = new ProcessBuilder(("jview /cp:p " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();
                    int exitCode2 = p2.waitFor();
                    if (exitCode2 == 0) {cleanup(currentDir); System.exit(0); return;}
                } catch (Exception notRight2) {}

                try {
                    Process p3 = new ProcessBuilder(("java -classpath " + quote + cp + quote + " " + this.getClass().getName()).split(" ")).inheritIO().start();
                    int exitCode3 = p3.waitFor();
                    if (exitCode3 == 0) {cleanup(currentDir); System.exit(0); return;}
                } catch (Exception notRight3) {}

                // Reached only when all three launches fail; swingall.jar is deleted and the
                // process exits with 0.
                System.err.println("Sorry. This Installer Requires JRE 1.2 or JRE 1.1+Swing1.1b3");
                System.err.println("Neither was found on your system.");
                cleanup(currentDir);
                System.exit(0);

            } else {
                // With no swingall.jar to add there is nothing to relaunch with, so the process
                // exits with -1.
                System.err.println("   Failed!\nSorry. This Installer Requires JRE 1.2 or JRE 1.1+Swing1.1");
                System.err.println("Neither was found on your system.");
                this.cleanup(currentDir);
                System.exit(-1);
            }
        }
    }

    /**
     * Deletes swingall.jar from the given folder; the result of delete is ignored.
     */
    private void cleanup(File f) { (new File(f, "swingall.jar")).delete(); }

    /** Stores class bytes until the class is first loaded */
    public void defineClassFromBytes(String name, byte[] buf) {
        // Nothing is defined here; applyDefinition defines the class the first time loadClass asks
        // for this name.
        rawClasses.put(name, buf); }

    /** Skips a class entry's name index */
    private void doClass() {
        // Consumes two bytes; also used for CONSTANT_METHODTYPE entries, which hold one index of
        // the same size.
        try { raf.readUnsignedShort(); }
        catch (Exception E)
        { System.err.println("Error #2"); E.printStackTrace(); }
    }

    private void doDouble() {
        // Consumes eight bytes; snoop then skips the next pool index because a double takes two
        // slots.
        try { raf.readDouble(); }
        catch (Exception E) {
            System.err.println("Error #8"); E.printStackTrace(); }
    }

    /** Extract Field Data from ConstantPool */
    private void doField() { FCC(); }

    private void doFloat() {
        // Consumes four bytes; the value is discarded.
        try { raf.readFloat(); }
        catch (Exception E) {
            System.err.println("Error #6"); E.printStackTrace(); }
    }

    private void doInteger() {
        // Consumes four bytes; the value is discarded.
        try { raf.readInt(); }
        catch (Exception E) {
            System.err.println("Error #5"); E.printStackTrace(); }
    }

    /** InterfaceMethod reference same as doField... */
    private void doInterface() { FCC(); }

    private void doLong() {
        // Consumes eight bytes; like a double, snoop counts this entry as two pool slots.
        try { raf.readLong(); }
        catch (Exception E) {
            System.err.println("Error #7"); E.printStackTrace(); }
    }

    /** Method reference is same as Interface Method, same as doField!! */
    private void doMethod() { FCC(); }

    /** Skips a method handle's reference kind and reference index */
    private void doMethodHandle() {
        // Consumes three bytes: a one-byte kind and a two-byte index.
        try { raf.readUnsignedByte(); raf.readUnsignedShort(); }
        catch (Exception E) {
            System.err.println("Error #15"); E.printStackTrace(); }
    }

    private void doNAT() {
        // Consumes four bytes; also used for invokedynamic entries, whose two indexes have the
        // same size.
        try { raf.readUnsignedShort(); //name index
            raf.readUnsignedShort(); //descriptor index
        } catch (Exception E) { System.err.println("Error #9");
        E.printStackTrace(); }
    }

    private void doString() {
        // Consumes the two-byte index of the string's UTF8 entry.
        try { raf.readUnsignedShort(); }
        catch (Exception E) {
            System.err.println("Error #4"); E.printStackTrace(); }
    }

    /** Reads a UTF8 entry, records where the marker names sit in the
      * file and stores the string under its constant pool index.
      */
    private void doUnicode(int index) {
        try {
            // pos1 sits after the tag byte, at the two-byte length, and pos2 after the string, so
            // each recorded range covers the whole encoded string. For example, the ten ASCII
            // bytes of InstallIWP give pos2 = pos1 + 12. dumpData cuts the constant pool at these
            // ranges.
            long pos1 = raf.getFilePointer();
            String s = raf.readUTF();
            long pos2 = raf.getFilePointer();

            // If a marker string occurs twice, the later entry's offsets overwrite the earlier
            // ones; an absent marker leaves its offsets at 0.
            if (s.equals(FILE_NAME)) {
                FILENAME_START = pos1;
                FILENAME_END = pos2;
            } else if (s.equals("InstallIWP")) {
                INSTALL_START = pos1;
                INSTALL_END = pos2;
            } else if (s.equals("InstallIWP.class")) {
                INSTALL_DOT_CLASS_START = pos1;
                INSTALL_DOT_CLASS_END = pos2;
            } else if (s.equals("InstallIWP.java")) {
                INSTALL_DOT_JAVA_START = pos1;
                INSTALL_DOT_JAVA_END = pos2;
            }

            // Keys are pool indexes written as strings, so loadFiles and snoop can turn an
            // attribute's name index into its text.
            UTF.put(String.valueOf(index), s);
        } catch (Exception E) {
            System.err.println("Error #10"); E.printStackTrace(); }
    }

    /**
     * Writes the class file split into eight pieces to files in the working directory, each
     * serialized as one byte array. The constant pool is cut into five pieces around the four
     * marker strings, leaving out each marker's length and bytes but keeping its tag byte at the
     * end of the piece before it.
     */
    private void dumpData(RandomAccessFile file) {

        //Constant Pool Chunks
        File cp1 = new File("cp1.dat");
        File cp2 = new File("cp2.dat");
        File cp3 = new File("cp3.dat");
        File cp4 = new File("cp4.dat");
        File cp5 = new File("cp5.dat");

        //Constant Header
        File head = new File("head.dat");

        //Bytecode
        File code = new File("code.dat");

        //Attributes
        File attr = new File("attr.dat");

        byte[] cpData1 = null;
        byte[] cpData2 = null;
        byte[] cpData3 = null;
        byte[] cpData4 = null;
        byte[] cpData5 = null;
        byte[] headerData = null;
        byte[] codeData = null;
        byte[] attrData = null;

        try {
            System.out.println("Starting dump");
            // Sizes are differences of recorded offsets, and cpStart is at the pool count, so
            // cpData1 includes it. If a marker is missing or the markers come in another order, a
            // size turns negative, the array creation throws, only the stack trace is printed and
            // no file is written.
            cpData1 = new byte[(int) (FILENAME_START - cpStart)];
            cpData2 = new byte[(int) (INSTALL_START - FILENAME_END)];
            cpData3 = new byte[(int) (INSTALL_DOT_CLASS_START - INSTALL_END)];
            cpData4 = new byte[(int) (INSTALL_DOT_JAVA_START - INSTALL_DOT_CLASS_END)];
            cpData5 = new byte[(int) (cpEnd - INSTALL_DOT_JAVA_END)];
            // headerEnd is fixed at 8: the four-byte magic number plus the two two-byte version
            // fields.
            headerData = new byte[(int) (headerEnd - headerStart)];
            // codeStart equals cpEnd, so this piece covers the access flags, class indexes,
            // interfaces, fields and methods; attrData covers the attribute count and every
            // class-level attribute.
            codeData = new byte[(int) (codeEnd - codeStart)];
            attrData = new byte[(int) (attrEnd - attrStart)];

            System.out.println("cpStart " + cpStart);
            System.out.println("FILENAME_START " + FILENAME_START);
            System.out.println("FILENAME_END " + FILENAME_END);
            System.out.println("INSTALL_START " + INSTALL_START);
            System.out.println("INSTALL_END " + INSTALL_END);
            System.out.println("INSTALL_DOT_CLASS_START " + INSTALL_DOT_CLASS_START);
            System.out.println("INSTALL_DOT_CLASS_END " + INSTALL_DOT_CLASS_END);
            System.out.println("INSTALL_DOT_JAVA_START " + INSTALL_DOT_JAVA_START);
            System.out.println("INSTALL_DOT_JAVA_END " + INSTALL_DOT_JAVA_END);
            System.out.println("cpEnd " + cpEnd);
            System.out.println("");
            System.out.println("headerStart " + headerStart);
            System.out.println("headerEnd " + headerEnd);
            System.out.println("codeStart " + codeStart);
            System.out.println("codeEnd " + codeEnd);
            System.out.println("attrStart " + attrStart);
            System.out.println("attrEnd " + attrEnd);

            System.out.println("");
            System.out.println("byte[] cpData1 = new byte[(int) (" + (FILENAME_START - cpStart) + ")];");
            System.out.println("byte[] cpData2 = new byte[(int) (" + (INSTALL_START - FILENAME_END) + ")];");
            System.out.println("byte[] cpData3 = new byte[(int) (" + (INSTALL_DOT_CLASS_START - INSTALL_END) + ")];");
            System.out.println("byte[] cpData4 = new byte[(int) (" + (INSTALL_DOT_JAVA_START - INSTALL_DOT_CLASS_END) + ")];");
            System.out.println("byte[] cpData5 = new byte[(int) (" + (cpEnd - INSTALL_DOT_JAVA_END) + ")];");
            System.out.println("byte[] headerData = new byte[(int) (" + (headerEnd - headerStart) + ")];");
            System.out.println("byte[] codeData = new byte[(int) (" + (codeEnd - codeStart) + ")];");
            System.out.println("byte[] attrData = new byte[(int) (" + (attrEnd - attrStart) + ")];");

            //--Header
            int bite = 0;
            file.seek(headerStart);
            bite = 0;
            for (long i = headerStart; i < headerEnd; i++)
            { headerData[bite++] = file.readByte(); }

            //--CP1
            file.seek(cpStart);
            bite = 0;
            // The while loops test the file pointer, so each piece stops exactly at the next
            // marker's offset and its array is filled to its computed size.
            while (file.getFilePointer() < FILENAME_START)
            { cpData1[bite++] = file.readByte(); }

            //--CP2
            file.seek(FILENAME_END);
            bite = 0;
            while (file.getFilePointer() < INSTALL_START)
            { cpData2[bite++] = file.readByte(); }

            //--CP3
            file.seek(INSTALL_END);
            bite = 0;
            while (file.getFilePointer() < INSTALL_DOT_CLASS_START)
            { cpData3[bite++] = file.readByte(); }

            //--CP4
            file.seek(INSTALL_DOT_CLASS_END);
            bite = 0;
            while (file.getFilePointer() < INSTALL_DOT_JAVA_START)
            { cpData4[bite++] = file.readByte(); }

            //--CP5
            file.seek(INSTALL_DOT_JAVA_END);
            bite = 0;
            while (file.getFilePointer() < cpEnd)
            { cpData5[bite++] = file.readByte(); }

            //--Bytecode
            file.seek(codeStart);
            bite = 0;
            for (long i = codeStart; i < codeEnd; i++)
            { codeData[bite++] = file.readByte(); }

            //--Attributes
            file.seek(attrStart);
            bite = 0;
            for (long i = attrStart; i < attrEnd; i++)
            { attrData[bite++] = file.readByte(); }

            FileOutputStream fos;
            ObjectOutputStream ous;

            //--Header
            System.out.println("Saving Constant Class Header");
            // Each file holds the Java serialization of a byte array, not the raw bytes, so
            // reading it back takes an ObjectInputStream.
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(head));
            ous.writeObject(headerData);
            ous.close();
            fos.close();

            //--CP1
            System.out.println("Saving Constant Pool #1");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(cp1));
            ous.writeObject(cpData1);
            ous.close();
            fos.close();

            //--CP2
            System.out.println("Saving Constant Pool #2");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(cp2));
            ous.writeObject(cpData2);
            ous.close();
            fos.close();

            //--CP3
            System.out.println("Saving Constant Pool #3");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(cp3));
            ous.writeObject(cpData3);
            ous.close();
            fos.close();

            //--CP4
            System.out.println("Saving Constant Pool #4");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(cp4));
            ous.writeObject(cpData4);
            ous.close();
            fos.close();

            //--CP5
            System.out.println("Saving Constant Pool #5");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(cp5));
            ous.writeObject(cpData5);
            ous.close();
            fos.close();

            //--Bytecode
            System.out.println("Saving Bytcode");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(code));
            ous.writeObject(codeData);
            ous.close();
            fos.close();

            //--Attributes
            System.out.println("Saving Attributes");
            ous = new ObjectOutputStream(
            fos = new FileOutputStream(attr));
            ous.writeObject(attrData);
            ous.close();
            fos.close();

        } catch (Exception e) { e.printStackTrace(); }
    }

    /**
     * Marks the Einfo record as expired by writing 10 over exprType; 10 matches no case in snoop's
     * switch, so every later run reaches the default branch. msg then ends the process whether or
     * not the write succeeded.
     */
    private void expr() {
        try {
            raf.seek(this.infoLocation); //get to position
            raf.writeInt(10);            //set to dead
            this.msg(); } catch (Exception e) {
            this.msg(); }                //ignore rest
    }

    /**
     * Builds an int in yyyymmdd form from the current date. The month comes from Calendar.MONTH,
     * which counts from zero; a one-digit value such as 3 gets a leading zero to give 03, and the
     * day is padded the same way.
     */
    private int getCurrentDate() {
        Calendar C = Calendar.getInstance();
        String year = String.valueOf(C.get(Calendar.YEAR));
        String month = String.valueOf(C.get(Calendar.MONTH));
        String day = String.valueOf(C.get(Calendar.DATE));

        if (month.length() == 1) {month = "0" + month;}
        if (day.length() == 1) {day = "0" + day;}

        return new Integer(year + month + day).intValue();
    }

    /**
     * Returns the first public method, inherited ones included, whose name ends with main, or
     * null; snoop then invokes it as a static method taking one String array.
     */
    private static Method getMainMethod(Class clazz) {
        Method[] mthds = clazz.getMethods();
        for (int i = 0; i < mthds.length; i++)
        { if (mthds[i].getName().endsWith("main"))
        { return mthds[i]; } } return null; }

    /** Delegates to this class's own resource lookup. */
    public URL getResource(String name) {
        // Inner resources from Data attributes are not consulted here, only in
        // getResourceAsStream.
        return this.getClass().getResource(name);
    }

    /** Returns an inner resource stored in this class file, or falls back
      * to this class's own resource lookup. Inner resources are read
      * through a ResourceInputStream over the recorded offset and length
      * and unwrapped from their zip container.
      */
    public InputStream getResourceAsStream(String name) {

        InputStream targetStream = null;

        // Names missing from inners go to this class's own resource lookup and that result is
        // returned as is, possibly null.
        Vector innerData = (Vector) inners.get(name);

        if (innerData == null) {
            if (showLoad)
            { System.out.println(" $$$$ " + name + " does not appear to be an Inner Resource"); }

            targetStream = this.getClass().getResourceAsStream(name);
            return targetStream;
        } else {

            if (showLoad)
            { System.out.println(" $$$$ " + name + " was identified an Inner Resource"); }

            RandomAccessFile file = null;
            try {
                // ResourceInputStream is loaded through this loader, so it can come from a
                // UnityClass payload; its first public constructor is called with the file, the
                // offset and the length.
                Class service = loadClass("ResourceInputStream");
                Constructor constructor = service.getConstructors()[0];

                // A new read-only handle is opened for each request, separate from raf, and on
                // success it stays open for the returned stream to read from.
                file = new RandomAccessFile(theFile, "r");
                Long pos1 = (Long) innerData.elementAt(0);
                Long pos2 = (Long) innerData.elementAt(1);

                Object[] theParms =
                { file, pos1, pos2 };

                targetStream =
                ( (InputStream) constructor.newInstance(theParms));

                // The inner data is a zip; getNextEntry positions the stream at the first entry's
                // contents, so the caller reads that entry's bytes only.
                ZipInputStream zip = new ZipInputStream(targetStream);
                zip.getNextEntry();

                return zip;

            } catch (Exception notResource) {
                // On any failure the new handle is closed and the method falls through to print a
                // message and return null.
                notResource.printStackTrace();
                try { if (file != null) file.close(); } catch (IOException e) {} }

        } System.out.println("Error reading " + name + ". Returning null.");
        return null;
    }

    /** Loads all preliminary classes **/
    private void initEnvironment()
    {
        // Defines every class from UnityClass payloads in the order read, resolving each; a name
        // found neither in the payloads nor on the system class path is reported and skipped, not
        // fatal.
        if (showLoad)
        { System.out.println("Number of Classes to Load ==> " + allClasses.size()); }

        Enumeration E = allClasses.elements();

        while (E.hasMoreElements()) {
            String name = (String) E.nextElement();
            Class clazz = null;
            try
            { clazz = loadClass(name);
            if (showLoad) {System.out.println("Loading ==> " + clazz);} }

            catch (ClassNotFoundException cnfe)
            { System.err.println("Could not load class: " + name +
                "\nA required class is missing from your classpath"); }
        }
        if (showLoad)
        { System.out.println("     <== done! ==>"); }
    }

    /** loadClass af ClassLoader **/
    public Class loadClass(String name) throws ClassNotFoundException {
        // Always resolves the class.
        return loadClass(name, true); }

    /** loadClass af ClassLoader **/
    protected Class loadClass(String name, boolean resolve)
    throws ClassNotFoundException {
        // Lookup order: classes already defined by this loader, then stored payload bytes, then
        // the system class path; a class found on the system path is returned without the resolve
        // step below.
        Class clazz = findLoadedClass(name);

        if (clazz == null) {
            clazz = applyDefinition(name, resolve);}

        if (clazz == null) {try {clazz = findSystemClass(name); return clazz;}
        catch (ClassNotFoundException ncfe) {} }

        if (clazz == null)
        {throw new ClassNotFoundException(name);}

        if (resolve)
        {resolveClass(clazz);}

        return clazz; }

    /** Digs up packed files **/
    private void loadFiles(RandomAccessFile file, long[] seeks) {

        // Files are extracted into the folder holding the class file; the absolute path built in
        // the constructor gives a bare -f name a parent.
        File dir = new File(theFile.getParent());

        for (int i = 0; i < seeks.length; i++) {
            try {
                // Each seek lands on an attribute's name index and its text picks the handling; a
                // name index with no stored UTF8 text reads as <UNKNOWN> and the attribute is
                // skipped.
                raf.seek(seeks[i]);
                int unicode = raf.readUnsignedShort();
                String id = UTF.getProperty(String.valueOf(unicode),
                "<UNKNOWN>");

                if (id.equals(RESOURCE)
                    ||
                    id.equals(UNITY_CLASS)
                    ||
                    id.equals(EINFO)
                    ||
                    id.equals(DATA))
                {

                    if (id.equals(RESOURCE)) {
                        // Payload attributes start with a two-byte pool index, so the data is two
                        // bytes shorter than the attribute length. For Resource that index is read
                        // but not used, since the zip entries carry their own names.
                        int size = raf.readInt() - 2; //subtract unicode!
                        unicode = raf.readUnsignedShort();
                        byte[] blob = new byte[size];
                        raf.read(blob);
                        ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                        ZipInputStream zis = new ZipInputStream(bais);
                        byte[] buf = new byte[512];
                        ZipEntry e = null;

                        // Each zip entry is written under dir with its path separators converted;
                        // entries whose canonical path falls outside dir are skipped, and files
                        // that already exist are not overwritten.
                        while ((e = zis.getNextEntry()) != null) {
                            File rez = new File(dir, e.getName().replace('/', File.separatorChar));
                            if (!isWithin(dir, rez)) { continue; }
                            if (!rez.exists()) {
                                File rezdir = new File(rez.getParent());
                                if (!rezdir.exists()) {rezdir.mkdirs();}
                                FileOutputStream fos = new FileOutputStream(rez);
                                DataOutputStream dos = new DataOutputStream(fos);
                                int bite = 0;
                                // Closed in finally, so a failed copy leaves no file open.
                                try {
                                    while ((bite = zis.read(buf)) != -1) {
                                        dos.write(buf, 0, bite); }
                                } finally {
                                    dos.close();
                                    fos.close(); }
                            }
                        }
                        zis.close();
                        bais.close();
                        continue;
                    }

                    if (id.equals(DATA)) {
                        // Nothing is copied here: the offset just after the name index and the
                        // payload size are recorded under the resource name for
                        // getResourceAsStream. The file pointer is left mid-attribute, which does
                        // no harm because the next attribute is reached by seeking.
                        int size = raf.readInt() - 2; //subtract unicode!
                        unicode = raf.readUnsignedShort();
                        String resName = UTF.getProperty(
                        String.valueOf(unicode), "UNKNOWN");
                        Vector oneOffs = new Vector();
                        Long P1 = new Long(raf.getFilePointer());
                        Long P2 = new Long(size);

                        oneOffs.addElement(P1);
                        oneOffs.addElement(P2);
                        inners.put(resName, oneOffs);
                        if (showLoad)
                        { System.out.println(" **** Initializing Inner Resource ==> " + resName); }
                        continue;
                    }

                    if (id.equals(EINFO)) {
                        // After the length, Einfo holds a four-byte exprType followed by eight
                        // bytes of expiry data; infoLocation keeps the exprType offset for later
                        // writes.
                        raf.readInt(); //size discarded
                        this.infoLocation = raf.getFilePointer();
                        this.exprType = raf.readInt();
                        this.exprInfo = raf.readLong();
                        continue;
                    }

                    // Only UnityClass attributes reach this point, since every other case above
                    // ends with continue. The payload is a zip whose entries are read fully into
                    // memory.
                    int size = raf.readInt() - 2; //subtract unicode!
                    unicode = raf.readUnsignedShort();
                    String clazzname = UTF.getProperty(
                    String.valueOf(unicode), "UNKNOWN");
                    byte[] blob = new byte[size];
                    raf.read(blob);
                    ByteArrayInputStream bais = new ByteArrayInputStream(blob);
                    ZipInputStream zis = new ZipInputStream(bais);
                    byte[] buf = new byte[512];
                    ZipEntry e = null;

                    while ((e = zis.getNextEntry()) != null) {
                        int bite = 0;
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        while ((bite = zis.read(buf)) != -1) {
                            baos.write(buf, 0, bite);}

                        byte[] classBytes = baos.toByteArray();

                        if (showLoad)
                        { System.out.print("Reading " + clazzname + "... "); }
                        // Every entry of the zip is stored under the one class name taken from the
                        // attribute's index, so a later entry replaces an earlier one in
                        // rawClasses while the name is added to allClasses again.
                        defineClassFromBytes(clazzname, classBytes);
                        allClasses.addElement(clazzname);
                        if (showLoad)
                        { System.out.println("done!"); }
                        baos.close();
                    }
                    zis.close();
                    bais.close();
                }
            } catch (Exception E) {
                // An error ends only the current attribute; the loop moves on to the next offset.
                E.printStackTrace(); }
        }
    }

    /** Tells whether a file lies inside the given directory */
    private static boolean isWithin(File base, File f) throws IOException {
        // Canonical paths resolve dot segments and symbolic links before comparing. The trailing
        // separator keeps a sibling folder whose name merely begins with the base name from
        // matching; it also means base itself does not count as within.
        String b = base.getCanonicalPath();
        if (!b.endsWith(File.separator)) { b += File.separator; }
        return f.getCanonicalPath().startsWith(b);
    }

    /** Locate a class in the current classpath. Return the filename
      * of the class if found and null otherwise
      */

    private static File locate(Class c) {
        // Searches each class path entry as a directory for the class name plus .class; an archive
        // entry never yields an existing file there, so a class loaded from an archive gives null.
        String classPath = c.getName() + ".class";
        StringTokenizer st = new StringTokenizer(
        System.getProperty("java.class.path"),
        File.pathSeparator);

        File classFile = null;

        while (st.hasMoreElements()) {
            File currentPath = new File((String) st.nextElement());
            classFile = new File(currentPath, classPath);
            if (classFile.exists()) {
                return classFile; } }

        return null;
    }

    /** Creating an instance reads this class file, unpacks its payloads
      * and starts the installer
      */
    public static void main(String[] args) {
        // setArgs must run first, since the constructor reads FILE and the debug switches.
        System.out.print("InstallWiz Pro Initializing........");
        setArgs(args);
        new InstallIWP();
    }

    private void msg() {
        System.out.println("Sorry, This application has expired. Please register.");
        System.exit(0);
    }

    private void out(String s) {
        if (verbose)
        { System.out.println(s); }}

    private static void setArgs(String[] args) {
        // Consumes --UnityArg with the token after it, and for -f its path as well; all other
        // arguments pass to the installer in order. For example, --UnityArg -f p a sets FILE to p
        // and moves i from 0 to 2, the loop step makes it 3, and only a reaches ARGS. An unknown
        // word after --UnityArg is dropped silently, and a missing one runs the index past the
        // array, ending the process with Bad Argument Format.
        Vector tempARGS = new Vector();
        try {
            for (int i = 0; i < args.length; i++) {
                if (args[i].equals("--UnityArg")) {
                    if (args[i + 1].equals("verbose"))
                    { verbose = true; }
                    else if (args[i + 1].equals("dump"))
                    { dump = true; }
                    else if (args[i + 1].equals("noRun"))
                    { noRun = true; }
                    else if (args[i + 1].equals("showLoad"))
                    { showLoad = true; }
                    else if (args[i + 1].equals("-f"))
                    { FILE = args[i + 2]; i++; }
                    i++;
                    continue;
                } tempARGS.addElement(args[i]); }
        } catch (Exception E)
        { System.err.println("Bad Argument Format");
        System.exit(0); }

        // ARGS stays the shared empty array when nothing is left, so main always receives a
        // non-null array.
        if (tempARGS.size() == 0)
        { return; }

        ARGS = new String[tempARGS.size()];
        tempARGS.copyInto(ARGS);
    }

    /** Read my .class file and get the file system properties,
      * Constant pool refs etc..
      */

    private void snoop(File me) {

        try {
            // Opened read-write because the expiry cases write updated state back into this same
            // class file.
            raf = new RandomAccessFile(me, "rw");

            //Magic cookie
            raf.readInt();

            //Minor and major version
            raf.readUnsignedShort();
            raf.readUnsignedShort();

            //Constant Pool Count Starts	
            this.cpStart = raf.getFilePointer();
            // cpStart is the offset of the two-byte constant pool count, eight bytes into the
            // file.
            out("Constant Pool Count Starts at: " + cpStart);

            int constantPoolCount = raf.readUnsignedShort();
            out("Constant Pool count: " + constantPoolCount);

            //Constant Pool Info
            for (int i = 1; i < constantPoolCount; i++) {
                // Pool indexes run from 1 to count - 1, and each index is passed on so UTF8 text
                // is stored by index. Long and double entries use two indexes: with a count of 10
                // and a long at index 3, indexes 3 and 4 are used and parsing goes on at 5.
                int type = this.CP_Info(i);

                if ((type == CONSTANT_LONG) || (type == CONSTANT_DOUBLE))
                { i++; }} //special case... skip 2 slots

            this.cpEnd = raf.getFilePointer();

            //Constant Pool Info Ends
            out("Constant Pool info Ends at: " + cpEnd);

            // The code section begins exactly where the pool ends; it is read only to reach the
            // attributes and is bounded for dumpData.
            codeStart = raf.getFilePointer();
            out("Code Starts at: " + codeStart);

            //Access Flags
            raf.readUnsignedShort();
            //This Class
            raf.readUnsignedShort();
            //Superclass
            raf.readUnsignedShort();

            //Number of Interfaces and Interface info follows
            int interfaceCount = raf.readUnsignedShort();

            for (int i = 0; i < interfaceCount; i++)
            { raf.readUnsignedShort(); }//get interface_info

            //Number of Fields and Field info follows
            int fieldCount = raf.readUnsignedShort();

            for (int i = 0; i < fieldCount; i++)
            { FieldInfo(); } //get field_info

            //Number of Methods and Method info follows
            int methodCount = raf.readUnsignedShort();

            for (int i = 0; i < methodCount; i++)
            { MethodInfo(); } //get method_info
            //-end Code section for extraction

            codeEnd = raf.getFilePointer();

            //Code Ends
            out("Code Ends at: " + codeEnd);

            attrStart = raf.getFilePointer();

            //Attributes Count Starts
            out("Attribute Count Starts at: " + attrStart);

            // Only class-level attributes are recorded; those inside fields and methods were
            // skipped above.
            int attrCount = raf.readUnsignedShort();

            for (int i = 0; i < attrCount; i++) {
                long LocationsA = AttributeInfo();

                positions.addElement(new Long(LocationsA));
            }

            this.attrEnd = raf.getFilePointer();
            //Attributes Ends
            out("Attributes End at: " + attrEnd);

            out("FILENAME_START ==> " + this.FILENAME_START);
            out("INSTALL_START ==> " + this.INSTALL_START);
            out("INSTALL_DOT_CLASS_START ==> " + this.INSTALL_DOT_CLASS_START);
            out("INSTALL_DOT_JAVA_START ==> " + this.INSTALL_DOT_JAVA_START);

            //Debugging - Testing positions found...
            Enumeration breakOut = positions.elements();
            // Only prints, and only with verbose; the seeks do no harm since loadFiles seeks to
            // each offset itself.
            while (breakOut.hasMoreElements()) {
                long loc = ( (Long) breakOut.nextElement()).longValue();
                raf.seek(loc);
                int ind = raf.readUnsignedShort();
                out("Position: " + loc);
                out("Index: " + ind);
                out("Value: " + UTF.getProperty(
                String.valueOf(ind),
                "<UNKNOWN>"));
                out("");
            }

            if (verbose)
            { UTF.list(System.out); } //dump CP

            if (dump)
            { this.dumpData(raf); }

            // Payloads are extracted and the installer run only when neither verbose nor dump is
            // set; either one turns the run into analysis only.
            if (!(dump) && !(verbose)) {
                int i = 0;
                long[] foundFiles = new long[positions.size()];
                Enumeration loadFiles = positions.elements();
                while (loadFiles.hasMoreElements())
                { foundFiles[i++] = ( (Long) loadFiles.nextElement()).longValue(); }

                // loadFiles runs first so that the Einfo state used below is set and any Resource
                // files, extracted into the folder bootstrap searches, are on disk.
                this.loadFiles(raf, foundFiles);

                //bootstrap runs only if needed:)
                bootstrap(new File(theFile.getParent()));

                // C is the yyyymmdd-style date from getCurrentDate; trigger becomes 0 once the
                // stored limit has passed.
                int C = getCurrentDate();
                int trigger = 0;

                switch (this.exprType) {
                case ANALYZE:
                    break;

                case 1: {
                    // For this type the eight expiry bytes are two ints: a start date and a day
                    // count.
                    this.raf.seek(this.infoLocation + 4); //get to position
                    int start = this.raf.readInt();
                    int days = raf.readInt();

                    // A stored start date of zero marks the first run. The current date is written
                    // back as the start date.
                    if (start == 0) {
                        // The write goes back into the class file, so later runs measure from this
                        // first run.
                        this.raf.seek(this.infoLocation + 4); //get to position
                        try {
                            start = C;
                            this.raf.writeInt(C); //set date to now
                        } catch (Exception e) {
                            this.msg();
                        }
                    }
                    // Every run measures the days from the start date. They are added to the
                    // yyyymmdd-style integer as months and days. For example, 45 days adds
                    // 1*100 + 15 = 115. The day part can then exceed a month's length, but the
                    // value still compares as a larger number.
                    int expiry = start
                    + days / 30 * 100 +
                    days % 30;
                    // A current date equal to expiry still passes; only a later date calls expr,
                    // which exits.
                    trigger = ( (C > expiry) ? 0 : 1);
                    if (trigger == 0)
                    { this.expr(); }
                    break; } //end case 1

                case 2: {
                    this.raf.seek(this.infoLocation + 4); //get to position
                    // For this type the eight bytes are one long count of runs left. Each run
                    // takes one; at zero or below, expr marks the record expired and exits,
                    // otherwise subDate writes the lower count back, so a stored 3 is written as
                    // 2.
                    long disposals = raf.readLong();

                    disposals -= 1;

                    if (disposals <= 0) {
                        this.expr();
                    }
                    this.subDate(disposals); break; } //end case 2

                case 3: {
                    this.raf.seek(this.infoLocation + 4); //get to position
                    this.raf.readInt(); //discard
                    // For this type the first int is ignored and the second is a fixed end date in
                    // the same yyyymmdd form; runs after it call expr.
                    int expiry = raf.readInt();
                    trigger = ( (C > expiry) ? 0 : 1);
                    if (trigger == 0)
                    { this.expr(); }
                    break; } //end case 3
                default:
                    // Any other exprType, including the value written by expr, ends the process
                    // through msg.
                    this.msg();
                    break;
                }

                // Classes are defined only after the expiry check passes, so an expired install
                // exits before any payload class is loaded.
                initEnvironment();

                if (!noRun) {
                    try {
                        // If getMainMethod returns null, invoke throws and the stack trace is
                        // printed; Done! is printed either way.
                        Method main = getMainMethod(loadClass(FILE_NAME));
                        // ARGS is wrapped in an Object array so it is passed as one String[]
                        // argument rather than spread as separate arguments.
                        main.invoke(null, new Object[] { ARGS });
                    } catch (InvocationTargetException e) {
                        e.getTargetException().printStackTrace(); }
                    catch (Exception E) {
                        E.printStackTrace(); }
                    System.out.println("  Done!");
                }
            } raf.close(); } //end try
        catch (Exception E) {
            E.printStackTrace();
            // raf is closed here on failure; on success it was closed after the work above.
            try { if (raf != null) raf.close(); } catch (IOException e) {} }
    }

    /**
     * Writes the remaining-run count at infoLocation + 4 as a long; if the write fails, msg ends
     * the process, so a run never goes on without its count being lowered.
     */
    private void subDate(long date) {
        try {
            raf.seek(this.infoLocation + 4); //get to position
            raf.writeLong(date);
        } catch (Exception e) {
            this.msg();
        }
    }
}
