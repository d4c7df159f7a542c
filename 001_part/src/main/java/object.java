/*
 * Keeps one triangle mesh as shared positions plus per-corner texture and lighting data, fills it
 * from one of three text model formats, and prepares its triangles each frame for drawing. Every
 * loader parses the text into temporary lists and then passes each face to add_triangle, which
 * reuses a position when check_coords finds one and leaves out degenerate or repeated triangles.
 * load_object and load_object_ASC then append eight bounding-box corner positions and compute the
 * center, while load_object_legacyPCT records per-sector triangle and position ranges and also
 * creates portals and lights in the world. Each frame, trans_vertices has to run before
 * do_lighting_culling_and_clipping, which reads the transformed coordinates and the per-frame
 * markers that trans_vertices resets. Triangles that survive go to the world's VisList, and pieces
 * cut at the near plane are appended to the world's shared clipped_polys object.
 */
import java.net.URL;

public final class object {

	/**
	 * Counts every object constructed so far; each constructor increments it before copying it
	 * into number, so the first object gets number 1 and the third gets 3.
	 */
	static int anz_ges = 0;
	public int number;
	/**
	 * Holds two kinds of entries: positions (x_org, y_org, z_org and their transformed and screen
	 * copies), counted by anz_coords, and corners (coords, u_org, v_org and lighting values),
	 * counted by anz_vectors; coords maps each corner to its position index, so triangles can
	 * share a position while keeping their own texture coordinates.
	 */
	public vectors obj_vectors;
	/**
	 * Per triangle, three corner indexes into obj_vectors; obj_vectors.coords of an entry gives
	 * the position index. Rows at or beyond anz_tri can hold leftovers from triangles that
	 * add_triangle rejected.
	 */
	public int[][] points;
	/**
	 * Per triangle, an index into myWorld.textures; add_triangle sets it, and
	 * change_default_texture overwrites it for every triangle.
	 */
	public int[] texture;
	/**
	 * Sector number of each triangle; do_lighting_culling_and_clipping expects the triangles of
	 * one sector to form one contiguous run so it can jump over a whole sector at once.
	 */
	public int[] sector;
	/**
	 * Per-sector tables indexed by sector number: the point pair bounds the position indexes
	 * trans_vertices transforms for a sector (end inclusive), and the poly pair bounds its
	 * triangle indexes. With 32 slots and the legacy loader also writing slot last_sector + 1,
	 * sector numbers must stay at or below 30.
	 */
	public int[] sector_start_point;
	public int[] sector_end_point;
	public int[] sector_start_poly;
	public int[] sector_end_poly;
	/**
	 * Per triangle, set by add_triangle from a fixed texture name and replaced for all triangles
	 * by change_bumpmap_texture.
	 */
	public int[] bumpmap;
	/**
	 * Keeps the texture index given at load time; change_default_texture leaves it untouched.
	 */
	public int[] basemap;
	/**
	 * Number of accepted triangles; points, sector, texture, basemap and bumpmap are only
	 * meaningful below this index.
	 */
	public int anz_tri;
	/**
	 * Counts of vertices and faces as read from the file, before positions are merged and
	 * degenerate or repeated triangles are dropped; the loaders print them next to the final
	 * counts.
	 */
	public int vec_from_file, tri_from_file;
	public world myWorld;
	public boolean is_main_world;
	/**
	 * When false, do_lighting_culling_and_clipping skips the back-face test and keeps triangles of
	 * either winding.
	 */
	private boolean do_culling;
	public boolean is_trans;
	public int trans_value;
	public boolean is_static;
	/**
	 * Passed to check_coords as its extra argument whenever add_triangle looks for an existing
	 * matching position, so it has to be set before loading to have any effect.
	 */
	private float opti_level;
	public boolean is_envmapped;
	public boolean is_blended;
	public boolean is_bumpmapped;
	/**
	 * Records the add_normals flag of the last calc_normals call.
	 */
	public boolean mode;
	/**
	 * Set by place_obj_into_sector; makes trans_vertices transform all positions in one pass and
	 * lets do_lighting_culling_and_clipping walk the triangles without asking the portal system
	 * whether a sector is visible.
	 */
	public boolean one_sector_only;
	/**
	 * Like one_sector_only, forces trans_vertices into a single pass over every position instead
	 * of per-sector ranges.
	 */
	public boolean has_portals;
	public boolean always_filter;
	/**
	 * Average of the triangle corner positions from calc_obj_center; trans_vertices rotates around
	 * it, calc_normals measures from it, and place_obj_org moves the mesh so that it lands on a
	 * given point.
	 */
	public float x_center;
	public float y_center;
	public float z_center;
	/**
	 * Ray parameter left by the last collide call: on a hit, the hit's s; otherwise the lowest
	 * nonnegative s of the intersections outside collide_range, with a negative s below the
	 * current value storing 9999999, and 1000000000 when no triangle was crossed.
	 */
	public float last_t;
	public int clip_at_portal;
	/**
	 * Smallest and largest position index used by accepted triangles, widened by add_triangle;
	 * load_object_legacyPCT resets them at each new sector and stores them as that sector's
	 * position range.
	 */
	public int lowest_pos;
	public int highest_pos;
	/**
	 * Set once a loader has appended the eight box corner positions; the bb_ fields below keep the
	 * box limits.
	 */
	public boolean has_bb;
	private float bb_minx;
	private float bb_maxx;
	private float bb_miny;
	private float bb_maxy;
	private float bb_minz;
	private float bb_maxz;
	/**
	 * Inclusive index range of the eight box corner positions; add_vertex appends in order, so
	 * they are consecutive and obb_end - obb_start + 1 is 8.
	 */
	public int obb_start;
	public int obb_end;
	/**
	 * Working matrices reused by every trans_vertices call instead of being allocated per frame;
	 * view_matrix is reassigned there to the world's own matrix object.
	 */
	private matrix4x4 view_matrix = new matrix4x4();
	private matrix4x4 translate_matrix = new matrix4x4();
	private matrix4x4 rotate_matrix = new matrix4x4();
	private matrix4x4 result_matrix = new matrix4x4();
	private matrix4x4 center_matrix = new matrix4x4();

	/**
	 * With max_tri -1 the geometry arrays stay null and must be built by one of the loaders;
	 * otherwise max_tri is the triangle capacity, with three corner slots per triangle.
	 */
	public object(int max_tri) {

		// For example max_tri 100 gives 300 corner slots in obj_vectors and 100 rows in each
		// per-triangle array.
		if (max_tri != -1) {
			obj_vectors = new vectors(3 * max_tri);
			points = new int[max_tri][3];
			texture = new int[max_tri];
			bumpmap = new int[max_tri];
			basemap = new int[max_tri];
			sector = new int[max_tri];
		}

		// The sector tables are allocated in every case, because load_object_legacyPCT writes them
		// without allocating them.
		sector_start_point = new int[32];
		sector_end_point = new int[32];
		sector_start_poly = new int[32];
		sector_end_poly = new int[32];

		anz_ges++;
		number = anz_ges;
		anz_tri = 0;
		is_envmapped = false;
		is_blended = false;
		is_bumpmapped = false;
		is_main_world = false;
		always_filter = false;
		mode = true;
		trans_value = 0;
		is_trans = false;
		is_static = false;
		do_culling = true;
		one_sector_only = false;
		has_portals = false;
		opti_level = 0;
		last_t = 0;
		vec_from_file = tri_from_file = 0;
		x_center = y_center = z_center = 0;
		has_bb = false;
		bb_minx = bb_maxx = bb_miny = bb_maxy = bb_minz = bb_maxz = 0;
		obb_start = obb_end = 0;

	}

	public void set_this_as_world() {
		is_main_world = true;
	}

	public void set_culling(boolean mode) {
		do_culling = mode;
	}

	public void set_filtering(boolean mode) {
		always_filter = mode;
	}

	public void set_static(boolean mode) {
		is_static = mode;
	}

	public void set_optilevel(float level) {
		opti_level = level;
	}

	/**
	 * Any value, including 0, also sets is_trans.
	 */
	public void set_transparency(int trans) {
		trans_value = trans;
		is_trans = true;
	}

	/**
	 * Only the counters are reset, so later add_vertex and add_triangle calls overwrite old
	 * entries from index 0 on; sector tables, bounding box, center and has_bb keep their values,
	 * and obj_vectors must already exist.
	 */
	public void clear_object() {
		anz_tri = 0;
		obj_vectors.anz_coords = 0;
		obj_vectors.anz_vectors = 0;
		vec_from_file = tri_from_file = 0;
	}

