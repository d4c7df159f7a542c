/*
 * Runs whole user actions on a real window: each test opens a viewer through open, sends key
 * events straight to its listener and steps frames by hand, since open starts no render thread.
 * The tests then check the world, the framebuffer's pixels or captured console text. close
 * disposes the window and restores three static config flags that keys can change, because config
 * outlives each test.
 */
import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.After;
import org.junit.Test;

/**
 * One test a job, through the viewer as it joins the engine's classes; runs from 001_part/data.
 */
public class viewerTest {

	viewer v;

	@After
	public void close() {
		if (v!=null) v.frame.dispose();
		config.wireframe=false;
		config.is_indoor=true;
		config.gouraud=true;
	}

	/**
	 * Holds the key for the given number of frames: movement keys act on every stepped frame while
	 * held, and one-shot keys act once in keyPressed before any frame.
	 */
	void key(int code, int frames) {
		v.keyPressed(new KeyEvent(v.frame, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
		for (int i=0; i<frames; i++) v.step();
		v.keyReleased(new KeyEvent(v.frame, KeyEvent.KEY_RELEASED, 0, 0, code, KeyEvent.CHAR_UNDEFINED));
	}

	static int lit(int[] pixels) {
		int n=0;
		for (int i=0; i<pixels.length; i++) if ((pixels[i]&0xffffff)!=0) n++;
		return n;
	}

	static long brightness(int[] pixels) {
		long sum=0;
		for (int i=0; i<pixels.length; i++) sum+=((pixels[i]>>16)&255)+((pixels[i]>>8)&255)+(pixels[i]&255);
		return sum;
	}

	String output(Runnable r) {
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		PrintStream old=System.out;
		System.setOut(new PrintStream(buf));
		try { r.run(); } finally { System.setOut(old); }
		return buf.toString();
	}

	@Test
	public void showsTheShippedSceneWithStartupReport() {
		String out=output(new Runnable() { public void run() { v=viewer.open("scene.txt", 0); v.step(); } });
		assertTrue(out.contains("configuration:"));
		assertTrue(out.contains("System performance relative to Intel Pentium III-E:"));
		assertTrue(out.contains("Portals found: 4"));
		assertEquals(5, v.myWorld.world.size());
		assertTrue(lit(v.fb.pixels)>v.fb.pixels.length*9/10);
	}

	@Test
	public void walkingStopsShortOfTheWallAndTurns() {
		v=viewer.open("scene.txt", 0);
		// Straight ahead: through the door into the second room, up to its far wall at z=124.
		key(KeyEvent.VK_UP, 400);
		float z=v.myWorld.ViewMatrix.bz;
		// Collision must stop the walk past z=120 yet more than 2.5 short of the wall.
		assertTrue("stopped at "+z, z>120 && z<124-2.5f);
		assertEquals(2, v.myWorld.ViewSector);
		key(KeyEvent.VK_PAGE_UP, 60);
		// Page Up moves toward negative y; the view must rise past -10 and stay above -20+2.5.
		assertTrue(v.myWorld.ViewMatrix.by<-10 && v.myWorld.ViewMatrix.by>-20+2.5f);
		key(KeyEvent.VK_LEFT, 10);
		// Ten frames of 0.05 turn half a radian, and sin 0.5 is about 0.48, so this matrix entry
		// falls below -0.4.
		assertTrue(v.myWorld.ViewMatrix.ship_mat.mat[0][2]<-0.4f);
		key(KeyEvent.VK_D, 100);
		// D moves right for 100 frames; collision must keep x more than 2.5 short of 40.
		assertTrue(v.myWorld.ViewMatrix.bx<40-2.5f);
	}

	@Test
	public void wireframeToggles() {
		v=viewer.open("scene.txt", 0);
		key(KeyEvent.VK_W, 2);
		assertTrue(config.wireframe);
		// Each frame's lines are cleared once shown; draw the last frame's once more.
		v.myWorld.draw(v.fb);
		BufferedImage lines=(BufferedImage)v.fb.wireframe_buffer;
		int[] px=lines.getRGB(0, 0, v.w, v.h, null, 0, v.w);
		assertTrue(lit(px)>1000);
		key(KeyEvent.VK_W, 2);
		assertFalse(config.wireframe);
		assertTrue(lit(v.fb.pixels)>v.fb.pixels.length*9/10);
	}

	@Test
	public void lightingAndMotionBlurToggle() {
		v=viewer.open("scene.txt", 0);
		v.step();
		long lit=brightness(v.fb.pixels);
		key(KeyEvent.VK_L, 1);
		// The L key's toggle must cut total brightness by more than a quarter in the next frame.
		assertTrue(brightness(v.fb.pixels)<lit*3/4);
		key(KeyEvent.VK_M, 1);
		assertTrue(config.blur);
		key(KeyEvent.VK_M, 1);
		assertFalse(config.blur);
	}

	@Test
	public void samplingModesRenderAtTheirSizes() {
		v=viewer.open("scene.txt", 1);
		v.step();
		assertEquals(1280, v.fb.width);
		assertTrue(lit(v.fb.pixels_out)>v.fb.pixels_out.length*9/10);
		// close disposes only the window left in v, so the first one is disposed here.
		v.frame.dispose();
		v=viewer.open("scene.txt", 2);
		v.step();
		assertEquals(320, v.fb.width);
		assertTrue(lit(v.fb.pixels_out)>v.fb.pixels_out.length*9/10);
	}

	@Test
	public void benchmarkReplaysTheRoute() {
		v=viewer.open("scene.txt", 0);
		String out=output(new Runnable() { public void run() {
			key(KeyEvent.VK_B, 1);
			while (config.benchmark) v.step();
		} });
		assertTrue(out.contains("Benchmark finished!"));
		assertTrue(out.contains("Frames per second: "));
		// The route walks into the long third room.
		assertEquals(3, v.myWorld.ViewSector);
		assertTrue(v.myWorld.ViewMatrix.bx<-100);
	}

	@Test
	public void texturesAndObjectsCycle() {
		v=viewer.open("scene.txt", 0);
		texture before=v.myWorld.textures[v.myWorld.get_texture("textur1")];
		key(KeyEvent.VK_T, 1);
		texture wood=v.myWorld.textures[v.myWorld.get_texture("textur1")];
		assertNotSame(before, wood);
		assertEquals(0x8b5a2b, wood.texels[100]&0xffffff, 0x080808);
		key(KeyEvent.VK_O, 1);
		object o=v.myWorld.get_object(4);
		assertEquals(6, o.anz_tri);
		assertEquals(-205f, o.x_center, 0.01f);
		assertEquals(3, o.sector[0]);
		key(KeyEvent.VK_O, 1);
		key(KeyEvent.VK_O, 1);
		assertEquals(12, o.anz_tri);
	}

	@Test
	public void blendingRendersTheAnimatedObject() {
		v=viewer.open("scene.txt", 0);
		v.step();
		long plain=brightness(v.fb.pixels);
		key(KeyEvent.VK_E, 1);
		object o=v.myWorld.get_object(4);
		// One E press reports blending on, together with the environment and bump mapping set on
		// that object.
		assertTrue(o.is_envmapped && o.is_blended && o.is_bumpmapped);
		assertTrue(brightness(v.fb.pixels)>plain);
	}

	@Test
	public void crystalSpaceWorldReplacesTheLevel() {
		v=viewer.open("scene.txt", 0);
		object level=v.myWorld.get_object(2);
		String out=output(new Runnable() { public void run() { key(KeyEvent.VK_C, 1); } });
		assertTrue(out.contains("Sectors : 4"));
		// The level object is rebuilt in place rather than replaced.
		assertSame(level, v.myWorld.get_object(2));
		assertEquals(4+6, v.myWorld.Portals.anz_portals);
		assertTrue(lit(v.fb.pixels)>v.fb.pixels.length*9/10);
	}

}
