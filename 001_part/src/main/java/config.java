import java.util.Date;

public final class config {

	static final String version="0.62";
	static final float zoom_speed=0.5f; // animation zoom effect
	static final float turn_speed=0.03f; // animation turning speed
	static final boolean frame_notification=false; //display FPS's on console

	static final int max_textures=4096; // max. offscreen texturebuffers per object
	static final int max_polys_visible=4096; // max. visible polys per object

	static final int max_lights=32; // max. supported light sources

	static boolean load_doommap=false; // if doom map is 5 times larger than ASC, set to true
	static int load_max_vertices=10000; // max. loaded vertices per object
	static int load_max_triangles=10000; // max. loaded faces per object
	static int load_max_vertices_ASC=30000; // max. loaded vertices per ASC object
	static int load_max_triangles_ASC=30000; // max. loaded faces per ASC object

	static final float collide_offset=40.0f; // how many units the cam shall point to the colliding surface
	static final float collide_range=3.0f; // range around cam where collision is checked
	static final float collide_range_pp=2.93f; // how much the cam will be kept away from the walls

	/**
	 * 15790320 is 0xF0F0F0.
	 */
	static final int black_mask=15790320; // 240,240,240 as black RGB

	static final float add_zsort=90000000.0f; // a value from which ZSort shall start. A kind of Zvalue hack.

	/**
	 * Copied by the framebuffer constructor; later changes do not affect an existing framebuffer.
	 */
	static boolean use_bb=true; // Boundingboxes for faster screen updating (clearing/display)

	static int max_lightvalue=8191; // max. additive brightness of lightsources (0-255=lin. mapped)
	static int min_lightvalue=-8191; // max. overall negative brightness
	static int ambient_red=-100; // ambient brightness
	static int ambient_green=-100; // ambient brightness
	static int ambient_blue=-100; // ambient brightness
	static float linear_div=50.0f; // how much the distance between light and polygon has to be divided to get the diffusion range of the lightsource
	
	static final int max_portal_coords=8; // maximal allowed polygon vertices of a portal
	static final int max_portals=32; // maximal allowed number of portals per object
	static final float sector_range=30.0f;
	static final float z_adder=0.0f; // shift polygons in a displayed sector in z

	static boolean gouraud=true; // if true: calculate accurate lightmapping for polygons
	static boolean fadeout_light=true; // fading out light of lightsources is supported
	static boolean turn_objects=true; // animated polygon objects
	/**
	 * Both overwritten by the framebuffer constructor from its Bild_change argument: 1 gives mode
	 * 1, 2 gives mode 2.
	 */
	static boolean oversampling=false; // if true FSAA is set
	/**
	 * The framebuffer constructor resets this to false.
	 */
	static boolean blur=false; // motion blur
	static int samplingmode=0; // 0: no sampling, 1: oversampling, 2: undersampling
	static boolean optiZ=true; // clever Z-Buffer optimization to avoid trivial drawing
	static boolean span_based_hsr=true;

	static boolean DoFilter=true; // special floating point polygon drawing
	/**
	 * Toggled by framebuffer.InitWireframe and InitWireframe_app; while true, framebuffer.clear
	 * does nothing.
	 */
	static boolean wireframe=false; // flag to see if wireframe-rendering is enabled
	/**
	 * When true, clear resets only the zbuffer and leaves pixels; InitWireframe_app sets it to
	 * false.
	 */
	static boolean is_indoor=true; // flag to define static and/or close scenery
	static boolean do_portal_hsr=true; // portal implementation
	static boolean do_sorting=true;
	static boolean use_frustum_culling=true;
	static boolean use_obb=true; // obb culling
	static boolean use_rgss_aa=false; // not functioning yet
	static boolean use_distance_fogging=false;
	static float fog_distance=300f;
	static int fog_color_r=0;
	static int fog_color_g=0;
	static int fog_color_b=0;
	/**
	 * Set by bmark.startBench and reset by bmark.nextStep when the route ends.
	 */
	static boolean benchmark=false;

	static public void toggle_gouraud() { gouraud=!gouraud; }

	public static void print_configuration() {
		System.out.println("\n\n");
		System.out.println("JPCT - configuration:");
		System.out.println("---------------------");
		System.out.println("max. number of textures per object: "+max_textures);
		System.out.println("max. number of displayed polygons: "+max_polys_visible);
		System.out.println("max. number of lightsources: "+max_lights);
		System.out.println("max. number of vertices per portal: "+max_portal_coords);
		System.out.println("max. number of portals: "+max_portals);
		System.out.print("lightsourcing enabled: ");
		if (gouraud) System.out.println("yes");
		else System.out.println("no");
		System.out.print("lightsourcing depends on distance: ");
		if (fadeout_light) System.out.println("yes");
		else System.out.println("no");
		System.out.print("object animations enabled: ");
		if (turn_objects) System.out.println("yes");
		else System.out.println("no");
		System.out.print("FSAA enabled: ");
		if (oversampling) System.out.println("yes");
		else System.out.println("no");
		System.out.print("motionblur enabled: ");
		if (blur) System.out.println("yes");
		else System.out.println("no");
		System.out.print("ZBuffer optimization enabled: ");
		if (optiZ) System.out.println("yes");
		else System.out.println("no");
		System.out.print("filtering enabled: ");
		if (DoFilter) System.out.println("yes");
		else System.out.println("no");
		System.out.print("indoor rendering mode enabled: ");
		if (is_indoor) System.out.println("yes");
		else System.out.println("no");
		System.out.print("VF culling enabled: ");
		if (use_frustum_culling) System.out.println("yes");
		else System.out.println("no");
		System.out.print("OBB culling enabled: ");
		if (use_obb) System.out.println("yes");
		else System.out.println("no");
		System.out.print("portal rendering enabled: ");
		if (do_portal_hsr) System.out.println("yes");
		else System.out.println("no");
		System.out.print("span-based occlusion culling enabled: ");
		if (span_based_hsr) System.out.println("yes");
		else System.out.println("no");
		System.out.print("Polygon presorting enabled: ");
		if (do_sorting) System.out.println("yes");
		else System.out.println("no");


		System.out.println("\n\n");

	}

	/**
	 * Times fixed integer and float loops and scales against a 220 ms reference, taken as a 910
	 * MHz P-III E.
	 */
	public static void do_benchmark() {
		System.out.print("Evaluating system...");


		long start=new Date().getTime();
		int loops=5000000;

		for(int i=0;i<loops;i++) {
			int cur=i;
			int masked=i & 0xf510;
			int result=((masked<<8)+cur)/(cur+1)+masked;
		}

		long end=new Date().getTime();
		long int_time=end-start;

		start=new Date().getTime();

		for(int i=0;i<loops;i++) {
			float cur=i;
			float scaled=cur * 627.36f;
			float result=(scaled*32+cur)/(cur+1)+scaled;
		}

		end=new Date().getTime();
		long flo_time=end-start;

		// Millisecond timer resolution can yield 0; clamped to avoid dividing by zero.
		if (int_time==0) int_time=1;
		if(flo_time==0) flo_time=1;

		System.out.println("done!\n");
		System.out.println("System performance relative to Intel Pentium III-E:");
		// Example: 440 ms gives 220/440*910 = 455 MHz.
		System.out.println("Integer performance: Like a "
				+(int)(220f/int_time*910)+"Mhz iP-III E");
		System.out.println("Floating point performance: Like a "
				+(int)(220f/flo_time*910)+"Mhz iP-III E"+"\n");

	}

}