	/**
	 * Parses a model made of bracketed blocks: each "[Punkt:" block gives three lines x, y, z, and
	 * each "[Punkte der Fl" block gives four 1-based vertex numbers followed by a "[Textur" block
	 * (one value line) and an "[Attribute" block (type and value lines). Faces of type 16 become
	 * world portals, type 1 adds a light at its first vertex, and every other face becomes two
	 * triangles with per-sector bookkeeping. myWorld must be set first; false is returned only
	 * when the loader reports "error", while malformed numbers throw NumberFormatException.
	 */
	public boolean load_object_legacyPCT(URL codeBase, String url,
			float myZoom) {

		// Limits start far outside any expected coordinate, so the first corner compared replaces
		// both.
		float min_x = 100000000000f;
		float max_x = -100000000000f;
		float min_y = 100000000000f;
		float max_y = -100000000000f;
		float min_z = 100000000000f;
		float max_z = -100000000000f;
		int last_triangle = 0;
		// -99 means no ordinary face has been handled yet, so the first sector change does not
		// close a previous sector.
		int last_sector = -99;
		highest_pos = -1;
		lowest_pos = 99999999;
		sector_start_poly[0] = 0;
		sector_start_poly[1] = 0;

		// Temporary parse lists sized by config; a file with more vertices or faces than these
		// limits indexes past their end and throws.
		float[] x_coord_list = new float[config.load_max_vertices];
		float[] y_coord_list = new float[config.load_max_vertices];
		float[] z_coord_list = new float[config.load_max_vertices];
		int[] tri_a_list = new int[config.load_max_triangles];
		int[] tri_b_list = new int[config.load_max_triangles];
		int[] tri_c_list = new int[config.load_max_triangles];
		int[] tri_d_list = new int[config.load_max_triangles];
		int[] tri_type_list = new int[config.load_max_triangles];
		int[] tri_present_list = new int[config.load_max_triangles];
		int[] tri_sector_list = new int[config.load_max_triangles];
		String[] texture_list = new String[config.load_max_triangles];
		int vertices = 0;
		int triangles = 0;
		int pos1 = 0, pos2 = 0, pos3 = 0, pos4 = 0, pos5 = 0, line_end = 0;

		String line_a = "", line_b = "", line_c = "", line_d = "";

		// loader.load_file returns the whole file as one string, or the string "error" when
		// loading failed.
		String grabme = loader.load_file(codeBase, url);
		if (grabme.equals("error"))
			return false;
		System.out.println("Parsing LegacyPCT Objectfile!");

		// each vertex block: header line followed by x, y and z on separate lines
		pos1 = grabme.indexOf("[Punkt:");
		// The next header is searched from line_end, the newline after z, so each block is
		// consumed once and any text between blocks is ignored.
		while (pos1 != -1) {
			pos2 = grabme.indexOf("\n", pos1);
			pos3 = grabme.indexOf("\n", pos2 + 1);
			pos4 = grabme.indexOf("\n", pos3 + 1);
			line_a = grabme.substring(pos2 + 1, pos3).trim();
			line_b = grabme.substring(pos3 + 1, pos4).trim();
			line_end = grabme.indexOf("\n", pos4 + 1);
			line_c = grabme.substring(pos4 + 1, line_end).trim();
			pos1 = grabme.indexOf("[Punkt:", line_end);
			Float help1 = new Float(line_a);
			Float help2 = new Float(line_b);
			Float help3 = new Float(line_c);

			// x is mirrored and all axes are scaled by myZoom; a file point (2, 1, 3) with myZoom
			// 10 becomes (-20, 10, 30).
			x_coord_list[vertices] = -help1.floatValue() * myZoom;
			y_coord_list[vertices] = help2.floatValue() * myZoom;
			z_coord_list[vertices] = help3.floatValue() * myZoom;
			vertices++;
		}
		vec_from_file = vertices;

		// After the vertex loop pos1 is -1, and String.indexOf treats a negative start as 0, so
		// the face search begins at the top of the text.
		pos1 = grabme.indexOf("[Punkte der Fl", pos1);
		// Faces before the first portal face belong to sector 1.
		int actualportalnumber = 1;
		while (pos1 != -1) {
			pos2 = grabme.indexOf("\n", pos1);
			pos3 = grabme.indexOf("\n", pos2 + 1);
			pos4 = grabme.indexOf("\n", pos3 + 1);
			line_a = grabme.substring(pos2 + 1, pos3).trim();
			line_b = grabme.substring(pos3 + 1, pos4).trim();
			pos5 = grabme.indexOf("\n", pos4 + 1);
			line_end = grabme.indexOf("\n", pos5 + 1);
			line_c = grabme.substring(pos4 + 1, pos5).trim();
			line_d = grabme.substring(pos5 + 1, line_end).trim();
			// Jumps to the line after the next "[Textur" header and reads it as the texture value;
			// the same happens for "[Attribute", whose first two lines are the type and the value.
			pos1 = grabme.indexOf("\n", grabme.indexOf("[Textur", line_end) + 1);
			pos2 = grabme.indexOf("\n", pos1 + 1);
			String wert_c = grabme.substring(pos1 + 1, pos2).trim();
			pos1 = grabme.indexOf("\n", grabme.indexOf("[Attribute", pos2) + 1);
			pos2 = grabme.indexOf("\n", pos1 + 1);
			pos3 = grabme.indexOf("\n", pos2 + 1);
			String wert_d = grabme.substring(pos1 + 1, pos2).trim();
			String wert_e = grabme.substring(pos2 + 1, pos3).trim();

			Integer help1 = new Integer(line_a);
			Integer help2 = new Integer(line_b);
			Integer help3 = new Integer(line_c);
			Integer help4 = new Integer(line_d);
			// File vertex numbers start at 1; "3" becomes list index 2.
			tri_a_list[triangles] = help1.intValue() - 1;
			tri_b_list[triangles] = help2.intValue() - 1;
			tri_c_list[triangles] = help3.intValue() - 1;
			tri_d_list[triangles] = help4.intValue() - 1;
			texture_list[triangles] = wert_c;
			tri_type_list[triangles] = new Integer(wert_d).intValue();
			tri_present_list[triangles] = new Integer(wert_e).intValue();
			// Assigned before the type check, so a portal face keeps the sector it was found in
			// and only the faces after it take the sector number from its attribute value; a
			// portal with value 2 inside sector 1 makes the following faces sector 2.
			tri_sector_list[triangles] = actualportalnumber;
			// a portal face (type 16) starts the sector given by its attribute value
			if (tri_type_list[triangles] == 16)
				actualportalnumber = tri_present_list[triangles];

			triangles++;
			pos1 = grabme.indexOf("[Punkte der Fl", line_end + 1);
		}

		tri_from_file = triangles;
		// Every quad face can yield two triangles, so 2 * triangles + 1 rows are reserved; 5 faces
		// give 11 rows and 33 corner slots.
		obj_vectors = new vectors((triangles * 2 + 1) * 3);
		points = new int[triangles * 2 + 1][3];
		texture = new int[triangles * 2 + 1];
		bumpmap = new int[triangles * 2 + 1];
		basemap = new int[triangles * 2 + 1];
		sector = new int[triangles * 2 + 1];

		System.out.println("Converting LegacyPCT structures to jPCT...");

		for (int i = 0; i < triangles; i++) {

			// The texture name is the file value behind a fixed prefix; an unknown name (-1) falls
			// back to texture 1, whose size then sets the corner texture coordinates.
			String myTextur = new String("pcttextur"
					+ texture_list[i]);
			int myHelp = myWorld.get_texture(myTextur);

			if (myHelp == -1) {
				myHelp = 1;
			}

			int myTexSizeX = myWorld.textures[myHelp].width;
			int myTexSizeY = myWorld.textures[myHelp].height;

			// A portal face's four corners go into the portal system's own object: each corner
			// reuses a position that check_coords finds there (extra arguments 0 and -1) or is
			// appended with vertex_sector -1, then add_coord registers it before build_new_portal
			// completes the portal.
			if (tri_type_list[i] == 16) {

				int myCoordNumber = myWorld.Portals.portals_obj.obj_vectors
						.check_coords(x_coord_list[tri_a_list[i]],
								y_coord_list[tri_a_list[i]],
								z_coord_list[tri_a_list[i]], 0, -1);
				int myCorner1 = myCoordNumber;
				if (myCoordNumber == -1) {
					myCorner1 = myWorld.Portals.portals_obj.obj_vectors.anz_coords;
					myWorld.Portals.portals_obj.obj_vectors.x_org[myCorner1] = x_coord_list[tri_a_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.vertex_sector[myCorner1] = -1;
					myWorld.Portals.portals_obj.obj_vectors.y_org[myCorner1] = y_coord_list[tri_a_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.z_org[myCorner1] = z_coord_list[tri_a_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
				}
				myWorld.Portals.add_coord(myCorner1);

				myCoordNumber = myWorld.Portals.portals_obj.obj_vectors
						.check_coords(x_coord_list[tri_b_list[i]],
								y_coord_list[tri_b_list[i]],
								z_coord_list[tri_b_list[i]], 0, -1);
				int myCorner2 = myCoordNumber;
				if (myCoordNumber == -1) {
					myCorner2 = myWorld.Portals.portals_obj.obj_vectors.anz_coords;
					myWorld.Portals.portals_obj.obj_vectors.x_org[myCorner2] = x_coord_list[tri_b_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.y_org[myCorner2] = y_coord_list[tri_b_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.vertex_sector[myCorner2] = -1;
					myWorld.Portals.portals_obj.obj_vectors.z_org[myCorner2] = z_coord_list[tri_b_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
				}
				myWorld.Portals.add_coord(myCorner2);

				myCoordNumber = myWorld.Portals.portals_obj.obj_vectors
						.check_coords(x_coord_list[tri_c_list[i]],
								y_coord_list[tri_c_list[i]],
								z_coord_list[tri_c_list[i]], 0, -1);
				int myCorner3 = myCoordNumber;
				if (myCoordNumber == -1) {
					myCorner3 = myWorld.Portals.portals_obj.obj_vectors.anz_coords;
					myWorld.Portals.portals_obj.obj_vectors.x_org[myCorner3] = x_coord_list[tri_c_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.y_org[myCorner3] = y_coord_list[tri_c_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.z_org[myCorner3] = z_coord_list[tri_c_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.vertex_sector[myCorner3] = -1;
					myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
				}
				myWorld.Portals.add_coord(myCorner3);

				myCoordNumber = myWorld.Portals.portals_obj.obj_vectors
						.check_coords(x_coord_list[tri_d_list[i]],
								y_coord_list[tri_d_list[i]],
								z_coord_list[tri_d_list[i]], 0, -1);
				int myCorner4 = myCoordNumber;
				if (myCoordNumber == -1) {
					myCorner4 = myWorld.Portals.portals_obj.obj_vectors.anz_coords;
					myWorld.Portals.portals_obj.obj_vectors.x_org[myCorner4] = x_coord_list[tri_d_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.y_org[myCorner4] = y_coord_list[tri_d_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.z_org[myCorner4] = z_coord_list[tri_d_list[i]];
					myWorld.Portals.portals_obj.obj_vectors.vertex_sector[myCorner4] = -1;
					myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
				}
				myWorld.Portals.add_coord(myCorner4);
				// The portal face's texture entry is parsed as an integer here, so it must be
				// numeric; 65000 is subtracted before it is passed along with the face's sector.
				myWorld.Portals.set_portal_attributes(tri_sector_list[i], new Integer(texture_list[i]).intValue() - 65000,
						myWorld.Portals.portals_obj);
				myWorld.Portals.build_new_portal();
			} else if (tri_type_list[i] == 1) {
				// The light sits at the face's first corner, and the attribute value shifted right
				// by one gives the other arguments (300 gives 150). i / 200 is integer division,
				// so the second argument gains 0 for faces 0..199 and 1 for faces 200..399.
				myWorld.Lights.add_light(x_coord_list[tri_a_list[i]],
						y_coord_list[tri_a_list[i]],
						z_coord_list[tri_a_list[i]], tri_present_list[i] >> 1,
						(float) (tri_present_list[i] >> 1) + i / 200,
						tri_present_list[i] >> 1);
			} else {

				// A change of sector closes the previous one: its position range and last triangle
				// are stored, the new sector starts one past the last accepted triangle, the box
				// limits restart and the world's sector count grows by one.
				if (last_sector != tri_sector_list[i]) {
					if (last_sector != -99) {
						sector_start_point[last_sector] = lowest_pos;
						sector_end_point[last_sector] = highest_pos;
						sector_start_poly[tri_sector_list[i]] = last_triangle + 1;
						sector_end_poly[last_sector] = last_triangle;
						min_x = 100000000000f;
						max_x = -100000000000f;
						min_y = 100000000000f;
						max_y = -100000000000f;
						min_z = 100000000000f;
						max_z = -100000000000f;
						myWorld.Portals.anz_sectors++;
					} else {
						// The very first sector starts at triangle 0.
						sector_start_poly[tri_sector_list[i]] = 0;
					}
					// Reset so the next accepted triangle sets both limits anew.
					lowest_pos = 9999999;
					highest_pos = -1;
				}

				// The sector box grows over all four corners of each ordinary face in the current
				// sector.
				if (x_coord_list[tri_a_list[i]] < min_x)
					min_x = x_coord_list[tri_a_list[i]];
				if (x_coord_list[tri_b_list[i]] < min_x)
					min_x = x_coord_list[tri_b_list[i]];
				if (x_coord_list[tri_c_list[i]] < min_x)
					min_x = x_coord_list[tri_c_list[i]];
				if (x_coord_list[tri_d_list[i]] < min_x)
					min_x = x_coord_list[tri_d_list[i]];

				if (x_coord_list[tri_a_list[i]] > max_x)
					max_x = x_coord_list[tri_a_list[i]];
				if (x_coord_list[tri_b_list[i]] > max_x)
					max_x = x_coord_list[tri_b_list[i]];
				if (x_coord_list[tri_c_list[i]] > max_x)
					max_x = x_coord_list[tri_c_list[i]];
				if (x_coord_list[tri_d_list[i]] > max_x)
					max_x = x_coord_list[tri_d_list[i]];

				if (y_coord_list[tri_a_list[i]] < min_y)
					min_y = y_coord_list[tri_a_list[i]];
				if (y_coord_list[tri_b_list[i]] < min_y)
					min_y = y_coord_list[tri_b_list[i]];
				if (y_coord_list[tri_c_list[i]] < min_y)
					min_y = y_coord_list[tri_c_list[i]];
				if (y_coord_list[tri_d_list[i]] < min_y)
					min_y = y_coord_list[tri_d_list[i]];

				if (y_coord_list[tri_a_list[i]] > max_y)
					max_y = y_coord_list[tri_a_list[i]];
				if (y_coord_list[tri_b_list[i]] > max_y)
					max_y = y_coord_list[tri_b_list[i]];
				if (y_coord_list[tri_c_list[i]] > max_y)
					max_y = y_coord_list[tri_c_list[i]];
				if (y_coord_list[tri_d_list[i]] > max_y)
					max_y = y_coord_list[tri_d_list[i]];

				if (z_coord_list[tri_a_list[i]] < min_z)
					min_z = z_coord_list[tri_a_list[i]];
				if (z_coord_list[tri_b_list[i]] < min_z)
					min_z = z_coord_list[tri_b_list[i]];
				if (z_coord_list[tri_c_list[i]] < min_z)
					min_z = z_coord_list[tri_c_list[i]];
				if (z_coord_list[tri_d_list[i]] < min_z)
					min_z = z_coord_list[tri_d_list[i]];

				if (z_coord_list[tri_a_list[i]] > max_z)
					max_z = z_coord_list[tri_a_list[i]];
				if (z_coord_list[tri_b_list[i]] > max_z)
					max_z = z_coord_list[tri_b_list[i]];
				if (z_coord_list[tri_c_list[i]] > max_z)
					max_z = z_coord_list[tri_c_list[i]];
				if (z_coord_list[tri_d_list[i]] > max_z)
					max_z = z_coord_list[tri_d_list[i]];

				// Written after each face, so a sector's row ends up holding its full box; the
				// layout min x, max x, min y, max y, min z, max z is what collide reads.
				myWorld.Portals.bounding[tri_sector_list[i]][0] = min_x;
				myWorld.Portals.bounding[tri_sector_list[i]][1] = max_x;
				myWorld.Portals.bounding[tri_sector_list[i]][2] = min_y;
				myWorld.Portals.bounding[tri_sector_list[i]][3] = max_y;
				myWorld.Portals.bounding[tri_sector_list[i]][4] = min_z;
				myWorld.Portals.bounding[tri_sector_list[i]][5] = max_z;

				last_sector = tri_sector_list[i];

				// The quad a, b, c, d is split along the diagonal a-c: a, b, c gets texture
				// corners (0,0), (w,0), (w,h) and c, d, a gets (w,h), (0,h), (0,0), so the whole
				// texture spans the face once.
				add_triangle(x_coord_list[tri_a_list[i]], y_coord_list[tri_a_list[i]], z_coord_list[tri_a_list[i]], 0, 0,
						x_coord_list[tri_b_list[i]], y_coord_list[tri_b_list[i]], z_coord_list[tri_b_list[i]], myTexSizeX, 0,
						x_coord_list[tri_c_list[i]], y_coord_list[tri_c_list[i]], z_coord_list[tri_c_list[i]], myTexSizeX, myTexSizeY,
						myHelp, tri_sector_list[i]);

				// add_triangle returns the index of the last accepted triangle, so last_triangle
				// stays correct even when this half is dropped as degenerate or repeated.
				last_triangle = add_triangle(x_coord_list[tri_c_list[i]], y_coord_list[tri_c_list[i]], z_coord_list[tri_c_list[i]], myTexSizeX,
						myTexSizeY, x_coord_list[tri_d_list[i]], y_coord_list[tri_d_list[i]], z_coord_list[tri_d_list[i]], 0, myTexSizeY,
						x_coord_list[tri_a_list[i]], y_coord_list[tri_a_list[i]], z_coord_list[tri_a_list[i]], 0, 0, myHelp,
						tri_sector_list[i]);

			}
		}

		// Closes the final sector; this needs at least one ordinary face, since last_sector is
		// otherwise still -99.
		sector_start_point[last_sector] = lowest_pos;
		sector_end_point[last_sector] = highest_pos;
		sector_end_poly[last_sector] = last_triangle;
		myWorld.Portals.anz_sectors++;
		// Slot last_sector + 1 gets a start triangle one past the end, so the sector skip in
		// do_lighting_culling_and_clipping lands on anz_tri and ends its loop.
		sector_start_point[last_sector + 1] = obj_vectors.anz_coords + 1;
		sector_end_point[last_sector + 1] = obj_vectors.anz_coords + 1;
		sector_start_poly[last_sector + 1] = last_triangle + 1;

		System.out.println("Portals found: " + myWorld.Portals.anz_portals);
		System.out
				.println("Loaded object: Faces: " + triangles + " / Vertices: " + vertices);
		System.out.println("Optimized object: Faces: " + (last_triangle + 1)
				+ " / Vertices: " + obj_vectors.anz_coords);

		return true;
	}

	/**
	 * Parses a plain text model: each line with a colon holds a vertex as ": x y z" with single
	 * spaces, and each line with "tri" holds 0-based vertex numbers separated by commas, plus a
	 * texture name as a fourth field when myTex is true (otherwise every face uses "textur1").
	 * Positions get y and z negated and are scaled by myZoom. Afterwards the box corners are
	 * appended and the center is computed. myWorld must be set; false is returned only when
	 * loading reports "error".
	 */
	public boolean load_object(URL codeBase, String url, float myZoom,
			boolean myTex) {

		int pos1 = 0, pos2 = 0;

		float min_x = 100000000000f;
		float max_x = -100000000000f;
		float min_y = 100000000000f;
		float max_y = -100000000000f;
		float min_z = 100000000000f;
		float max_z = -100000000000f;
		int last_triangle = 0;

		float[] x_coord_list = new float[config.load_max_vertices];
		float[] y_coord_list = new float[config.load_max_vertices];
		float[] z_coord_list = new float[config.load_max_vertices];
		int[] tri_a_list = new int[config.load_max_triangles];
		int[] tri_b_list = new int[config.load_max_triangles];
		int[] tri_c_list = new int[config.load_max_triangles];
		String[] texture_list = new String[config.load_max_triangles];

		int vertices = 0;
		int triangles = 0;

		String line_a = "", line_b = "", line_c = "";
		String texture_a = "";

		String grabme = loader.load_file(codeBase, url);

		if (grabme.equals("error"))
			return false;

		System.out.println("Parsing Objectfile!");

		// Each parsed line is cut off the front of grabme, so every search restarts at index 0 of
		// the remaining text.
		pos1 = grabme.indexOf(":");
		// The body runs once: both inner loops leave pos1 at -1.
		while (pos1 != -1) {
			// This loop ends only when no colon is left, so no colon may appear in the triangle
			// lines or anywhere after the last vertex.
			while (pos1 != -1) {
				// For ": 1.5 2 3\n" the three substrings are "1.5", "2" and "3"; with myZoom 10
				// the position becomes (15, -20, -30).
				pos2 = grabme.indexOf(" ", pos1 + 2);
				line_a = grabme.substring(pos1 + 2, pos2).trim();
				pos1 = grabme.indexOf(" ", pos2 + 1);
				line_b = grabme.substring(pos2, pos1).trim();
				pos2 = grabme.indexOf("\n", pos1 + 1);
				line_c = grabme.substring(pos1, pos2).trim();
				grabme = grabme.substring(pos2 + 1);
				pos1 = grabme.indexOf(":");

				Float help1 = new Float(line_a);
				Float help2 = new Float(line_b);
				Float help3 = new Float(line_c);
				x_coord_list[vertices] = help1.floatValue() * myZoom;
				y_coord_list[vertices] = -help2.floatValue() * myZoom;
				z_coord_list[vertices] = -help3.floatValue() * myZoom;
				vertices++;
			}
			vec_from_file = vertices;

			pos1 = grabme.indexOf("tri");

			while (pos1 != -1) {
				// Skips "tri" and one separator; "tri 0,1,2\n" yields "0", "1" and "2", and with
				// myTex "tri 0,1,2,stone\n" also yields the texture "stone".
				pos2 = grabme.indexOf(",", pos1 + 4);
				line_a = grabme.substring(pos1 + 4, pos2).trim();
				pos1 = grabme.indexOf(",", pos2 + 1);
				line_b = grabme.substring(pos2 + 1, pos1).trim();
				if (!myTex) {
					pos2 = grabme.indexOf("\n", pos1 + 1);
					line_c = grabme.substring(pos1 + 1, pos2).trim();
					texture_a = "textur1";
				} else {
					pos2 = grabme.indexOf(",", pos1 + 1);
					line_c = grabme.substring(pos1 + 1, pos2).trim();
					pos1 = grabme.indexOf("\n", pos2 + 1);
					texture_a = grabme.substring(pos2 + 1, pos1).trim();
					// Aligns pos2 with the other branch so the cut below always happens just after
					// the newline.
					pos2 = pos1;
				}

				grabme = grabme.substring(pos2 + 1);
				pos1 = grabme.indexOf("tri");

				Integer help1 = new Integer(line_a);
				Integer help2 = new Integer(line_b);
				Integer help3 = new Integer(line_c);

				// Numbers are used as given, so this format is 0-based.
				tri_a_list[triangles] = help1.intValue();
				tri_b_list[triangles] = help2.intValue();
				tri_c_list[triangles] = help3.intValue();
				texture_list[triangles] = texture_a;
				triangles++;
			}
			tri_from_file = triangles;
			// One spare row beyond the face count, with three corner slots per row.
			obj_vectors = new vectors((triangles + 1) * 3);
			points = new int[triangles + 1][3];
			texture = new int[triangles + 1];
			bumpmap = new int[triangles + 1];
			basemap = new int[triangles + 1];
			sector = new int[triangles + 1];

			for (int i = 0; i < triangles; i++) {

				// The lookup result is used as an index without a -1 check, so every texture named
				// in the file must already be registered in the world.
				int myHelp = myWorld.get_texture(texture_list[i]);
				int myTexSizeX = myWorld.textures[myHelp].width;
				int myTexSizeY = myWorld.textures[myHelp].height;

				int mya, myav, myb, mybv, myc, mycv;
				// The file has no texture coordinates, so odd faces get corners (0,h), (0,0),
				// (w,0) and even faces (w,h), (0,h), (w,0), alternating between two halves of the
				// texture.
				if ((i & 1) == 1) {
					mya = 0;
					myav = myTexSizeY;
					myb = 0;
					mybv = 0;
					myc = myTexSizeX;
					mycv = 0;
				} else {
					mya = myTexSizeX;
					myav = myTexSizeY;
					myb = 0;
					mybv = myTexSizeY;
					myc = myTexSizeX;
					mycv = 0;
				}

				if (x_coord_list[tri_a_list[i]] < min_x)
					min_x = x_coord_list[tri_a_list[i]];
				if (x_coord_list[tri_b_list[i]] < min_x)
					min_x = x_coord_list[tri_b_list[i]];
				if (x_coord_list[tri_c_list[i]] < min_x)
					min_x = x_coord_list[tri_c_list[i]];

				if (x_coord_list[tri_a_list[i]] > max_x)
					max_x = x_coord_list[tri_a_list[i]];
				if (x_coord_list[tri_b_list[i]] > max_x)
					max_x = x_coord_list[tri_b_list[i]];
				if (x_coord_list[tri_c_list[i]] > max_x)
					max_x = x_coord_list[tri_c_list[i]];

				if (y_coord_list[tri_a_list[i]] < min_y)
					min_y = y_coord_list[tri_a_list[i]];
				if (y_coord_list[tri_b_list[i]] < min_y)
					min_y = y_coord_list[tri_b_list[i]];
				if (y_coord_list[tri_c_list[i]] < min_y)
					min_y = y_coord_list[tri_c_list[i]];

				if (y_coord_list[tri_a_list[i]] > max_y)
					max_y = y_coord_list[tri_a_list[i]];
				if (y_coord_list[tri_b_list[i]] > max_y)
					max_y = y_coord_list[tri_b_list[i]];
				if (y_coord_list[tri_c_list[i]] > max_y)
					max_y = y_coord_list[tri_c_list[i]];

				if (z_coord_list[tri_a_list[i]] < min_z)
					min_z = z_coord_list[tri_a_list[i]];
				if (z_coord_list[tri_b_list[i]] < min_z)
					min_z = z_coord_list[tri_b_list[i]];
				if (z_coord_list[tri_c_list[i]] < min_z)
					min_z = z_coord_list[tri_c_list[i]];

				if (z_coord_list[tri_a_list[i]] > max_z)
					max_z = z_coord_list[tri_a_list[i]];
				if (z_coord_list[tri_b_list[i]] > max_z)
					max_z = z_coord_list[tri_b_list[i]];
				if (z_coord_list[tri_c_list[i]] > max_z)
					max_z = z_coord_list[tri_c_list[i]];

				// All faces go to sector 0.
				last_triangle = add_triangle(x_coord_list[tri_a_list[i]], y_coord_list[tri_a_list[i]], z_coord_list[tri_a_list[i]], mya, myav,
						x_coord_list[tri_b_list[i]], y_coord_list[tri_b_list[i]], z_coord_list[tri_b_list[i]], myb, mybv,
						x_coord_list[tri_c_list[i]], y_coord_list[tri_c_list[i]], z_coord_list[tri_c_list[i]], myc, mycv, myHelp, 0);

			}
		}

		bb_minx = min_x;
		bb_maxx = max_x;
		bb_miny = min_y;
		bb_maxy = max_y;
		bb_minz = min_z;
		bb_maxz = max_z;

		// The eight box corners are appended after the mesh positions in sector 0; no triangle
		// uses them, so they only serve the whole-object test in do_lighting_culling_and_clipping.
		obb_start = add_vertex(min_x, min_y, min_z, 0);
		add_vertex(min_x, min_y, max_z, 0);

		add_vertex(max_x, min_y, min_z, 0);
		add_vertex(max_x, min_y, max_z, 0);

		add_vertex(max_x, max_y, min_z, 0);
		add_vertex(max_x, max_y, max_z, 0);

		add_vertex(min_x, max_y, min_z, 0);
		obb_end = add_vertex(min_x, max_y, max_z, 0);
		has_bb = true;

		// calc_obj_center sums only triangle corners, so the box corners appended above do not
		// move the center.
		calc_obj_center();

		System.out
				.println("Loaded object: Faces: " + triangles + " / Vertices: " + vertices);
		System.out.println("Optimized object: Faces: " + (last_triangle + 1)
				+ " / Vertices: " + obj_vectors.anz_coords);

		return true;
	}

	/**
	 * Parses an ASCII scene that may hold several parts, each a "Vertex list" section of lines
	 * with X:, Y:, Z: and optional U:, V: values followed by a "Face list" section of lines with
	 * A:, B:, C: and then AB:. Face numbers are relative to their part and are shifted by the
	 * vertex count of earlier parts. Every face gets my_base_texture, and rotateob swaps the y and
	 * z axes. Each line must end in a newline, because values are cut up to the next "\n".
	 */
	public boolean load_object_ASC(URL codeBase, String url, float myZoom,
			String my_base_texture, boolean rotateob) {
		float[] x_coord_list = new float[config.load_max_vertices_ASC];
		float[] y_coord_list = new float[config.load_max_vertices_ASC];
		float[] z_coord_list = new float[config.load_max_vertices_ASC];
		int[] tri_a_list = new int[config.load_max_triangles_ASC];
		int[] tri_b_list = new int[config.load_max_triangles_ASC];
		int[] tri_c_list = new int[config.load_max_triangles_ASC];
		String[] texture_list = new String[config.load_max_triangles_ASC];

		// Length 1 unless the text contains "U:" anywhere, in which case both are indexed by
		// vertex number with room for load_max_triangles_ASC entries.
		float[] u_list = new float[1];
		float[] v_list = new float[1];

		int vertices = 0;
		int triangles = 0;
		int a = 0, b = 0, c = 0, pos1 = 0, pos2 = 0;
		int line_end = 0;
		int line_start = 0;

		int last_triangle = 0;

		String line_a = "";
		String line_u = "", line_v = "";
		String texture_b = "";
		int p = 1;

		String grabme = loader.load_file(codeBase, url);

		boolean found_uv = false;

		if (grabme.equals("error"))
			return false;

		System.out.println("Parsing Objectfile!");

		if (grabme.indexOf("U:") != -1) {
			found_uv = true;
			u_list = new float[config.load_max_triangles_ASC];
			v_list = new float[config.load_max_triangles_ASC];
			System.out
					.println("Objectfile contains additional texture coordinates!");

		}

		// Parsing starts at the newline after the first "Vertex list" header.
		pos1 = grabme.indexOf("\n", grabme.indexOf("Vertex list") + 10);

		// every "Vertex list" starts a new part whose face indices are relative to it
		while (pos1 != -1) {

			// Vertices read in earlier parts; after a first part of 8 vertices, face "A:0" in the
			// second part refers to vertex 8.
			int my_offest = vertices;

			// pos1 sits on a newline; line_a runs from the next character through the following
			// newline, and pos1 moves to that newline for the next round.
			while (pos1 != -1) {
				pos1++;
				pos2 = grabme.indexOf("\n", pos1);
				line_end = pos2 + 1;
				line_start = pos1;
				line_a = grabme.substring(pos1, line_end);
				pos1 = pos2;

				if (line_a.indexOf("X:") != -1) {

					// The search starts at offset 8 of the line, so an X: within the first eight
					// characters is passed over.
					a = line_a.indexOf("X:", 8);
					a += 2;

					b = line_a.indexOf("Y:", a);
					String line_coord_x = line_a.substring(a, b).trim();

					c = line_a.indexOf("Z:", b + 2);
					String line_coord_y = line_a.substring(b + 2, c).trim();

					int u_pos = line_a.indexOf("U:", c + 2);
					String line_coord_z;
					// Recomputed for every vertex line, so after parsing it holds the result of
					// the last vertex line read, and that one value picks the texture coordinate
					// mode for all faces below.
					found_uv = false;
					if (u_pos != -1) {
						line_coord_z = line_a.substring(c + 2, u_pos).trim();
						int v_pos = line_a.indexOf("V:", u_pos + 2);
						line_u = line_a.substring(u_pos + 2, v_pos).trim();
						line_v = line_a.substring(v_pos + 2, line_a.indexOf("\n", v_pos + 2)).trim();

						found_uv = true;
					} else {
						line_coord_z = line_a.substring(c + 2, line_a.indexOf("\n", c + 2)).trim();
					}

					// With rotateob the stored position is (x, -z, y), otherwise (x, -y, -z), both
					// times myZoom; X:1 Y:2 Z:3 at zoom 1 gives (1, -3, 2) or (1, -2, -3).
					if (rotateob) {
						Float help1 = new Float(line_coord_x);
						Float help2 = new Float(line_coord_z);
						Float help3 = new Float(line_coord_y);
						x_coord_list[vertices] = help1.floatValue() * myZoom;
						y_coord_list[vertices] = -help2.floatValue() * myZoom;
						z_coord_list[vertices] = help3.floatValue() * myZoom;
					} else {

						Float help1 = new Float(line_coord_x);
						Float help2 = new Float(line_coord_y);
						Float help3 = new Float(line_coord_z);
						x_coord_list[vertices] = help1.floatValue() * myZoom;
						y_coord_list[vertices] = -help2.floatValue() * myZoom;
						z_coord_list[vertices] = -help3.floatValue() * myZoom;
					}

					if (found_uv) {
						u_list[vertices] = new Float(line_u).floatValue();
						v_list[vertices] = new Float(line_v).floatValue();
					}

					vertices++;
				} else if (line_a.indexOf("Face list") != -1) {
					pos1 = -1;
				}
			}

			vec_from_file = vertices;

			texture_b = my_base_texture;

			// Puts pos1 on the newline ending the "Face list" header so the face loop starts on
			// the next line.
			pos1 = line_end - 1;

			while (pos1 != -1) {
				pos1++;
				pos2 = grabme.indexOf("\n", pos1);
				line_end = pos2 + 1;
				line_start = pos1;
				line_a = grabme.substring(pos1, line_end);
				pos1 = pos2;
				if (line_a.indexOf("A:") != -1) {
					// The A: search starts at offset 5; C's value runs up to "AB:", so a face line
					// without "AB:" throws.
					a = line_a.indexOf("A:", 5);
					a += 2;

					b = line_a.indexOf("B:", a);
					String line_tri_a = line_a.substring(a, b).trim();

					c = line_a.indexOf("C:", b + 2);
					String line_tri_b = line_a.substring(b + 2, c).trim();

					String line_tri_c = line_a.substring(c + 2, line_a.indexOf("AB:", c + 2)).trim();

					Integer help1 = new Integer(line_tri_a);
					Integer help2 = new Integer(line_tri_b);
					Integer help3 = new Integer(line_tri_c);

					// Part-relative face numbers become global vertex indexes here.
					tri_a_list[triangles] = help1.intValue() + my_offest;
					tri_b_list[triangles] = help2.intValue() + my_offest;
					tri_c_list[triangles] = help3.intValue() + my_offest;
					texture_list[triangles] = texture_b;

					triangles++;
				} else {
					// The face loop stops at the next part's header or at the end of the text.
					if (line_a.indexOf("Vertex list") != -1) {
						pos1 = -1;
					}
					if (line_end >= grabme.length()) {
						pos1 = -1;
					}
				}
			}

			tri_from_file = triangles;

			System.out.println("Part: " + p + " / Faces: " + triangles
					+ " / Vertices: " + vertices);
			p++;

			// Searches from the start of the last line read: when that line is the next "Vertex
			// list" header it is found again and starts the next part, otherwise -1 ends parsing.
			pos1 = grabme.indexOf("Vertex list", line_start);
		}

		obj_vectors = new vectors((triangles + 1) * 3);

		points = new int[triangles + 1][3];
		texture = new int[triangles + 1];
		bumpmap = new int[triangles + 1];
		basemap = new int[triangles + 1];
		sector = new int[triangles + 1];

		float min_x = 100000000000f;
		float max_x = -100000000000f;
		float min_y = 100000000000f;
		float max_y = -100000000000f;
		float min_z = 100000000000f;
		float max_z = -100000000000f;

		for (int i = 0; i < triangles; i++) {

			int myHelp = myWorld.get_texture(texture_list[i]);
			int myTexSizeX = myWorld.textures[myHelp].width;
			int myTexSizeY = myWorld.textures[myHelp].height;

			float mya;
			float myb;
			float myc;

			float mymx;
			float mymy;
			float mymz;

			// Without file coordinates the same alternating corner pattern as in load_object is
			// used.
			if (found_uv == false) {
				if ((i & 1) == 1) {
					mya = 0;
					mymx = myTexSizeY;
					myb = 0;
					mymy = 0;
					myc = myTexSizeX;
					mymz = 0;
				} else {
					mya = myTexSizeX;
					mymx = myTexSizeY;
					myb = 0;
					mymy = myTexSizeY;
					myc = myTexSizeX;
					mymz = 0;
				}
			} else {

				// File u, v in 0..1 are scaled to texture pixels with v flipped; u 0.5 and v 0.25
				// on a 256 by 256 texture give (128, 192). Results are clamped to 0..w and 0..h.
				mya = myTexSizeX * u_list[tri_a_list[i]];
				mymx = myTexSizeY - myTexSizeY * v_list[tri_a_list[i]];

				if (mya < 0)
					mya = 0;
				if (mya > myTexSizeX)
					mya = myTexSizeX;
				if (mymx < 0)
					mymx = 0;
				if (mymx > myTexSizeY)
					mymx = myTexSizeY;

				myb = myTexSizeX * u_list[tri_b_list[i]];
				mymy = myTexSizeY - myTexSizeY * v_list[tri_b_list[i]];

				if (myb < 0)
					myb = 0;
				if (myb > myTexSizeX)
					myb = myTexSizeX;
				if (mymy < 0)
					mymy = 0;
				if (mymy > myTexSizeY)
					mymy = myTexSizeY;

				myc = myTexSizeX * u_list[tri_c_list[i]];
				mymz = myTexSizeY - myTexSizeY * v_list[tri_c_list[i]];

				if (myc < 0)
					myc = 0;
				if (myc > myTexSizeX)
					myc = myTexSizeX;
				if (mymz < 0)
					mymz = 0;
				if (mymz > myTexSizeY)
					mymz = myTexSizeY;
			}
			if (x_coord_list[tri_a_list[i]] < min_x)
				min_x = x_coord_list[tri_a_list[i]];
			if (x_coord_list[tri_b_list[i]] < min_x)
				min_x = x_coord_list[tri_b_list[i]];
			if (x_coord_list[tri_c_list[i]] < min_x)
				min_x = x_coord_list[tri_c_list[i]];

			if (x_coord_list[tri_a_list[i]] > max_x)
				max_x = x_coord_list[tri_a_list[i]];
			if (x_coord_list[tri_b_list[i]] > max_x)
				max_x = x_coord_list[tri_b_list[i]];
			if (x_coord_list[tri_c_list[i]] > max_x)
				max_x = x_coord_list[tri_c_list[i]];

			if (y_coord_list[tri_a_list[i]] < min_y)
				min_y = y_coord_list[tri_a_list[i]];
			if (y_coord_list[tri_b_list[i]] < min_y)
				min_y = y_coord_list[tri_b_list[i]];
			if (y_coord_list[tri_c_list[i]] < min_y)
				min_y = y_coord_list[tri_c_list[i]];

			if (y_coord_list[tri_a_list[i]] > max_y)
				max_y = y_coord_list[tri_a_list[i]];
			if (y_coord_list[tri_b_list[i]] > max_y)
				max_y = y_coord_list[tri_b_list[i]];
			if (y_coord_list[tri_c_list[i]] > max_y)
				max_y = y_coord_list[tri_c_list[i]];

			if (z_coord_list[tri_a_list[i]] < min_z)
				min_z = z_coord_list[tri_a_list[i]];
			if (z_coord_list[tri_b_list[i]] < min_z)
				min_z = z_coord_list[tri_b_list[i]];
			if (z_coord_list[tri_c_list[i]] < min_z)
				min_z = z_coord_list[tri_c_list[i]];

			if (z_coord_list[tri_a_list[i]] > max_z)
				max_z = z_coord_list[tri_a_list[i]];
			if (z_coord_list[tri_b_list[i]] > max_z)
				max_z = z_coord_list[tri_b_list[i]];
			if (z_coord_list[tri_c_list[i]] > max_z)
				max_z = z_coord_list[tri_c_list[i]];

			last_triangle = add_triangle(x_coord_list[tri_a_list[i]], y_coord_list[tri_a_list[i]], z_coord_list[tri_a_list[i]], mya, mymx,
					x_coord_list[tri_b_list[i]], y_coord_list[tri_b_list[i]], z_coord_list[tri_b_list[i]], myb, mymy,
					x_coord_list[tri_c_list[i]], y_coord_list[tri_c_list[i]], z_coord_list[tri_c_list[i]], myc, mymz, myHelp, 0);
		}

		bb_minx = min_x;
		bb_maxx = max_x;
		bb_miny = min_y;
		bb_maxy = max_y;
		bb_minz = min_z;
		bb_maxz = max_z;

		// Same eight corner positions as in load_object, appended after the mesh for the
		// whole-object culling test.
		obb_start = add_vertex(min_x, min_y, min_z, 0);
		add_vertex(min_x, min_y, max_z, 0);

		add_vertex(max_x, min_y, min_z, 0);
		add_vertex(max_x, min_y, max_z, 0);

		add_vertex(max_x, max_y, min_z, 0);
		add_vertex(max_x, max_y, max_z, 0);

		add_vertex(min_x, max_y, min_z, 0);
		obb_end = add_vertex(min_x, max_y, max_z, 0);
		has_bb = true;

		calc_obj_center();

		System.out
				.println("Loaded object: Faces: " + triangles + " / Vertices: " + vertices);
		System.out.println("Optimized object: Faces: " + (last_triangle + 1)
				+ " / Vertices: " + obj_vectors.anz_coords);

		return true;
	}

	/**
	 * Tests a ray from start along end, which serves as the direction in the cross products,
	 * against this object's triangles and returns true at the first hit with 0 <= s <
	 * config.collide_range. Only sectors whose Portals.bounding box widened by 3 contains start
	 * are searched, over their sector_start_poly..sector_end_poly ranges, and within them only
	 * triangles whose first corner lies within config.collide_offset of start on every axis. The
	 * sector tables and Portals.bounding must be filled, as load_object_legacyPCT does.
	 */
	public boolean collide(float[] start, float[] end) {

		float[] org = new float[3];
		float[] e1 = new float[3];
		float[] e2 = new float[3];
		float[] PVec;
		float[] TVec;
		float[] QVec;

		float dist = 0;
		float u = 0;
		float v = 0;
		float s = 0;

		float ox = start[0];
		float oy = start[1];
		float oz = start[2];

		boolean my_tri_ray_collision = false;
		// Reset first so last_t always reflects this call.
		last_t = 1000000000;

		float myx, myy, myz;

		// Holds at most 32 candidate sectors; the loop below starts at 1, so sector 0 is never
		// searched.
		int myTestSector[] = new int[32];
		int myTestSectors = 0;
		// only sectors whose bounding box (plus a small margin) contains the ray start are tested
		for (int t = 1; t <= myWorld.Portals.anz_sectors; t++) {
			// With a box x range of 0..100, a start x of 102 still matches and 104 does not.
			if ((ox >= myWorld.Portals.bounding[t][0] - 3 && ox <= myWorld.Portals.bounding[t][1] + 3)
					&& (oy >= myWorld.Portals.bounding[t][2] - 3 && oy <= myWorld.Portals.bounding[t][3] + 3)
					&& (oz >= myWorld.Portals.bounding[t][4] - 3 && oz <= myWorld.Portals.bounding[t][5] + 3)) {
				myTestSector[myTestSectors] = t;
				myTestSectors++;
			}

		}

		for (int t = 0; t < myTestSectors; t++) {
			int mystart = sector_start_poly[myTestSector[t]];
			int myend = sector_end_poly[myTestSector[t]] + 1;

			for (int i = mystart; i < myend; i++) {
				// Corner 0 is the origin, corner 1 gives edge e1 and corner 2 gives edge e2.
				int myc1 = obj_vectors.coords[points[i][0]];
				float mydist = config.collide_offset;

				myx = obj_vectors.x_org[myc1];
				myy = obj_vectors.y_org[myc1];
				myz = obj_vectors.z_org[myc1];

				// Cheap proximity filter: a triangle whose first corner is farther than
				// collide_offset from start on any axis is not tested at all, even if the ray
				// would cross its interior.
				if (Math.abs(myx - ox) <= mydist
						&& Math.abs(myy - oy) <= mydist
						&& Math.abs(myz - oz) <= mydist) {
					int my_org_numx = obj_vectors.coords[points[i][2]];
					int my_org_numy = obj_vectors.coords[points[i][1]];
					org[0] = myx;
					org[1] = myy;
					org[2] = myz;
					e1[0] = obj_vectors.x_org[my_org_numy];
					e1[1] = obj_vectors.y_org[my_org_numy];
					e1[2] = obj_vectors.z_org[my_org_numy];

					e2[0] = obj_vectors.x_org[my_org_numx];
					e2[1] = obj_vectors.y_org[my_org_numx];
					e2[2] = obj_vectors.z_org[my_org_numx];

					e1 = vectors.CalcSub(e1, org);
					e2 = vectors.CalcSub(e2, org);

					// ray/triangle intersection with barycentric coordinates u, v and ray parameter s
					PVec = vectors.CalcCross(end, e2);
					// dist is the determinant of the ray and edge system.
					dist = vectors.CalcDot(e1, PVec);

					// Only a determinant of at least 1e-9 counts, so triangles seen from their
					// back side and rays parallel to the plane are skipped.
					if (dist >= 1e-09f) {
						float inv_dist = 1.0f / dist;

						TVec = vectors.CalcSub(start, org);
						// u and v are barycentric; the crossing point is inside only when u >= 0,
						// v >= 0 and u + v <= 1.
						u = vectors.CalcDot(TVec, PVec) * inv_dist;
						if (u >= 0.0f && u <= 1) {

							QVec = vectors.CalcCross(TVec, e1);
							v = vectors.CalcDot(end, QVec) * inv_dist;
							if (v >= 0.0f && (u + v) <= 1.0) {
								s = vectors.CalcDot(e2, QVec) * inv_dist;

								// s is the distance along the ray in units of the direction
								// vector; only values in [0, collide_range) count as a collision.
								if (s < config.collide_range && s >= 0) {
									my_tri_ray_collision = true;
									last_t = s;

								} else {
									my_tri_ray_collision = false;
									if (s < last_t) {
										if (s >= 0) {

											last_t = s;
										} else
											last_t = 9999999;
									}

								}
							}
						}
					}

				}

				// Setting t to myTestSectors and breaking ends both loops, because the outer
				// loop's t++ then exceeds the count.
				if (my_tri_ray_collision == true) {
					t = myTestSectors;
					break;
				}

			}

		}

		return my_tri_ray_collision;

	}

	/**
	 * Appends a position without a capacity check and returns its index, the old anz_coords.
	 */
	public int add_vertex(float x, float y, float z, int whichsector) {

		int myc1 = obj_vectors.anz_coords;
		obj_vectors.x_org[myc1] = x;
		obj_vectors.y_org[myc1] = y;
		obj_vectors.z_org[myc1] = z;
		obj_vectors.vertex_sector[myc1] = whichsector;
		obj_vectors.anz_coords++;
		return myc1;
	}

	/**
	 * Appends one triangle: each corner reuses a position that check_coords finds (with opti_level
	 * and the sector) or calls add_vertex, and gets a new corner entry whose u, v are copied to
	 * the bump pair and divided by the texture size into nu, nv. The triangle row is committed
	 * only if its three positions differ and no earlier triangle has the same positions in the
	 * same cyclic order. Returns anz_tri - 1, the index of the last accepted triangle (-1 before
	 * any), whether or not this call added one.
	 */
	public int add_triangle(float x1, float y1, float z1, float u1, float v1,
			float x2, float y2, float z2, float u2, float v2, float x3,
			float y3, float z3, float u3, float v3, int myTexture, int whichsector) {

		// Texture size for the normalized coordinates; u 128 on a 256-wide texture gives nu 0.5.
		float t1 = myWorld.textures[myTexture].width;
		float t2 = myWorld.textures[myTexture].height;

		// Needs more than three free corner slots: with max_vectors 9 and 6 in use, 9 < 9 fails
		// and the call adds nothing.
		if (((obj_vectors.anz_vectors) + 3) < obj_vectors.max_vectors) {

			int my_vectors = obj_vectors.anz_vectors;
			int my_tri = anz_tri;

			// wir erzeugen ein neues 3D-Dreieck, wenn nötig neue Coords

			int my_coord = 0;
			// Position indexes of the first and second corners, kept for the degenerate and
			// duplicate checks.
			int xnumx = 0;
			int xnumy = 0;

			my_coord = obj_vectors.check_coords(x1, y1, z1, opti_level, whichsector);
			if (my_coord == -1)
				my_coord = add_vertex(x1, y1, z1, whichsector);
			xnumx = my_coord;

			obj_vectors.coords[my_vectors] = my_coord;
			obj_vectors.u_org[my_vectors] = u1;
			obj_vectors.v_org[my_vectors] = v1;

			obj_vectors.bu_org[my_vectors] = u1;
			obj_vectors.bv_org[my_vectors] = v1;

			obj_vectors.nu_org[my_vectors] = u1 / t1;
			obj_vectors.nv_org[my_vectors] = v1 / t2;

			obj_vectors.anz_vectors++;

			// Corners and points entries are written before the acceptance test; a rejected
			// triangle still uses three corner slots, and its row is overwritten by the next
			// accepted triangle.
			points[my_tri][0] = my_vectors;
			my_vectors = obj_vectors.anz_vectors;

			my_coord = obj_vectors.check_coords(x2, y2, z2, opti_level, whichsector);
			if (my_coord == -1)
				my_coord = add_vertex(x2, y2, z2, whichsector);
			xnumy = my_coord;
			obj_vectors.coords[my_vectors] = my_coord;
			obj_vectors.u_org[my_vectors] = u2;
			obj_vectors.v_org[my_vectors] = v2;

			obj_vectors.bu_org[my_vectors] = u2;
			obj_vectors.bv_org[my_vectors] = v2;

			obj_vectors.nu_org[my_vectors] = u2 / t1;
			obj_vectors.nv_org[my_vectors] = v2 / t2;

			obj_vectors.anz_vectors++;

			points[my_tri][1] = my_vectors;
			my_vectors = obj_vectors.anz_vectors;

			my_coord = obj_vectors.check_coords(x3, y3, z3, opti_level, whichsector);

			if (my_coord == -1)
				my_coord = add_vertex(x3, y3, z3, whichsector);

			obj_vectors.coords[my_vectors] = my_coord;

			obj_vectors.u_org[my_vectors] = u3;
			obj_vectors.v_org[my_vectors] = v3;

			obj_vectors.bu_org[my_vectors] = u3;
			obj_vectors.bv_org[my_vectors] = v3;

			obj_vectors.nu_org[my_vectors] = u3 / t1;
			obj_vectors.nv_org[my_vectors] = v3 / t2;

			obj_vectors.anz_vectors++;

			int teste1 = 0;
			// degenerate triangles and duplicates of existing ones are not added
			if (my_coord != xnumx && my_coord != xnumy && xnumx != xnumy) {

				// Only the same winding counts as a duplicate: (a,b,c), (b,c,a) and (c,a,b) match,
				// but (a,c,b) is kept, so two-sided faces survive. The scan is linear, so adding n
				// triangles takes about n²/2 comparisons.
				for (int f = 0; f < my_tri; f++) {
					int myp1 = obj_vectors.coords[points[f][0]];
					int myp2 = obj_vectors.coords[points[f][1]];
					int myp3 = obj_vectors.coords[points[f][2]];
					if ((myp1 == xnumx && myp2 == xnumy && myp3 == my_coord)
							|| (myp2 == xnumx && myp3 == xnumy && myp1 == my_coord)
							|| (myp3 == xnumx && myp1 == xnumy && myp2 == my_coord)) {
						teste1 = 1;

						break;
					}
				}

				if (teste1 == 0) {

					// The position range only grows on acceptance, which is what the legacy loader
					// stores per sector.
					if (my_coord < lowest_pos)
						lowest_pos = my_coord;
					if (xnumy < lowest_pos)
						lowest_pos = xnumy;
					if (xnumx < lowest_pos)
						lowest_pos = xnumx;

					if (my_coord > highest_pos)
						highest_pos = my_coord;
					if (xnumy > highest_pos)
						highest_pos = xnumy;
					if (xnumx > highest_pos)
						highest_pos = xnumx;

					points[my_tri][2] = my_vectors;

					sector[my_tri] = whichsector;
					texture[my_tri] = myTexture;
					basemap[my_tri] = myTexture;
					// Looked up by name again for each accepted triangle.
					bumpmap[my_tri] = myWorld.get_texture("textur8");
					anz_tri++;
				}

			}

		}
		return anz_tri - 1;

	}

	/**
	 * Builds one matrix from five steps in this order: move by minus the object center, rotate by
	 * angle, move back by the center, move by minus the camera position from myWorld.ViewMatrix,
	 * then apply the camera's view matrix. It applies the result to positions and to the normal
	 * points from calc_normals in the row-vector form x' = x*m00 + y*m10 + z*m20 + m30. It also
	 * resets each handled position's sz marker and red light cache, so
	 * do_lighting_culling_and_clipping projects and lights it afresh this frame.
	 */
	public void trans_vertices(float angle) {

		float s, c;
		float mat00, mat01, mat02, mat10, mat11, mat12, mat20, mat21, mat22, mat30, mat31, mat32;

		// From here view_matrix refers to the world's matrix object itself.
		view_matrix = myWorld.ViewMatrix.beo_mat;
		translate_matrix.set_identity();
		translate_matrix.mat[3][0] = -myWorld.ViewMatrix.beo_bx;
		translate_matrix.mat[3][1] = -myWorld.ViewMatrix.beo_by;
		translate_matrix.mat[3][2] = -myWorld.ViewMatrix.beo_bz;

		s = (float) Math.sin(angle);
		c = (float) Math.cos(angle);
		rotate_matrix.set_identity();
		result_matrix.set_identity();
		center_matrix.set_identity();

		// Fills the 3x3 part from the sine and cosine of angle; angle 0 gives c 1 and s 0, which
		// leaves the identity, so the object is only moved into view space.
		rotate_matrix.mat[0][0] = c;
		rotate_matrix.mat[0][1] = s;
		rotate_matrix.mat[1][0] = -c * s;
		rotate_matrix.mat[1][1] = c * c;
		rotate_matrix.mat[1][2] = s;
		rotate_matrix.mat[2][0] = s * s;
		rotate_matrix.mat[2][1] = -s * c;
		rotate_matrix.mat[2][2] = c;

		// rotate around the object center, then apply camera translation and view
		result_matrix.mat[3][0] = -x_center;
		// Row 3 holds the translation in this row-vector layout.
		result_matrix.mat[3][1] = -y_center;
		result_matrix.mat[3][2] = -z_center;
		center_matrix.mat[3][0] = x_center;
		center_matrix.mat[3][1] = y_center;
		center_matrix.mat[3][2] = z_center;
		result_matrix.matmul(rotate_matrix);
		result_matrix.matmul(center_matrix);

		result_matrix.matmul(translate_matrix);

		result_matrix.matmul(view_matrix);

		mat00 = result_matrix.mat[0][0];
		mat10 = result_matrix.mat[1][0];
		mat11 = result_matrix.mat[1][1];
		mat21 = result_matrix.mat[2][1];
		mat22 = result_matrix.mat[2][2];
		mat12 = result_matrix.mat[1][2];
		mat20 = result_matrix.mat[2][0];
		mat02 = result_matrix.mat[0][2];
		mat01 = result_matrix.mat[0][1];
		mat30 = result_matrix.mat[3][0];
		mat31 = result_matrix.mat[3][1];
		mat32 = result_matrix.mat[3][2];

		int anz_vis_sectors = myWorld.Portals.anz_vis_sectors;

		int vs, k, start_pos, end_pos;

		// With one_sector_only, has_portals or portal HSR turned off, a single pass covers
		// positions 0..anz_coords-1.
		if (one_sector_only == true || has_portals == true || config.do_portal_hsr == false)
			anz_vis_sectors = 1;

		float myx, myy, myz;

		for (vs = 0; vs < anz_vis_sectors; vs++) {
			start_pos = 0;
			end_pos = obj_vectors.anz_coords;

			// Otherwise only positions of the sectors listed in myWorld.Portals.vis_sectors are
			// transformed, over each sector's inclusive point range; positions of other sectors
			// keep their earlier values.
			if (config.do_portal_hsr == true && has_portals == false && one_sector_only == false) {
				start_pos = sector_start_point[myWorld.Portals.vis_sectors[vs]];
				end_pos = sector_end_point[myWorld.Portals.vis_sectors[vs]] + 1;
			}

			for (k = start_pos; k < end_pos; k++) {

				myz = obj_vectors.z_org[k];
				myx = obj_vectors.x_org[k];
				myy = obj_vectors.y_org[k];

				obj_vectors.x_tr[k] = myx * mat00 + myy * mat10 + myz * mat20 + mat30;
				obj_vectors.y_tr[k] = myx * mat01 + myy * mat11 + myz * mat21 + mat31;
				obj_vectors.z_tr[k] = myx * mat02 + myy * mat12 + myz * mat22 + mat32;
				obj_vectors.sz[k] = -1.01f;

				myz = obj_vectors.nz_org[k];
				myx = obj_vectors.nx_org[k];
				myy = obj_vectors.ny_org[k];

				// Normals are stored as points (vertex plus normal), so the same transform,
				// translation included, puts them at the transformed vertex plus the transformed
				// normal.
				obj_vectors.nx_tr[k] = myx * mat00 + myy * mat10 + myz * mat20 + mat30;
				obj_vectors.ny_tr[k] = myx * mat01 + myy * mat11 + myz * mat21 + mat31;
				obj_vectors.nz_tr[k] = myx * mat02 + myy * mat12 + myz * mat22 + mat32;

				// Zero marks lighting as not yet computed; do_lighting_culling_and_clipping checks
				// only this red channel.
				obj_vectors.light_cache_r[k] = 0.0f;

			}

		}
	}

	/**
	 * Appends one screen-space triangle to the world's shared clipped_polys object, copying
	 * texture, basemap and bumpmap from triangle start_poly of this object. Each corner gets a new
	 * position slot holding screen x, y, inverse depth, texture and bump coordinates and colors,
	 * and the triangle's points row stores those position indexes. There is no capacity check, so
	 * clipped_polys must have room for one more triangle and three more positions and corners.
	 */
	public void add_clipped_poly(int start_poly, float sx1, float sy1, float sz1,
			float su1, float sv1, float sr1, float sg1, float sb1, float sx2,
			float sy2, float sz2, float su2, float sv2, float sr2, float sg2,
			float sb2, float sx3, float sy3, float sz3, float su3, float sv3,
			float sr3, float sg3, float sb3, float bsu1, float bsv1,
			float bsu2, float bsv2, float bsu3, float bsv3) {

		// do_lighting_culling_and_clipping calls VisList.add_to_list with clipped_polys.anz_tri
		// just before this call, so that list entry names the triangle written here.
		object clipped_polys = this.myWorld.clipped_polys;

		vectors my_vectors = clipped_polys.obj_vectors;

		int my_anz_vectors = my_vectors.anz_vectors;
		int my_anz_coords = my_vectors.anz_coords;

		clipped_polys.texture[clipped_polys.anz_tri] = this.texture[start_poly];
		clipped_polys.basemap[clipped_polys.anz_tri] = this.basemap[start_poly];
		clipped_polys.bumpmap[clipped_polys.anz_tri] = this.bumpmap[start_poly];

		int co = my_anz_coords;
		my_vectors.sx[co] = sx1;
		my_vectors.sy[co] = sy1;
		my_vectors.sz[co] = sz1;
		int ve = my_anz_vectors;
		my_vectors.coords[ve] = co;

		my_vectors.su[co] = su1;
		my_vectors.sv[co] = sv1;
		my_vectors.sb[co] = sb1;
		my_vectors.sr[co] = sr1;
		my_vectors.sg[co] = sg1;

		my_vectors.bsu[co] = bsu1;
		my_vectors.bsv[co] = bsv1;

		clipped_polys.points[clipped_polys.anz_tri][0] = co;

		co++;
		ve++;

		my_vectors.sx[co] = sx2;
		my_vectors.sy[co] = sy2;
		my_vectors.sz[co] = sz2;
		my_vectors.coords[ve] = co;

		my_vectors.su[co] = su2;
		my_vectors.sv[co] = sv2;
		my_vectors.sb[co] = sb2;
		my_vectors.sr[co] = sr2;
		my_vectors.sg[co] = sg2;

		my_vectors.bsu[co] = bsu2;
		my_vectors.bsv[co] = bsv2;
		clipped_polys.points[clipped_polys.anz_tri][1] = co;

		co++;
		ve++;

		my_vectors.sx[co] = sx3;
		my_vectors.sy[co] = sy3;
		my_vectors.sz[co] = sz3;
		my_vectors.coords[ve] = co;

		my_vectors.su[co] = su3;
		my_vectors.sv[co] = sv3;
		my_vectors.sb[co] = sb3;
		my_vectors.sr[co] = sr3;
		my_vectors.sg[co] = sg3;

		my_vectors.bsu[co] = bsu3;
		my_vectors.bsv[co] = bsv3;
		clipped_polys.points[clipped_polys.anz_tri][2] = co;

		co++;
		ve++;

		my_vectors.anz_coords = co;
		my_vectors.anz_vectors = ve;

		clipped_polys.anz_tri++;

	}

	/**
	 * Handles each triangle in turn: optional whole-object rejection by the box corners, skipping
	 * sectors hidden behind portals, frustum and near-plane rejection, back-face test, lighting
	 * with a per-position cache, projection, near-plane clipping, and handing visible triangles to
	 * myWorld.VisList. px3 and py3 are the screen center offsets, px_per_x and px_per_y scale x/z
	 * and y/z to pixels, and px1 and py1 are frustum slopes: a point is beyond a side when |x| >
	 * z*px1 or |y| > z*py1. trans_vertices must have run this frame.
	 */
	public void do_lighting_culling_and_clipping(float px3, float py3,
			float px_per_x, float px_per_y, float px1, float py1) {

		float flatter = 0;
		int obb_culled = 0;
		int left_out = 0, right_out = 0, top_out = 0, bottom_out = 0;
		float linear_div = config.linear_div;

		// The screen spans 0..2*px3-1; px3 160 gives a last column of 319.
		int my_maxx = ((int) px3 << 1) - 1;
		int my_maxy = ((int) py3 << 1) - 1;
		int my_Sector = -1;
		int my_pos = 0;

		// the bounding box decides whether the object can be skipped completely
		if (config.use_obb && this.has_bb && config.use_frustum_culling) {

			int myX = 0, myY = 0, myMX = 0, myMY = 0, every_obb_point_behind = 0;
			int oldanz = 0;
			// For the eight box corners, counts how many lie beyond each side plane and how many
			// belong to the view sector.
			for (int i = this.obb_start; i <= this.obb_end; i++) {
				float ox = this.obj_vectors.x_tr[i];
				float oy = this.obj_vectors.y_tr[i];
				float oz = this.obj_vectors.z_tr[i];
				if (config.use_frustum_culling == true) {

					if (this.obj_vectors.vertex_sector[i] == myWorld.ViewSector)
						oldanz++;

					if (oz < 0)
						every_obb_point_behind++;
					else {
						// The y planes are tested only for corners inside the x range, so each
						// corner counts toward at most one side; a corner beyond both the left and
						// top planes counts only as left.
						float faktor_x = oz * px1;
						if (ox < -faktor_x)
							myMX++;
						else if (ox > faktor_x)
							myX++;
						else {
							float faktor_y = oz * py1;
							if (oy < -faktor_y)
								myMY++;
							else if (oy > faktor_y)
								myY++;

						}

					}
				}

			}

			int obb_points = this.obb_end + 1 - this.obb_start;
			// The object is rejected only when all eight corners lie beyond the same plane; when
			// they do not, and not all corners are in the view sector with portal HSR on, the
			// portal test can still reject it.
			if (myY != obb_points && myX != obb_points && myMY != obb_points && myMX != obb_points) {
				if (oldanz != obb_points && config.do_portal_hsr) {
					obb_culled = !this.myWorld.Portals.test_obb_against_portals(this, px3, py3, px_per_x, px_per_y) ? 1 : 0;
				} else {
					obb_culled = 0;
				}
			} else {
				obb_culled = 1;
			}

		}

		if (obb_culled == 0) {
			// The body runs before the condition is checked, so the object must have at least one
			// triangle.
			do {
				boolean sector_visible = true;
				// Checked only at a sector change; a hidden sector is skipped by jumping to
				// sector_start_poly of the next sector number, which requires each sector's
				// triangles to be contiguous and the run after sector n to be sector n + 1.
				if (!one_sector_only && my_Sector != sector[my_pos] && config.do_portal_hsr) {
					sector_visible = false;
					// skip whole sectors that are not visible through the portals
					while (my_pos < anz_tri && !sector_visible) {
						sector_visible = myWorld.Portals.is_sector_visible(this, my_pos);
						if (!sector_visible)
							my_pos = sector_start_poly[sector[my_pos] + 1];
					}
				}
				my_Sector = sector[my_pos];

				if (sector_visible) {
					int culled = 0;

					// index1 comes from corner 2, index2 from corner 0 and index3 from corner 1,
					// so x1/y1/z1 belong to corner 2 and x0/y0/z0 to corner 0.
					int index1 = obj_vectors.coords[points[my_pos][2]];
					int index2 = obj_vectors.coords[points[my_pos][0]];
					int index3 = obj_vectors.coords[points[my_pos][1]];

					float x1 = obj_vectors.x_tr[index1];
					float y1 = obj_vectors.y_tr[index1];
					float z1 = obj_vectors.z_tr[index1];

					float x2 = obj_vectors.x_tr[index3];
					float y2 = obj_vectors.y_tr[index3];
					float z2 = obj_vectors.z_tr[index3];

					float x0 = obj_vectors.x_tr[index2];
					float y0 = obj_vectors.y_tr[index2];
					float z0 = obj_vectors.z_tr[index2];

					// A triangle is rejected when all three corners lie beyond the same side
					// plane; setting flatter to 1 makes the later flatter <= 0 test skip it.
					if (config.use_frustum_culling == true) {
						float faktor1 = z1 * px1;
						float faktor2 = z2 * px1;
						float faktor3 = z0 * px1;
						if (x1 < -faktor1 && x2 < -faktor2 && x0 < -faktor3 || x1 > faktor1 && x2 > faktor2 && x0 > faktor3) {
							culled = 1;
							flatter = 1;
						} else {
							faktor1 = z1 * py1;
							faktor2 = z2 * py1;
							faktor3 = z0 * py1;
							if (y1 < -faktor1 && y2 < -faktor2 && y0 < -faktor3 || y1 > faktor1 && y2 > faktor2 && y0 > faktor3) {
								culled = 1;
								flatter = 1;
							}
						}
					}

					// All three corners nearer than z = 1, the near plane used throughout this
					// method, means nothing of the triangle remains.
					if (z1 < 1 && z2 < 1 && z0 < 1) {
						culled = 1;
						flatter = 1;
					}

					if (culled == 0) {

						if (this.do_culling) {
							float edge0_x = x0 - x1;
							float edge0_y = y0 - y1;
							float edge0_z = z0 - z1;

							float edge2_x = x2 - x1;
							float edge2_y = y2 - y1;
							float edge2_z = z2 - z1;

							// backface test: normal dotted with the vector to the viewer
							flatter = (edge0_y * edge2_z - edge0_z * edge2_y) * x1 + (edge0_z * edge2_x - edge0_x * edge2_z) * y1 + (edge0_x * edge2_y - edge0_y * edge2_x) * z1;
						} else
							flatter = -1;
					}

					// The camera sits at the origin of view space, so corner 2's position is the
					// view vector; flatter > 0 means the triangle faces away, and do_culling false
					// sets -1 to keep it.
					if (flatter <= 0) {

						if (culled == 0) {
							int behind = 0;
							int first_vis = -2;
							left_out = 0;
							right_out = 0;
							top_out = 0;
							bottom_out = 0;

							// Used by environment mapping; the sizes minus one become the clamp
							// limits.
							int texture_size_x = myWorld.textures[texture[my_pos]].width;
							int texture_size_y = myWorld.textures[texture[my_pos]].height;
							int half_texture_size_x = texture_size_x >> 1;
							int half_texture_size_y = texture_size_y >> 1;
							texture_size_x--;
							texture_size_y--;

							// Each corner is lit and projected, with both results stored per
							// position, so a position shared by several corners is handled once
							// per frame.
							for (int p = 0; p < 3; p++) {
								int vec = points[my_pos][p];
								int co = obj_vectors.coords[vec];

								// Only red is tested, so a position whose computed red is exactly
								// 0 is lit again on each visit.
								if (obj_vectors.light_cache_r[co] == 0) {
									obj_vectors.sb_org[vec] = config.ambient_blue;
									obj_vectors.sr_org[vec] = config.ambient_red;
									obj_vectors.sg_org[vec] = config.ambient_green;

									lights my_lights = myWorld.Lights;
									float vx = obj_vectors.x_tr[co];
									float vy = obj_vectors.y_tr[co];
									float vz = obj_vectors.z_tr[co];
									// The normal direction is the stored normal point minus the
									// position; it is not normalized here, so its length (10 after
									// calc_normals when the view matrix keeps lengths) scales the
									// intensity.
									float nx = obj_vectors.nx_tr[co] - vx;
									float ny = obj_vectors.ny_tr[co] - vy;
									float nz = obj_vectors.nz_tr[co] - vz;

									for (int ll = 0; ll < my_lights.anz_lights; ll++) {
										float light_r = my_lights.r_org[ll];
										float light_g = my_lights.g_org[ll];
										float light_b = my_lights.b_org[ll];
										float intensity;
										if (config.gouraud) {
											float dx = my_lights.x_tr[ll] - vx;
											float dy = my_lights.y_tr[ll] - vy;
											float dz = my_lights.z_tr[ll] - vz;
											float light_dist = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
											intensity = (nx * dx + ny * dy + nz * dz) / light_dist;
											// Fade-out subtracts distance / linear_div; at
											// distance 500 with linear_div 100 the intensity drops
											// by 5 before the clamp at 0.
											if (config.fadeout_light) {
												intensity -= light_dist / linear_div;
											}
											if (intensity < 0) {
												intensity = 0;
											}
										} else {
											intensity = 0;
										}

										if (intensity != 0) {
											obj_vectors.sb_org[vec] += light_b * intensity;
											obj_vectors.sr_org[vec] += light_r * intensity;
											obj_vectors.sg_org[vec] += light_g * intensity;
											// stop adding lights once a channel is saturated
											if (obj_vectors.sb_org[vec] > config.max_lightvalue) {
												obj_vectors.sb_org[vec] = config.max_lightvalue;
												ll = my_lights.anz_lights;
											}
											if (obj_vectors.sr_org[vec] > config.max_lightvalue) {
												obj_vectors.sr_org[vec] = config.max_lightvalue;
												ll = my_lights.anz_lights;
											}
											if (obj_vectors.sg_org[vec] > config.max_lightvalue) {
												obj_vectors.sg_org[vec] = config.max_lightvalue;
												ll = my_lights.anz_lights;
											}
										}
									}

									// Fog adds its color in proportion to depth, clamped to 0..1;
									// vz 300 with fog_distance 600 adds half the fog color. It is
									// added after the max_lightvalue clamp, so totals can exceed
									// that limit.
									if (config.use_distance_fogging) {
										float fog = vz / config.fog_distance;
										if (fog > 1) {
											fog = 1;
										}
										if (fog < 0) {
											fog = 0;
										}
										obj_vectors.sb_org[vec] += config.fog_color_b * fog;
										obj_vectors.sr_org[vec] += config.fog_color_r * fog;
										obj_vectors.sg_org[vec] += config.fog_color_g * fog;
									}

									// Cached per position so other corners on the same position
									// reuse these values this frame.
									obj_vectors.light_cache_b[co] = obj_vectors.sb_org[vec];
									obj_vectors.light_cache_r[co] = obj_vectors.sr_org[vec];
									obj_vectors.light_cache_g[co] = obj_vectors.sg_org[vec];
								} else {
									obj_vectors.sb_org[vec] = obj_vectors.light_cache_b[co];
									obj_vectors.sr_org[vec] = obj_vectors.light_cache_r[co];
									obj_vectors.sg_org[vec] = obj_vectors.light_cache_g[co];
								}

								// sx = px_per_x * x/z + px3; px_per_x 200, x 10, z 20 and px3 160
								// give 260.
								float inv_z = obj_vectors.sz[co];
								// Only z > 1 counts as visible; other corners are counted in
								// behind and left to the clipping code.
								if (obj_vectors.z_tr[co] > 1) {
									// -1.01 marks a vertex not yet projected in this frame
									if (inv_z == -1.01f) {
										inv_z = 1 / obj_vectors.z_tr[co];
										obj_vectors.sx[co] = px_per_x * (obj_vectors.x_tr[co] * inv_z) + px3;
										obj_vectors.sy[co] = px_per_y * (obj_vectors.y_tr[co] * inv_z) + py3;
										obj_vectors.sz[co] = inv_z;
									}
									if (obj_vectors.sx[co] < 0) {
										left_out++;
									} else if (obj_vectors.sx[co] > my_maxx) {
										right_out++;
									}
									if (obj_vectors.sy[co] < 0) {
										top_out++;
									} else if (obj_vectors.sy[co] > my_maxy) {
										bottom_out++;
									}
									// first_vis starts at -2, becomes -1 at the first visible
									// corner, and becomes a corner index at the first behind
									// corner after that; with the fix-up below it names a behind
									// corner whose preceding corner (cyclically) is visible.
									if (first_vis == -2) {
										first_vis = -1;
									}
								} else {
									behind++;
									if (first_vis == -1) {
										first_vis = p;
									}
								}

								// Without environment mapping, texture coordinates are multiplied
								// by inverse depth for perspective-correct interpolation; corners
								// at z <= 1 keep their old su/sv, since clipping computes its own
								// values.
								if (!is_envmapped) {
									if (obj_vectors.z_tr[co] > 1) {
										obj_vectors.su[vec] = obj_vectors.u_org[vec] * inv_z;
										obj_vectors.sv[vec] = obj_vectors.v_org[vec] * inv_z;
									}
								} else {
									// The view-space normal's x and y, divided by sqrt(x² + y² +
									// 50), index the texture around its center; a normal pointing
									// straight at the viewer (x = y = 0) maps to (w/2, h/2). Bump
									// coordinates are projected only in this branch.
									float enx = obj_vectors.nx_tr[co] - obj_vectors.x_tr[co];
									float eny = obj_vectors.ny_tr[co] - obj_vectors.y_tr[co];
									float norm = 1.0f / (float) Math.sqrt(enx * enx + eny * eny + 50.0f);
									float enu = enx * norm;
									float env = eny * norm;
									float eu = half_texture_size_x + enu * half_texture_size_x;
									float ev = half_texture_size_y + env * half_texture_size_y;
									if (eu > texture_size_x) {
										eu = texture_size_x;
									} else if (eu < 0) {
										eu = 0;
									}
									if (ev > texture_size_y) {
										ev = texture_size_y;
									} else if (ev < 0) {
										ev = 0;
									}
									if (obj_vectors.z_tr[co] > 1) {
										obj_vectors.su[vec] = eu * inv_z;
										obj_vectors.sv[vec] = ev * inv_z;
										obj_vectors.bsu[vec] = obj_vectors.bu_org[vec] * inv_z;
										obj_vectors.bsv[vec] = obj_vectors.bv_org[vec] * inv_z;
									}
									obj_vectors.eu[vec] = eu;
									obj_vectors.ev[vec] = ev;
								}
								// Colors are multiplied by inverse depth as well, so the
								// rasterizer can interpolate them perspective-correctly.
								obj_vectors.sb[vec] = obj_vectors.sb_org[vec] * inv_z;
								obj_vectors.sr[vec] = obj_vectors.sr_org[vec] * inv_z;
								obj_vectors.sg[vec] = obj_vectors.sg_org[vec] * inv_z;
							}

							// Covers behind corners seen before any visible one: the pattern
							// behind, visible, visible ends with first_vis 0, whose preceding
							// corner 2 is visible.
							if (behind != 0 && first_vis == -1) {
								first_vis = 0;
							}

							if (behind == 2) {
								// one vertex in front of the near plane: one clipped triangle
								int clip = first_vis;
								// prev and next wrap around the three corners; clip 0 gives prev 2
								// and next 1.
								int prev = clip - 1;
								if (prev == -1) {
									prev = 2;
								}
								int next = clip + 1;
								if (next == 3) {
									next = 0;
								}
								int vec_prev = points[my_pos][prev];
								int co_prev = obj_vectors.coords[vec_prev];
								int vec_clip = points[my_pos][clip];
								int co_clip = obj_vectors.coords[vec_clip];
								int vec_next = points[my_pos][next];
								int co_next = obj_vectors.coords[vec_next];

								float u_prev, v_prev, u_clip, v_clip, u_next, v_next;
								if (is_envmapped) {
									u_prev = obj_vectors.eu[vec_prev];
									v_prev = obj_vectors.ev[vec_prev];
									u_clip = obj_vectors.eu[vec_clip];
									v_clip = obj_vectors.ev[vec_clip];
									u_next = obj_vectors.eu[vec_next];
									v_next = obj_vectors.ev[vec_next];
								} else {
									u_prev = obj_vectors.u_org[vec_prev];
									v_prev = obj_vectors.v_org[vec_prev];
									u_clip = obj_vectors.u_org[vec_clip];
									v_clip = obj_vectors.v_org[vec_clip];
									u_next = obj_vectors.u_org[vec_next];
									v_next = obj_vectors.v_org[vec_next];
								}

								// t1 is where the edge prev to clip crosses z = 1; zprev 5 and
								// zclip -3 give t1 = -4 / -8 = 0.5, and 5 + 0.5 * (-8) = 1.
								float t1 = (1.0f - obj_vectors.z_tr[co_prev])
										/ (obj_vectors.z_tr[co_clip] - obj_vectors.z_tr[co_prev]);
								float cx1 = obj_vectors.x_tr[co_prev]
										+ t1 * (obj_vectors.x_tr[co_clip] - obj_vectors.x_tr[co_prev]);
								float cy1 = obj_vectors.y_tr[co_prev]
										+ t1 * (obj_vectors.y_tr[co_clip] - obj_vectors.y_tr[co_prev]);
								float cu1 = u_prev + t1 * (u_clip - u_prev);
								float cv1 = v_prev + t1 * (v_clip - v_prev);
								float cbu1 = obj_vectors.bu_org[vec_prev]
										+ t1 * (obj_vectors.bu_org[vec_clip] - obj_vectors.bu_org[vec_prev]);
								float cbv1 = obj_vectors.bv_org[vec_prev]
										+ t1 * (obj_vectors.bv_org[vec_clip] - obj_vectors.bv_org[vec_prev]);
								float cb1 = obj_vectors.sb_org[vec_prev]
										+ t1 * (obj_vectors.sb_org[vec_clip] - obj_vectors.sb_org[vec_prev]);
								float cg1 = obj_vectors.sg_org[vec_prev]
										+ t1 * (obj_vectors.sg_org[vec_clip] - obj_vectors.sg_org[vec_prev]);
								float cr1 = obj_vectors.sr_org[vec_prev]
										+ t1 * (obj_vectors.sr_org[vec_clip] - obj_vectors.sr_org[vec_prev]);
								// New points lie on z = 1, so their inverse depth is 1 and their
								// screen position needs no division.
								float cz1 = 1.0f;
								float csx1 = px_per_x * (cx1 * cz1) + px3;
								float csy1 = px_per_y * (cy1 * cz1) + py3;
								float csu1 = cu1 * cz1;
								float csv1 = cv1 * cz1;
								float cbsu1 = cbu1 * cz1;
								float cbsv1 = cbv1 * cz1;
								float csb1 = cb1 * cz1;
								float csg1 = cg1 * cz1;
								float csr1 = cr1 * cz1;

								// Here next is behind as well, so the second new point lies on the
								// edge prev to next.
								float t2 = (1.0f - obj_vectors.z_tr[co_prev])
										/ (obj_vectors.z_tr[co_next] - obj_vectors.z_tr[co_prev]);
								float cx2 = obj_vectors.x_tr[co_prev]
										+ t2 * (obj_vectors.x_tr[co_next] - obj_vectors.x_tr[co_prev]);
								float cy2 = obj_vectors.y_tr[co_prev]
										+ t2 * (obj_vectors.y_tr[co_next] - obj_vectors.y_tr[co_prev]);
								float cz2 = 1.0f;
								float csx2 = px_per_x * (cx2 * cz2) + px3;
								float csy2 = px_per_y * (cy2 * cz2) + py3;

								// The clipped piece is dropped when all three of its corners lie
								// beyond the same screen edge.
								int c_left = 0;
								int c_right = 0;
								int c_top = 0;
								int c_bottom = 0;
								if (obj_vectors.sx[co_prev] < 0) {
									c_left++;
								} else if (obj_vectors.sx[co_prev] > my_maxx) {
									c_right++;
								}
								if (obj_vectors.sy[co_prev] < 0) {
									c_top++;
								} else if (obj_vectors.sy[co_prev] > my_maxy) {
									c_bottom++;
								}
								if (csx1 < 0) {
									c_left++;
								} else if (csx1 > my_maxx) {
									c_right++;
								}
								if (csy1 < 0) {
									c_top++;
								} else if (csy1 > my_maxy) {
									c_bottom++;
								}
								if (csx2 < 0) {
									c_left++;
								} else if (csx2 > my_maxx) {
									c_right++;
								}
								if (csy2 < 0) {
									c_top++;
								} else if (csy2 > my_maxy) {
									c_bottom++;
								}

								if (c_left < 3 && c_top < 3 && c_right < 3 && c_bottom < 3) {
									float cu2 = u_prev + t2 * (u_next - u_prev);
									float cv2 = v_prev + t2 * (v_next - v_prev);
									float cbu2 = obj_vectors.bu_org[vec_prev]
											+ t2 * (obj_vectors.bu_org[vec_next] - obj_vectors.bu_org[vec_prev]);
									float cbv2 = obj_vectors.bv_org[vec_prev]
											+ t2 * (obj_vectors.bv_org[vec_next] - obj_vectors.bv_org[vec_prev]);
									float cb2 = obj_vectors.sb_org[vec_prev]
											+ t2 * (obj_vectors.sb_org[vec_next] - obj_vectors.sb_org[vec_prev]);
									float cg2 = obj_vectors.sg_org[vec_prev]
											+ t2 * (obj_vectors.sg_org[vec_next] - obj_vectors.sg_org[vec_prev]);
									float cr2 = obj_vectors.sr_org[vec_prev]
											+ t2 * (obj_vectors.sr_org[vec_next] - obj_vectors.sr_org[vec_prev]);
									float csu2 = cu2 * cz2;
									float csv2 = cv2 * cz2;
									float cbsu2 = cbu2 * cz2;
									float cbsv2 = cbv2 * cz2;
									float csb2 = cb2 * cz2;
									float csg2 = cg2 * cz2;
									float csr2 = cr2 * cz2;
									// Registered with t2 where unclipped triangles pass z1, and
									// with the index add_clipped_poly is about to fill.
									myWorld.VisList.add_to_list(myWorld.clipped_polys, this,
											myWorld.clipped_polys.anz_tri, t2, 99999999);
									add_clipped_poly(my_pos, obj_vectors.sx[co_prev], obj_vectors.sy[co_prev], obj_vectors.sz[co_prev],
											obj_vectors.su[vec_prev], obj_vectors.sv[vec_prev], obj_vectors.sr[vec_prev],
											obj_vectors.sg[vec_prev], obj_vectors.sb[vec_prev], csx1, csy1, cz1, csu1, csv1, csr1, csg1,
											csb1, csx2, csy2, cz2, csu2, csv2, csr2, csg2, csb2, obj_vectors.bsu[vec_prev],
											obj_vectors.bsv[vec_prev], cbsu1, cbsv1, cbsu2, cbsv2);
								}
								// The original triangle is replaced by its clipped piece and is
								// not drawn itself.
								culled = 1;
							} else if (behind == 1) {
								// two vertices in front of the near plane: split into two clipped triangles
								int clip = first_vis;
								int prev = clip - 1;
								if (prev == -1) {
									prev = 2;
								}
								int next = clip + 1;
								if (next == 3) {
									next = 0;
								}
								int vec_prev = points[my_pos][prev];
								int co_prev = obj_vectors.coords[vec_prev];
								int vec_clip = points[my_pos][clip];
								int co_clip = obj_vectors.coords[vec_clip];
								int vec_next = points[my_pos][next];
								int co_next = obj_vectors.coords[vec_next];

								float u_prev, v_prev, u_clip, v_clip, u_next, v_next;
								if (is_envmapped) {
									u_prev = obj_vectors.eu[vec_prev];
									v_prev = obj_vectors.ev[vec_prev];
									u_clip = obj_vectors.eu[vec_clip];
									v_clip = obj_vectors.ev[vec_clip];
									u_next = obj_vectors.eu[vec_next];
									v_next = obj_vectors.ev[vec_next];
								} else {
									u_prev = obj_vectors.u_org[vec_prev];
									v_prev = obj_vectors.v_org[vec_prev];
									u_clip = obj_vectors.u_org[vec_clip];
									v_clip = obj_vectors.v_org[vec_clip];
									u_next = obj_vectors.u_org[vec_next];
									v_next = obj_vectors.v_org[vec_next];
								}

								// First piece: prev, the point on edge prev to clip, and next.
								float t1 = (1.0f - obj_vectors.z_tr[co_prev])
										/ (obj_vectors.z_tr[co_clip] - obj_vectors.z_tr[co_prev]);
								float cx1 = obj_vectors.x_tr[co_prev]
										+ t1 * (obj_vectors.x_tr[co_clip] - obj_vectors.x_tr[co_prev]);
								float cy1 = obj_vectors.y_tr[co_prev]
										+ t1 * (obj_vectors.y_tr[co_clip] - obj_vectors.y_tr[co_prev]);
								float cu1 = u_prev + t1 * (u_clip - u_prev);
								float cv1 = v_prev + t1 * (v_clip - v_prev);
								float cbu1 = obj_vectors.bu_org[vec_prev]
										+ t1 * (obj_vectors.bu_org[vec_clip] - obj_vectors.bu_org[vec_prev]);
								float cbv1 = obj_vectors.bv_org[vec_prev]
										+ t1 * (obj_vectors.bv_org[vec_clip] - obj_vectors.bv_org[vec_prev]);
								float cb1 = obj_vectors.sb_org[vec_prev]
										+ t1 * (obj_vectors.sb_org[vec_clip] - obj_vectors.sb_org[vec_prev]);
								float cg1 = obj_vectors.sg_org[vec_prev]
										+ t1 * (obj_vectors.sg_org[vec_clip] - obj_vectors.sg_org[vec_prev]);
								float cr1 = obj_vectors.sr_org[vec_prev]
										+ t1 * (obj_vectors.sr_org[vec_clip] - obj_vectors.sr_org[vec_prev]);
								float cz1 = 1.0f;
								float csx1 = px_per_x * (cx1 * cz1) + px3;
								float csy1 = px_per_y * (cy1 * cz1) + py3;
								float csu1 = cu1 * cz1;
								float csv1 = cv1 * cz1;
								float cbsu1 = cbu1 * cz1;
								float cbsv1 = cbv1 * cz1;
								float csb1 = cb1 * cz1;
								float csg1 = cg1 * cz1;
								float csr1 = cr1 * cz1;

								int c_left = 0;
								int c_right = 0;
								int c_top = 0;
								int c_bottom = 0;
								if (obj_vectors.sx[co_prev] < 0) {
									c_left++;
								} else if (obj_vectors.sx[co_prev] > my_maxx) {
									c_right++;
								}
								if (obj_vectors.sy[co_prev] < 0) {
									c_top++;
								} else if (obj_vectors.sy[co_prev] > my_maxy) {
									c_bottom++;
								}
								if (csx1 < 0) {
									c_left++;
								} else if (csx1 > my_maxx) {
									c_right++;
								}
								if (csy1 < 0) {
									c_top++;
								} else if (csy1 > my_maxy) {
									c_bottom++;
								}
								if (obj_vectors.sx[co_next] < 0) {
									c_left++;
								} else if (obj_vectors.sx[co_next] > my_maxx) {
									c_right++;
								}
								if (obj_vectors.sy[co_next] < 0) {
									c_top++;
								} else if (obj_vectors.sy[co_next] > my_maxy) {
									c_bottom++;
								}

								if (c_left < 3 && c_top < 3 && c_right < 3 && c_bottom < 3) {
									myWorld.VisList.add_to_list(myWorld.clipped_polys, this,
											myWorld.clipped_polys.anz_tri, t1, 99999999);
									add_clipped_poly(my_pos, obj_vectors.sx[co_prev], obj_vectors.sy[co_prev], obj_vectors.sz[co_prev],
											obj_vectors.su[vec_prev], obj_vectors.sv[vec_prev], obj_vectors.sr[vec_prev],
											obj_vectors.sg[vec_prev], obj_vectors.sb[vec_prev], csx1, csy1, cz1, csu1, csv1, csr1, csg1,
											csb1, obj_vectors.sx[co_next], obj_vectors.sy[co_next], obj_vectors.sz[co_next],
											obj_vectors.su[vec_next], obj_vectors.sv[vec_next], obj_vectors.sr[vec_next],
											obj_vectors.sg[vec_next], obj_vectors.sb[vec_next], obj_vectors.bsu[vec_prev],
											obj_vectors.bsv[vec_prev], cbsu1, cbsv1, obj_vectors.bsu[vec_next], obj_vectors.bsv[vec_next]);
								}

								// Second piece: the point from above, the point on edge next to
								// clip, and next, which together cover the rest of the visible
								// quad.
								float t2 = (1.0f - obj_vectors.z_tr[co_next])
										/ (obj_vectors.z_tr[co_clip] - obj_vectors.z_tr[co_next]);
								float cx2 = obj_vectors.x_tr[co_next]
										+ t2 * (obj_vectors.x_tr[co_clip] - obj_vectors.x_tr[co_next]);
								float cy2 = obj_vectors.y_tr[co_next]
										+ t2 * (obj_vectors.y_tr[co_clip] - obj_vectors.y_tr[co_next]);
								float csx2 = px_per_x * (cx2 * cz1) + px3;
								float csy2 = px_per_y * (cy2 * cz1) + py3;

								int d_left = 0;
								int d_right = 0;
								int d_top = 0;
								int d_bottom = 0;
								if (csx2 < 0) {
									d_left++;
								} else if (csx2 > my_maxx) {
									d_right++;
								}
								if (csy2 < 0) {
									d_top++;
								} else if (csy2 > my_maxy) {
									d_bottom++;
								}
								if (csx1 < 0) {
									d_left++;
								} else if (csx1 > my_maxx) {
									d_right++;
								}
								if (csy1 < 0) {
									d_top++;
								} else if (csy1 > my_maxy) {
									d_bottom++;
								}
								if (obj_vectors.sx[co_next] < 0) {
									d_left++;
								} else if (obj_vectors.sx[co_next] > my_maxx) {
									d_right++;
								}
								if (obj_vectors.sy[co_next] < 0) {
									d_top++;
								} else if (obj_vectors.sy[co_next] > my_maxy) {
									d_bottom++;
								}

								if (d_left < 3 && d_top < 3 && d_right < 3 && d_bottom < 3) {
									float cu2 = u_next + t2 * (u_clip - u_next);
									float cv2 = v_next + t2 * (v_clip - v_next);
									float cbu2 = obj_vectors.bu_org[vec_next]
											+ t2 * (obj_vectors.bu_org[vec_clip] - obj_vectors.bu_org[vec_next]);
									float cbv2 = obj_vectors.bv_org[vec_next]
											+ t2 * (obj_vectors.bv_org[vec_clip] - obj_vectors.bv_org[vec_next]);
									float cb2 = obj_vectors.sb_org[vec_next]
											+ t2 * (obj_vectors.sb_org[vec_clip] - obj_vectors.sb_org[vec_next]);
									float cg2 = obj_vectors.sg_org[vec_next]
											+ t2 * (obj_vectors.sg_org[vec_clip] - obj_vectors.sg_org[vec_next]);
									float cr2 = obj_vectors.sr_org[vec_next]
											+ t2 * (obj_vectors.sr_org[vec_clip] - obj_vectors.sr_org[vec_next]);
									float csu2 = cu2 * cz1;
									float csv2 = cv2 * cz1;
									float cbsu2 = cbu2 * cz1;
									float cbsv2 = cbv2 * cz1;
									float csb2 = cb2 * cz1;
									float csg2 = cg2 * cz1;
									float csr2 = cr2 * cz1;
									myWorld.VisList.add_to_list(myWorld.clipped_polys, this,
											myWorld.clipped_polys.anz_tri, t2, 99999999);
									add_clipped_poly(my_pos, csx1, csy1, cz1, csu1, csv1, csr1, csg1, csb1, csx2, csy2, cz1, csu2,
											csv2, csr2, csg2, csb2, obj_vectors.sx[co_next], obj_vectors.sy[co_next],
											obj_vectors.sz[co_next], obj_vectors.su[vec_next], obj_vectors.sv[vec_next],
											obj_vectors.sr[vec_next], obj_vectors.sg[vec_next], obj_vectors.sb[vec_next], cbsu1, cbsv1,
											cbsu2, cbsv2, obj_vectors.bsu[vec_next], obj_vectors.bsv[vec_next]);
								}
								culled = 1;
							} else if (behind != 0) {
								// Remaining case: all three corners at z <= 1 (possible when one
								// is exactly 1 and escaped the z < 1 test), so nothing is drawn.
								culled = 1;
							}
						}

						// An unclipped triangle is listed unless all its corners lie beyond the
						// same screen edge.
						if (culled == 0 && left_out < 3 && top_out < 3 && right_out < 3 && bottom_out < 3) {
							int poly_sector = sector[my_pos];
							int portal_result = 99999999;
							// Triangles outside the view sector and not in sector 0 are tested
							// against the portals; -1 hides them, any other result is passed on,
							// and 99999999 is passed when no test ran.
							if (poly_sector != myWorld.ViewSector && poly_sector != 0 && config.do_portal_hsr) {
								portal_result = myWorld.Portals.test_against_portals(this, index2, index3, index1, my_pos);
							}
							if (portal_result != -1) {
								myWorld.VisList.add_to_list(this, this, my_pos, z1, portal_result);
							}
						}
					}
				}

				my_pos++;
			} while (my_pos < anz_tri);
		}

	}

	/**
	 * Averages the positions of all triangle corners, counting a shared position once for each
	 * corner that uses it; two triangles sharing an edge weigh those two positions twice. With no
	 * triangles the division is 0/0 and the center becomes NaN.
	 */
	public void calc_obj_center() {
		float cx = 0;
		float cy = 0;
		float cz = 0;
		int myc = 0;

		for (int i = 0; i < this.anz_tri; i++) {

			cx += this.obj_vectors.x_org[this.obj_vectors.coords[this.points[i][0]]];
			cy += this.obj_vectors.y_org[this.obj_vectors.coords[this.points[i][0]]];
			cz += this.obj_vectors.z_org[this.obj_vectors.coords[this.points[i][0]]];
			myc++;
			cx += this.obj_vectors.x_org[this.obj_vectors.coords[this.points[i][1]]];
			cy += this.obj_vectors.y_org[this.obj_vectors.coords[this.points[i][1]]];
			cz += this.obj_vectors.z_org[this.obj_vectors.coords[this.points[i][1]]];
			myc++;
			cx += this.obj_vectors.x_org[this.obj_vectors.coords[this.points[i][2]]];
			cy += this.obj_vectors.y_org[this.obj_vectors.coords[this.points[i][2]]];
			cz += this.obj_vectors.z_org[this.obj_vectors.coords[this.points[i][2]]];
			myc++;
		}

		cx = cx / myc;
		cy = cy / myc;
		cz = cz / myc;
		this.x_center = cx;
		this.y_center = cy;
		this.z_center = cz;

	}

	/**
	 * All triangles and all positions, box corners included, get the sector, and one_sector_only
	 * makes trans_vertices and culling handle the object as a whole.
	 */
	public void place_obj_into_sector(int sector_number) {
		for (int i = 0; i < this.anz_tri; i++)
			this.sector[i] = sector_number;
		for (int i = 0; i < this.obj_vectors.anz_coords; i++)
			this.obj_vectors.vertex_sector[i] = sector_number;
		this.one_sector_only = true;
	}

	/**
	 * Shifts every position, box corners included, so the center lands on (x, y, z); moving center
	 * (1, 2, 3) to (0, 0, 0) subtracts 1, 2 and 3. Only x_org, y_org and z_org change; the normal
	 * points and the bb_ limits keep their values.
	 */
	public void place_obj_org(float x, float y, float z) {
		for (int i = 0; i < this.obj_vectors.anz_coords; i++) {
			this.obj_vectors.x_org[i] = this.obj_vectors.x_org[i] - this.x_center + x;
			this.obj_vectors.y_org[i] = this.obj_vectors.y_org[i] - this.y_center + y;
			this.obj_vectors.z_org[i] = this.obj_vectors.z_org[i] - this.z_center + z;

		}
		this.x_center = x;
		this.y_center = y;
		this.z_center = z;
	}

	public void toggle_envmapping() {
		is_envmapped = !is_envmapped;
	}

	/**
	 * For each position, sums the cross products of every triangle with a corner at exactly the
	 * same coordinates, averages them, scales the result to length 10 and stores vertex plus that
	 * vector as the normal point. With add_normals true it also derives texture coordinates from
	 * the normal's x and y for every corner on that position. Cost grows with positions times
	 * triangles.
	 */
	public void calc_normals(boolean add_normals, int tw, int th) {

		this.mode = add_normals;
		float x1, y1, z1;
		float u0, v0;

		System.out.print("Calculating some normals...");

		// Texture 0 gives the size unless tw is other than -1, in which case tw and th are used.
		int tex_width = myWorld.textures[0].width;
		int tex_height = myWorld.textures[0].height;

		if (tw != -1) {
			tex_width = tw;
			tex_height = th;
		}

		int tex_width_half = tex_width >> 1;
		int tex_height_half = tex_height >> 1;

		tex_width--;
		tex_height--;

		for (int h = 0; h < this.obj_vectors.anz_coords; h++) {
			int nnnormals = 0;
			this.obj_vectors.nx_org[h] = 0;
			this.obj_vectors.ny_org[h] = 0;
			this.obj_vectors.nz_org[h] = 0;

			double sum_x = 0;
			double sum_y = 0;
			double sum_z = 0;

			x1 = this.obj_vectors.x_org[h];
			y1 = this.obj_vectors.y_org[h];
			z1 = this.obj_vectors.z_org[h];

			// sum the face normals of all triangles touching this position
			for (int i = 0; i < this.anz_tri; i++) {
				int a = this.obj_vectors.coords[this.points[i][2]];
				int b = this.obj_vectors.coords[this.points[i][0]];
				int c = this.obj_vectors.coords[this.points[i][1]];

				// Exact float comparison, so positions that check_coords did not merge still share
				// a normal when their coordinates are identical.
				if (x1 == this.obj_vectors.x_org[a] && y1 == this.obj_vectors.y_org[a] && z1 == this.obj_vectors.z_org[a]
						|| x1 == this.obj_vectors.x_org[c] && y1 == this.obj_vectors.y_org[c] && z1 == this.obj_vectors.z_org[c]
						|| x1 == this.obj_vectors.x_org[b] && y1 == this.obj_vectors.y_org[b] && z1 == this.obj_vectors.z_org[b]) {

					nnnormals++;

					// Edges b - a and c - a; the center subtraction cancels out of them.
					double a1_x = this.obj_vectors.x_org[a] - x_center;
					double a1_y = this.obj_vectors.y_org[a] - y_center;
					double a1_z = this.obj_vectors.z_org[a] - z_center;

					double b1_x = this.obj_vectors.x_org[b] - x_center - a1_x;
					double b1_y = this.obj_vectors.y_org[b] - y_center - a1_y;
					double b1_z = this.obj_vectors.z_org[b] - z_center - a1_z;

					double c1_x = this.obj_vectors.x_org[c] - x_center - a1_x;
					double c1_y = this.obj_vectors.y_org[c] - y_center - a1_y;
					double c1_z = this.obj_vectors.z_org[c] - z_center - a1_z;

					double mul_x = b1_y * c1_z - b1_z * c1_y;
					double mul_y = b1_z * c1_x - b1_x * c1_z;
					double mul_z = b1_x * c1_y - b1_y * c1_x;

					sum_x += mul_x;
					sum_y += mul_y;
					sum_z += mul_z;

				}

			}

			// A position that matches no triangle, such as a box corner off the mesh, ends with a
			// normal point of 0, 0, 0.
			if (nnnormals != 0) {
				double mul_x = sum_x / nnnormals;
				double mul_y = sum_y / nnnormals;
				double mul_z = sum_z / nnnormals;

				// A zero sum is given a tiny length to avoid dividing by zero; otherwise the
				// vector is scaled to length 10, so a sum of (0, 0, 4) becomes (0, 0, 10).
				double dst = Math.sqrt(mul_x * mul_x + mul_y * mul_y + mul_z * mul_z);
				if (dst == 0)
					dst = 1e-12;

				// normals are stored as points at length 10 from the vertex
				dst = dst / 10;
				this.obj_vectors.nx_org[h] = (float) (mul_x / dst);
				this.obj_vectors.ny_org[h] = (float) (mul_y / dst);
				this.obj_vectors.nz_org[h] = (float) (mul_z / dst);

				this.obj_vectors.nx_org[h] += this.obj_vectors.x_org[h];
				this.obj_vectors.ny_org[h] += this.obj_vectors.y_org[h];
				this.obj_vectors.nz_org[h] += this.obj_vectors.z_org[h];
				if (add_normals) {
					float n_x = this.obj_vectors.nx_org[h] - this.obj_vectors.x_org[h];
					float n_y = this.obj_vectors.ny_org[h] - this.obj_vectors.y_org[h];

					// Same mapping as environment mapping: n = (10, 0, z) gives len sqrt(150) ≈
					// 12.25 and nu ≈ 0.82, so on a 256-wide texture u0 ≈ 128 + 104.5 = 232.5.
					double len = Math.sqrt(n_x * n_x + n_y * n_y + 50);
					float nu = n_x / (float) len;
					float nv = n_y / (float) len;

					u0 = tex_width_half + nu * tex_width_half;
					v0 = tex_height_half + nv * tex_height_half;

					// Any out-of-range value ends at the maximum: a value above tex_width becomes
					// -tex_width and then tex_width on the next pass, and a negative one becomes
					// tex_width at once; with width 256, 255.9 ends at 255.
					while (u0 > tex_width || u0 < 0 || v0 > tex_height || v0 < 0) {
						if (u0 > tex_width)
							u0 = -tex_width;
						else if (u0 < 0)
							u0 = tex_width;
						if (v0 > tex_height)
							v0 = -tex_height;
						else if (v0 < 0)
							v0 = tex_height;
					}

					// Every corner on this position gets the same coordinates, across all
					// triangles that use it.
					for (int i = 0; i < this.obj_vectors.anz_vectors; i++) {
						if (this.obj_vectors.coords[i] == h) {

							this.obj_vectors.u_org[i] = u0;
							this.obj_vectors.v_org[i] = v0;

							this.obj_vectors.bu_org[i] = u0;
							this.obj_vectors.bv_org[i] = v0;

							// nu and nv divide by the sizes already reduced by one.
							this.obj_vectors.nu_org[i] = u0 / tex_width;
							this.obj_vectors.nv_org[i] = v0 / tex_height;

						}

					}

				}

			}
		}

		System.out.println("done");

	}

	/**
	 * Rebuilds the pixel texture coordinates of every accepted triangle's corners from nu, nv and
	 * the size of its current texture; nu 0.5 on a 128-wide texture gives 64, so coordinates
	 * follow a size change made by change_default_texture.
	 */
	public void recreate_coords() {

		for (int t = 0; t < this.anz_tri; t++) {
			int psx = this.myWorld.textures[this.texture[t]].width;
			int psy = this.myWorld.textures[this.texture[t]].height;

			for (int u = 0; u < 3; u++) {
				int a = this.points[t][u];

				this.obj_vectors.bu_org[a] = this.obj_vectors.nu_org[a] * psx;
				this.obj_vectors.bv_org[a] = this.obj_vectors.nv_org[a] * psy;
				this.obj_vectors.u_org[a] = this.obj_vectors.nu_org[a] * psx;
				this.obj_vectors.v_org[a] = this.obj_vectors.nv_org[a] * psy;

			}
		}
	}

	/**
	 * The lookup result is stored unchecked for every accepted triangle; basemap keeps the old
	 * index, and corner coordinates keep the old size until recreate_coords runs.
	 */
	public void change_default_texture(String origintexture) {
		int textur = this.myWorld.get_texture(origintexture);

		for (int h = 0; h < this.anz_tri; h++) {
			this.texture[h] = textur;
		}

	}

	/**
	 * Replaces the bump texture index of every accepted triangle with the unchecked lookup result.
	 */
	public void change_bumpmap_texture(String origintexture) {
		int textur = this.myWorld.get_texture(origintexture);

		for (int h = 0; h < this.anz_tri; h++) {
			this.bumpmap[h] = textur;
		}

	}

	/**
	 * Switches environment mapping, blending and bump mapping together to the same value.
	 */
	public void set_blending(boolean myWert) {
		this.is_envmapped = myWert;
		this.is_blended = myWert;
		this.is_bumpmapped = myWert;
	}

	public void set_bumpmapped(boolean myWert) {
		this.is_bumpmapped = myWert;

	}

	public void set_envmapped(boolean myWert) {
		this.is_envmapped = myWert;

	}

}
