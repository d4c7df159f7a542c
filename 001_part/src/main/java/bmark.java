/*
 * Replays a recorded key route from route.bmk and times it. startBench loads one entry per line
 * into keys and sets config.benchmark. getKey asks whether a name appears before the next "step"
 * marker, and nextStep moves past that marker. Once the route runs out, nextStep clears
 * config.benchmark and prints the elapsed seconds and the frames per second since startBench.
 */
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;

public final class bmark {

	static String[] keys=new String[10000];
	static long starttime=0;
	private static int aktpos=0;
	private static int maxpos=0;
	private static int startfr=0;

	public static void startBench(int xstartfr) {
	
		// Loading only happens when no benchmark is running, so a call during a run does nothing.
		if (!config.benchmark) {
			System.out.println("Running benchmark...");
	
			BufferedReader br=null;
			try {
				File f=new File("route.bmk");
				InputStreamReader fr=new FileReader(f);
				br=new BufferedReader(fr);
	
				int cnt=0;
				// keys has room for 10000 lines.
				while (br.ready()) {
					keys[cnt]=br.readLine();
					cnt++;
				}
	
				maxpos=cnt;
	
				br.close();
				fr.close();
			} catch (IOException ioe) {
				// No route, no benchmark.
				System.out.println("Couldn't read route.bmk!");
				try { if (br!=null) br.close(); } catch (IOException e) {}
				return;
			}
		
			starttime=System.currentTimeMillis();		
			aktpos=0;
			config.benchmark=true;
			startfr=xstartfr;
		}
	
	}

	public static boolean nextStep(int aktfr) {

		boolean running=true;

		while (aktpos<maxpos && !keys[aktpos].equals("step")) aktpos++;

		if (aktpos>=maxpos) {
			long endtime=System.currentTimeMillis();
			config.benchmark=false;
			System.out.println("Benchmark finished!");
			running=false;
			System.out.println("");
			System.out.println("Benchmark result:");
			System.out.println("-----------------");
			float lasted=(endtime-starttime)/1000f;
			// Counts frames since startBench, e.g. 600 frames over 30 seconds gives 20.
			float fps=(aktfr-startfr)/lasted;
			System.out.println("Benchmark lasted "+lasted+" seconds!");
			System.out.println("Frames per second: "+fps);
			System.out.println("");
			System.out.println("References:");
			System.out.println("-----------");
			System.out.println("P-III(E)  - 910 Mhz - Win2K  - MS-JVM  1.1 - Voodoo5-5500    - AGP : 23.09 fps");
			System.out.println("AMD Duron - 800 Mhz - Win98  - MS-JVM  1.1 - Riva TNT2       - AGP : 18.83 fps");
			System.out.println("P-III     - 500 Mhz - Win98  - MS-JVM  1.1 - Voodoo3-3000    - AGP : 12.63 fps");
			System.out.println("");
		}
		else aktpos++;

		return running;
	}

	public static boolean getKey(String name) {
		int sr=aktpos;
		boolean fo=false;

		// Searches only the current step, from aktpos up to the next "step" marker, and finds
		// nothing once the benchmark is off.
		while (sr<maxpos && !keys[sr].equals("step") && config.benchmark) {
			if (keys[sr].equals(name)) {
				fo=true;
				break;
			}
			sr++;
		}

		return fo;
	}


}
