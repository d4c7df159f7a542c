/*
 * Checks the engine's loaders, sector lookup, portal visibility, culling, sampling, blur and
 * benchmark timing against the shipped data. Each scene test builds its own viewer through load
 * without a window, then reads the world the loaders filled. look places and turns the view and
 * runs one process_polygons pass. After that pass the tests read ViewSector, the visible-sector
 * list and the visible polygon list. config and bmark hold static state, so a flag a test turns on
 * stays on for later tests unless put back, as the blur test does.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/**
 * The engine rules the viewer's jobs rest on, on the shipped data in 001_part/data.
 */
public class engineTest {

	/**
	 * No window or image is made; load alone fills myWorld, so each call yields a separate world.
	 */
	static viewer loaded() {
		viewer v=new viewer();
		v.load("scene.txt", 0);
		return v;
	}

	static boolean visible(world w, int sector) {
		for (int i=0; i<w.Portals.anz_vis_sectors; i++) if (w.Portals.vis_sectors[i]==sector) return true;
		return false;
	}

	static void look(world w, float x, float y, float z, float turn) {
		w.ViewMatrix.bx=x;
		w.ViewMatrix.by=y;
		w.ViewMatrix.bz=z;
		// Rotate_y turns from the current heading, as step's per-frame turns rely on, so the turns
		// of successive looks add up.
		w.ViewMatrix.Rotate_y(turn);
		// Arguments follow step's order: animation 0, screen middle 320,240 of a 640x480 view,
		// scales 512, and divisors equal to 320/512 and 240/512.
		w.process_polygons(0, 320, 240, 512, 512, 0.625f, 0.46875f);
	}

	@Test
	public void legacyLoaderKeepsSectorsPortalsAndLights() {
		world w=loaded().myWorld;
		object level=w.get_object(2);
		portals p=w.Portals;
		assertTrue(level.is_main_world);
		assertEquals(3, p.anz_sectors);
		assertEquals(4, p.anz_portals);
		// Portals 0 and 1 lead out of sector 1 into 2 and 3; portals 2 and 3 lead back.
		int[][] links={{1,2},{1,3},{2,1},{3,1}};
		for (int i=0; i<4; i++) {
			assertEquals(links[i][0], p.from_sector[i]);
			assertEquals(links[i][1], p.to_sector[i]);
			assertEquals(4, p.anz_coords[i]);
		}
		assertEquals(4, w.Lights.anz_lights);
		assertEquals(-100f, w.Lights.x_org[2], 0f);
		for (int s=1; s<=3; s++) {
			// Each sector's triangles form one block right after the previous sector's, and its
			// first and last triangle and first vertex carry its number.
			assertEquals(level.sector_end_poly[s]+1, level.sector_start_poly[s+1]);
			assertEquals(s, level.sector[level.sector_start_poly[s]]);
			assertEquals(s, level.sector[level.sector_end_poly[s]]);
			assertEquals(s, level.obj_vectors.vertex_sector[level.sector_start_point[s]]);
		}
		// Index 4 is one past sector 3, so the three blocks cover every triangle.
		assertEquals(level.anz_tri, level.sector_start_poly[4]);
		assertEquals(-250f, p.bounding[3][0], 0f);
		assertEquals(-44f, p.bounding[3][1], 0f);
	}

	@Test
	public void currentSectorFollowsBoxesThenNearestVertex() {
		world w=loaded().myWorld;
		object level=w.get_object(2);
		assertEquals(1, w.Portals.get_current_sector(level, 0, 0, 0));
		assertEquals(2, w.Portals.get_current_sector(level, 0, 0, 84));
		assertEquals(3, w.Portals.get_current_sector(level, -205, 7.5f, -1));
		// Both boxes hold points near a doorway; the nearest vertex decides.
		assertEquals(1, w.Portals.get_current_sector(level, 0, 0, 37));
		assertEquals(2, w.Portals.get_current_sector(level, 0, 0, 47));
		assertEquals(0, w.Portals.get_current_sector(level, 0, 0, 500));
	}

	@Test
	public void portalsDecideWhichSectorsAreSeen() {
		world w=loaded().myWorld;
		look(w, 0, 0, 0, 0);
		assertEquals(1, w.ViewSector);
		assertTrue(visible(w, 2));
		assertFalse(visible(w, 3));
		look(w, 0, 0, 0, (float)Math.PI/2);
		assertTrue(visible(w, 3));
		assertFalse(visible(w, 2));
		// This second quarter turn adds up to a half turn, facing away from both doorways, so only
		// the current sector remains.
		look(w, 0, 0, 0, (float)Math.PI/2);
		assertEquals(1, w.Portals.anz_vis_sectors);
	}

	@Test
	public void moreThanSixteenPortalsCanBeSeenAtOnce() {
		world w=loaded().myWorld;
		portals p=w.Portals;
		// Twenty copies of the doorway into the second room, all in view with it.
		for (int n=0; n<20; n++) {
			// A portal is made by setting its sectors and owner, adding each corner, then calling
			// build_new_portal; each copy reuses portal 0's corners.
			p.set_portal_attributes(p.from_sector[0], p.to_sector[0], p.portal_obj[0]);
			for (int c=0; c<p.anz_coords[0]; c++) p.add_coord(p.coords[0][c]);
			p.build_new_portal();
		}
		look(w, 0, 0, 0, 0);
		assertEquals(21, p.used);
		assertTrue(visible(w, 2));
	}

