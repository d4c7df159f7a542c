import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the installer builder, which can't be had: copies a compiled installer stub
 * (InstallIWP.class or InstallClassSpy.class) into a folder and appends the payloads named on its
 * command line as class attributes, each with the UTF8 constant-pool entries it names, in the
 * layout the stub's loadFiles reads. Resource, UnityClass and Data: u2 attribute-name index, u4
 * length, u2 payload-name index, a zip. Einfo: u2 attribute-name index, u4 length, u4 type, then
 * its 8 bytes.
 *
 * java InstallBuilder STUB.class OUTDIR [--resource DIR] [--class FILE.class]...
 *     [--data NAME FILE]... [--einfo 1 START DAYS | --einfo 2 RUNS | --einfo 3 DATE]
 */
public class InstallBuilder {

	private byte[] stub;
	private int poolCount;
	private ByteArrayOutputStream pool = new ByteArrayOutputStream();
	private Hashtable names = new Hashtable();
	private ByteArrayOutputStream attrs = new ByteArrayOutputStream();
	private int attrCount = 0;

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java InstallBuilder STUB.class OUTDIR [--resource DIR] [--class FILE.class]... [--data NAME FILE]... [--einfo TYPE VALUES...]");
			System.exit(1);
		}
		File stubFile = new File(args[0]);
		InstallBuilder b = new InstallBuilder(read(stubFile));
		for (int i = 2; i < args.length; i++) {
			if (args[i].equals("--resource")) {
				File dir = new File(args[++i]);
				b.payload("Resource", dir.getName(), zip(dir, ""));
			} else if (args[i].equals("--class")) {
				File f = new File(args[++i]);
				b.payload("UnityClass", f.getName().substring(0, f.getName().length() - 6), zip(f, f.getName()));
			} else if (args[i].equals("--data")) {
				String name = args[++i];
				File f = new File(args[++i]);
				b.payload("Data", name, zip(f, f.getName()));
			} else if (args[i].equals("--einfo")) {
				int type = Integer.parseInt(args[++i]);
				long first = Long.parseLong(args[++i]);
				ByteArrayOutputStream info = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(info);
				out.writeInt(type);
				if (type == 2) { out.writeLong(first); }
				else if (type == 1) { out.writeInt((int) first); out.writeInt(Integer.parseInt(args[++i])); }
				else { out.writeInt(0); out.writeInt((int) first); }
				b.attribute("Einfo", info.toByteArray());
			} else {
				System.err.println("Unknown option: " + args[i]);
				System.exit(1);
			}
		}
		File dir = new File(args[1]);
		dir.mkdirs();
		FileOutputStream fos = new FileOutputStream(new File(dir, stubFile.getName()));
		fos.write(b.build());
		fos.close();
	}

	InstallBuilder(byte[] stub) {
		this.stub = stub;
		this.poolCount = u2(8);
	}

	/** Index of a UTF8 entry added to the pool for s */
	private int utf8(String s) throws IOException {
		Integer index = (Integer) names.get(s);
		if (index == null) {
			DataOutputStream out = new DataOutputStream(pool);
			out.writeByte(1);
			out.writeUTF(s);
			index = new Integer(poolCount++);
			names.put(s, index);
		}
		return index.intValue();
	}

	private void attribute(String name, byte[] body) throws IOException {
		DataOutputStream out = new DataOutputStream(attrs);
		out.writeShort(utf8(name));
		out.writeInt(body.length);
		out.write(body);
		attrCount++;
	}

	private void payload(String kind, String name, byte[] zip) throws IOException {
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(body);
		out.writeShort(utf8(name));
		out.write(zip);
		attribute(kind, body.toByteArray());
	}

	/** The stub with the new pool entries after its own and the attributes after its own */
	byte[] build() throws IOException {
		int pos = 10;
		for (int i = 1; i < u2(8); i++) {
			int tag = stub[pos] & 0xff;
			if (tag == 1) { pos += 3 + u2(pos + 1); }
			else if (tag == 5 || tag == 6) { pos += 9; i++; }
			else if (tag == 7 || tag == 8 || tag == 16) { pos += 3; } // class, string, method type
			else if (tag == 15) { pos += 4; } // method handle
			else { pos += 5; } // integer, float, field, method, interface method, name and type, invokedynamic
		}
		int poolEnd = pos;
		pos += 6;
		pos += 2 + 2 * u2(pos); // interfaces
		for (int member = 0; member < 2; member++) { // fields, then methods
			int count = u2(pos);
			pos += 2;
			for (int i = 0; i < count; i++) { pos = skipAttributes(pos + 6); }
		}
		ByteArrayOutputStream result = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(result);
		out.write(stub, 0, 8);
		out.writeShort(poolCount);
		out.write(stub, 10, poolEnd - 10);
		pool.writeTo(out);
		out.write(stub, poolEnd, pos - poolEnd);
		out.writeShort(u2(pos) + attrCount);
		out.write(stub, pos + 2, stub.length - pos - 2);
		attrs.writeTo(out);
		return result.toByteArray();
	}

	private int skipAttributes(int pos) {
		int count = u2(pos);
		pos += 2;
		for (int i = 0; i < count; i++) {
			pos += 6 + ((u2(pos + 2) << 16) | u2(pos + 4));
		}
		return pos;
	}

	private int u2(int pos) { return ((stub[pos] & 0xff) << 8) | (stub[pos + 1] & 0xff); }

	/** Zips a file under name, or a folder's files under their paths below it */
	private static byte[] zip(File f, String name) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		add(out, f, name);
		out.close();
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream out, File f, String name) throws IOException {
		if (f.isDirectory()) {
			File[] files = f.listFiles();
			for (int i = 0; i < files.length; i++) {
				add(out, files[i], name + files[i].getName() + (files[i].isDirectory() ? "/" : ""));
			}
			return;
		}
		out.putNextEntry(new ZipEntry(name));
		out.write(read(f));
		out.closeEntry();
	}

	private static byte[] read(File f) throws IOException {
		byte[] b = new byte[(int) f.length()];
		DataInputStream in = new DataInputStream(new FileInputStream(f));
		in.readFully(b);
		in.close();
		return b;
	}
}
