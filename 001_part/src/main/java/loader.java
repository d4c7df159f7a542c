/*
 * Reads a whole text file into a String, either relative to a URL or from the local file system,
 * and offers two helpers that scan such text line by line for a marker. load_file returns the
 * literal text "error" when opening or reading fails, so callers must check for that value.
 * get_next_line and trunc_file work only on the text they are given and keep no state between
 * calls.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

final public class loader {

    public static String load_file(URL url,String filename)  {
        int num_c=0;
	int bufs = 500000;
	String source = "";

        byte in[] = new byte[bufs];

        int num_zn = 0;
        int z_pos=1;

        if (url!=null)  {
          InputStream in_f = null;
	  try {
            URL ref_url = new URL(url,filename);
            in_f = ref_url.openStream();
            System.err.println("Loading file "+filename);
	    num_zn = 0;
	    while (num_zn!=-1) {
	      if (num_zn!=-1) {
                num_zn = in_f.read(in,num_c,bufs-num_c);
                num_c+= num_zn;
	      }
	      // A full buffer grows by 500000 bytes and the old contents are copied over, so files
	      // larger than the first buffer are still read whole.
	      if ((num_c>=bufs)&&(num_zn!=-1)) {
          bufs+= 500000;
		byte in_temp[] = new byte[bufs];

		System.arraycopy(in, 0, in_temp, 0, bufs-500000);
		in = in_temp;
		System.out.println("Expanding buffers..."+bufs+" bytes");
	      }
	    }
	    // The final -1 from read was also added to num_c, leaving it one below the byte count,
	    // which this restores: 10 bytes give num_c 10, then 9, and num_zn 10 copies all 10.
	    num_zn = num_c+1;
            in_f.close();

            StringBuffer dree = new StringBuffer();
            for (z_pos=0;z_pos<num_zn;z_pos++) dree.append((char)in[z_pos]);
            source = dree.toString();

          }
          catch (MalformedURLException q) { num_zn=-1;
            System.out.println("Error loading file: "+q.toString()); }
          catch (IOException p) { num_zn =-2;
            System.out.println("Error loading file: "+p.toString());
            try { if (in_f!=null) in_f.close(); } catch (IOException c) {} }

        } else  {
          BufferedReader in_h = null;
          try {
            System.err.println("Loading file "+filename);

            File fi = new File(filename);
            InputStreamReader in_f = new FileReader(fi);
            in_h = new BufferedReader(in_f);
            StringBuffer dree = new StringBuffer();
            // Every line gets a newline appended, the last one too, and num_zn counts lines so
            // that only a caught exception makes it negative.
            while (in_h.ready()){
              num_zn++;
              dree.append(in_h.readLine()+"\n");
            }

            in_h.close();
            in_f.close();
            source = dree.toString();
          }
           catch (FileNotFoundException q) {
            System.out.println("Inputfile not found!");
	    num_zn=-1;
          } catch (IOException p) {
          System.out.println("Couldn't read from file!");
	  num_zn=-2;
          try { if (in_h!=null) in_h.close(); } catch (IOException c) {}
          }
        }

        if (num_zn<0) source = "error";
        return source;
    }

    public static String get_next_line(String zz,String mark)   {
        int i;
	String line = "";
	String ret = "";
	boolean end = false;
	while (!end)    {
            i=zz.indexOf("\n");
            if (i!=-1)            {
              line = zz.substring(0,i);
              zz = zz.substring(i+1);
            } else              {
              line = zz;
              end = true;
            }
            if (end||(line.indexOf(mark)==0)) break;
        }
        // With no matching line the result is ""; for example mark "COLOR" on "a\nCOLOR 1 2"
        // returns "1 2", since the last line is tested even without a newline after it.
        if (line.indexOf(mark)!=0) ret = ""; else ret = line.substring(mark.length()).trim();
        return ret;
    }

    public static String trunc_file(String file,String mark)    {
        int i;
	String ret = "";
	i = file.indexOf(mark);
	if (i==-1) ret = ""; else          {
           // The mark may sit anywhere in a line; the result starts after the newline ending that
           // line, so "A\nB x\nC\n" with mark "x" gives "C\n", and "" if that line is the last
           // without a newline.
           i = file.indexOf("\n",i);
	   if (i==-1) ret = ""; else  {
                ret = file.substring(i+1);
           }
	}
	return ret;
    }
}