	@Test
	public void environmentMapFollowsTheNormalsNotThePosition() {
		// A sideways step turns no normal, so the gem keeps its environment coordinates.
		world w=loaded().myWorld;
		vectors gem=w.get_object(3).obj_vectors;
		look(w, 0, 0, 60, 0);
		// Without the copy, eu and gem.eu would be one array and the check below could never fail.
		float[] eu=(float[])gem.eu.clone();
		look(w, 4, 0, 60, 0);
		int mapped=0;
		for (int i=0; i<gem.anz_vectors; i++) {
			assertEquals(eu[i], gem.eu[i], 0.01f);
			if (eu[i]>0 && eu[i]<255) mapped++;
		}
		assertTrue(mapped>20);
	}

	@Test
	public void objectSeenThroughAPortalIsTestedByItsBoxCorners() {
		// From the second room looking back, the cube in the first room is culled against the
		// portal with its box corners' sectors, which lie past its per-triangle sector array.
		world w=loaded().myWorld;
		object cube=w.get_object(4);
		assertTrue(cube.obb_end>=cube.sector.length);
		look(w, 0, 0, 60, (float)Math.PI);
		assertEquals(2, w.ViewSector);
		boolean drawn=false;
		for (int i=0; i<=w.VisList.anzpoly; i++) if (w.VisList.vobj[i]==cube) drawn=true;
		assertTrue(drawn);
		// A further half turn makes a full turn, facing away from sector 1, so the cube must now
		// be culled.
		look(w, 0, 0, 60, (float)Math.PI);
		for (int i=0; i<=w.VisList.anzpoly; i++) assertNotSame(cube, w.VisList.vobj[i]);
	}

	@Test
	public void crystalSpaceWorldRebuildsTheLevelObject() {
		world w=loaded().myWorld;
		object level=w.get_object(2);
		new csloader(null, level);
		portals p=w.Portals;
		// Portals are appended after the four legacy ones, while the new sectors are numbered from
		// 0 again.
		assertEquals(4+6, p.anz_portals);
		assertEquals(3+4, p.anz_sectors);
		// hall is sector 0; its portals lead to north (1), south (2) and east (3), and back.
		assertEquals(0, p.from_sector[4]);
		assertEquals(1, p.to_sector[4]);
		assertEquals(1, p.from_sector[7]);
		assertEquals(0, p.to_sector[7]);
		// File values are doubled.
		assertEquals(-40f, p.bounding[1][0], 0f);
		assertEquals(220f, p.bounding[1][5], 0f);
		assertEquals(11, level.texture[0]);
		assertEquals(level.anz_tri, level.sector_start_poly[4]);
		assertEquals(1, p.get_current_sector(level, 0, 0, 180));
	}

	@Test
	public void oversamplingAveragesAndUndersamplingEnlarges() {
		framebuffer fb=new framebuffer(4, 2, 1);
		assertEquals(8, fb.width);
		assertTrue(config.oversampling);
		fb.pixels[0]=0x400000;
		fb.pixels[1]=0x000040;
		fb.pixels[8]=0x004000;
		fb.pixels[9]=0xc0c0c0;
		fb.Update();
		// Pixels 0, 1, 8 and 9 are the top-left 2x2 block at width 8; each channel sums to
		// 0x40+0xc0=0x100 and divided by four gives 0x40.
		assertEquals(0x404040, fb.pixels_out[0]);
		assertEquals(0, fb.pixels_out[1]);

		fb=new framebuffer(4, 2, 2);
		assertEquals(2, fb.width);
		fb.pixels[1]=0x123456;
		fb.Update();
		assertEquals(0, fb.pixels_out[0]);
		// Mode 2 renders at half width, so internal pixel 1 covers output columns 2 and 3 of both
		// rows: indexes 2, 3, 6 and 7 at width 4.
		assertEquals(0x123456, fb.pixels_out[2]);
		assertEquals(0x123456, fb.pixels_out[3]);
		assertEquals(0x123456, fb.pixels_out[6]);
		assertEquals(0x123456, fb.pixels_out[7]);

		fb=new framebuffer(4, 2, 0);
		assertFalse(config.oversampling);
		assertEquals(0, config.samplingmode);
	}

	@Test
	public void motionBlurFadesEachChannel() {
		framebuffer fb=new framebuffer(4, 2, 0);
		fb.pixels[3]=0xc8c8c8;
		fb.pixels[4]=0x0101ff;
		fb.zbuffer[3]=5;
		config.blur=true;
		fb.clear(0, 0, 0);
		config.blur=false;
		// With blur on, clear keeps three quarters of each channel, rounded down: 200 to 150, 255
		// to 191, 1 to 0.
		assertEquals(0x969696, fb.pixels[3]);
		assertEquals(0x0000bf, fb.pixels[4]);
		assertEquals(-2147483647, fb.zbuffer[3]);
	}

	@Test
	public void benchmarkReportsFractionalSeconds() {
		ByteArrayOutputStream buf=new ByteArrayOutputStream();
		PrintStream old=System.out;
		System.setOut(new PrintStream(buf));
		int frame=100;
		try {
			bmark.startBench(100);
			// Backdating the start by 2900 ms makes the reported time at least 2.9 s however fast
			// the steps run; the loop ends when nextStep returns false.
			bmark.starttime=System.currentTimeMillis()-2900;
			while (bmark.nextStep(frame)) frame++;
			assertFalse(config.benchmark);
		} finally { System.setOut(old); }
		String out=buf.toString();
		int at=out.indexOf("Benchmark lasted ")+"Benchmark lasted ".length();
		float lasted=Float.parseFloat(out.substring(at, out.indexOf(" seconds", at)));
		assertTrue("lasted "+lasted, lasted>=2.9f && lasted<2.99f);
		at=out.indexOf("Frames per second: ")+"Frames per second: ".length();
		float fps=Float.parseFloat(out.substring(at, out.indexOf('\n', at)).trim());
		assertEquals((frame-100)/lasted, fps, 1f);
	}

}
