/*
 * Owns the scene: a vector of objects, the texture table, lights, portals, camera and the
 * visible-polygon list. Vector slot 0 holds clipped_polys, slot 1 holds the portal object, and
 * loaded objects start at 2; process_polygons, check_collision and the sector lookup depend on
 * that order. Each frame, process_polygons transforms camera and lights, finds the view sector,
 * lets each qualifying object add polygons to VisList and may sort it. draw then renders VisList
 * in index order. check_collision moves the camera along axis rays tested against main-world
 * objects.
 */
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

public final class world
{
  Vector world = new Vector();
  int scanlines_outside;

  /**
   * Maps each texture name to an Integer index into textures.
   */
  Hashtable texture_list = new Hashtable();
  int anz_textures;
  /**
   * Capacity is config.max_textures, and add_texture checks no bound, so one texture too many
   * throws ArrayIndexOutOfBoundsException.
   */
  texture textures[] = new texture[config.max_textures];
  texture dummy;

  lights Lights;
  portals Portals;
  int ViewSector;

  camera ViewMatrix;
  vislist VisList;
  object clipped_polys;
  int vis_poly;

  public world()
  {
    anz_textures = 0;
    VisList = new vislist(config.max_polys_visible);
    Portals = new portals(this);

    // Sized to VisList.size and added first, so it takes slot 0, which process_polygons never
    // visits.
    clipped_polys = new object(VisList.size);
    add_object(clipped_polys);

    Portals.portals_obj.is_static = true;
    Portals.portals_obj.has_portals = true;

    // Takes slot 1, which process_polygons visits only when portal hidden-surface removal is on.
    add_object(Portals.portals_obj);

    ViewMatrix = new camera();
    Lights = new lights(config.max_lights);
  }

  public void load_scene(URL codebase, String filename)
  {
    // The whole file is lowercased, so keys, type names, yes/no flags and object names all match
    // in lower case.
    String szene = loader.load_file(codebase, filename).toLowerCase();

    do
    {
      // A record with an empty name is skipped, but the text is still truncated below so the loop
      // moves on.
      String name = loader.get_next_line(szene, "name:");
      if (name.equals("") == false)
      {
        String type = loader.get_next_line(szene, "type:");
        String subtype = loader.get_next_line(szene, "subtype:");
        String def_texture = loader.get_next_line(szene, "def_textur:");

        // Float.valueOf and Integer.valueOf throw NumberFormatException on a non-numeric value,
        // which aborts the load.
        float skalieren = Float.valueOf(loader.get_next_line(szene, "scale:")).floatValue();

        String flip = loader.get_next_line(szene, "flip:");
        String is_static = loader.get_next_line(szene, "is_static:");

        float x = Float.valueOf(loader.get_next_line(szene, "x:")).floatValue();
        float y = Float.valueOf(loader.get_next_line(szene, "y:")).floatValue();
        float z = Float.valueOf(loader.get_next_line(szene, "z:")).floatValue();

        String calc_wrap = loader.get_next_line(szene, "calc_wrap:");
        String use_env = loader.get_next_line(szene, "use_env:");
        String tran = loader.get_next_line(szene, "trans:");
        int sector = Integer.valueOf(loader.get_next_line(szene, "sector:")).intValue();

        float optimize = Float.valueOf(loader.get_next_line(szene, "optimize:")).floatValue();
        object lobject = new object(-1);

        if (is_static.equals("yes"))
          lobject.set_static(true);

        if (optimize != 0)
          lobject.set_optilevel(optimize);

        // Added before loading, so myWorld already points here when the loader runs; a type other
        // than legacy, asc or jaw leaves an unloaded object in the vector.
        add_object(lobject);

        if (type.equals("legacy"))
        {
          lobject.load_object_legacyPCT(codebase, name, skalieren);
          lobject.set_this_as_world();
        }
        if (type.equals("asc"))
          lobject.load_object_ASC(codebase, name, skalieren, def_texture, flip.equals("yes"));
        if (type.equals("jaw"))
          lobject.load_object(codebase, name, skalieren, subtype.equals("2"));

        lobject.place_obj_org(x, y, z);
        lobject.calc_normals(calc_wrap.equals("yes"), -1, -1);

        if (sector != -1)
          lobject.place_obj_into_sector(sector);

        if (use_env.equals("yes"))
          lobject.toggle_envmapping();
        // trans holds either no or an integer transparency level.
        if (tran.equals("no") == false)
          lobject.set_transparency(Integer.valueOf(tran).intValue());
      }
      // The loop ends once trunc_file returns an empty string, cutting at the optimize: key that
      // each record ends with.
      szene = loader.trunc_file(szene, "optimize:");
    } while (szene.equals("") == false);
  }

  public void add_texture(String name, texture ltexture)
  {
    // A repeated name is remapped to the new slot; the earlier slot keeps its texture but can no
    // longer be reached by name.
    texture_list.put(name, new Integer(anz_textures));
    textures[anz_textures] = ltexture;
    anz_textures++;
  }
  public void replace_texture(String name, texture ltexture)
  {
    // name must already be registered, because get_texture returns -1 otherwise and textures[-1]
    // throws.
    int index = get_texture(name);
    textures[index] = ltexture;
  }
  public void add_dummy_texture(String name, texture ltexture)
  {
    dummy = ltexture;
  }

  public void cycle_texture(String name, anylist list, URL codebase)
  {
    // Loads the list's next element as a 256 by 256, 24-bit texture into the named slot, with the
    // same registration rule as replace_texture.
    textures[get_texture(name)] = new texture(codebase, list.get_next_element(), 256, 256, 24);
  }
  public void cycle_object(int index, anylist list, URL codebase)
  {
    object lobject = (object) world.elementAt(index);
    lobject.clear_object();
    // get_cur_element is read here, before get_next_element is called below.
    if (lobject.is_envmapped == false)
    {
      if (list.get_cur_element().equals("dino.asc"))
        textures[get_texture("textur1")] = new texture(codebase, "wood.jpg", 256, 256, 24);
    }
    lobject.load_object(codebase, list.get_next_element(), 1.5F, false);
    // Without a codebase the object goes to a fixed point in sector 3; with one it goes to another
    // fixed point, with no sector set.
    if (codebase == null)
    {
      lobject.place_obj_org(-205, 7.5F, -1);
      lobject.place_obj_into_sector(3);
    } else
    {
      lobject.place_obj_org(-25, 0, 75);
    }
    lobject.calc_normals(true, -1, -1);
  }

  public object get_object(int index)
  {
    return (object) world.elementAt(index);
  }
  public int get_texture(String name)
  {
    // Unknown names give -1.
    int index = -1;
    if (texture_list.containsKey(name))
      index = ((Integer) texture_list.get(name)).intValue();

    return index;
  }

  public int add_object(object lobject)
  {
    world.addElement(lobject);
    lobject.myWorld = this;
    // Returns the new object's index in the vector.
    return world.size() - 1;
  }

  /**
   * Steps the camera half a unit along one column of ship_mat, testing each world axis on its own
   * so that a blocked axis does not stop the others. On every path it returns false, so callers
   * see only the moved camera.
   */
  public boolean check_collision(int side)
  {
    float r_x = 0.5F;

    float[] pntx = new float[3];
    float[] line_x = new float[3];
    float[] line_y = new float[3];
    float[] line_z = new float[3];

    float ovx = ViewMatrix.bx;
    float ovy = ViewMatrix.by;
    float ovz = ViewMatrix.bz;

    // The ray origin is captured once, so every ray for every object starts at the camera position
    // from before this call.
    pntx[0] = ovx;
    pntx[1] = ovy;
    pntx[2] = ovz;

    float fakt = -1;

    if ((side & 1) == 1)
      fakt = 1;

    // Matrix column selected by the movement side
    int coord = 2 - ((side + 1) / 2 - 1);
    // Odd sides use fakt 1 and even sides -1; sides 1-2 select column 2, 3-4 column 1 and 5-6
    // column 0. For example, side 3 gives 4 / 2 - 1 = 1, so coord is 2 - 1 = 1.
    line_x[0] = ViewMatrix.ship_mat.mat[0][coord] * fakt;
    line_x[1] = 0;
    line_x[2] = 0;
    line_y[0] = 0;

    float auf = ViewMatrix.ship_mat.mat[1][coord];
    line_y[1] = auf * fakt;
    line_y[2] = 0;
    line_z[0] = 0;
    line_z[1] = 0;
    line_z[2] = ViewMatrix.ship_mat.mat[2][coord] * fakt;

    // Each ray becomes a unit vector along one world axis, pointing the way the step moves on that
    // axis; a zero component counts as positive.
    if (line_x[0] < 0)
      line_x[0] = -1F;
    else
      line_x[0] = 1F;

    if (line_y[1] < 0)
      line_y[1] = -1F;
    else
      line_y[1] = 1F;

    if (line_z[2] < 0)
      line_z[2] = -1F;
    else
      line_z[2] = 1F;

    boolean result = false;

    // Starts at 2, skipping clipped_polys and the portal object. Each is_main_world object applies
    // its own steps, so two such objects can move the camera twice.
    for (int i = 2; i < world.size(); i++)
    {
      object lobject = (object) world.elementAt(i);
      if (lobject.is_main_world)
      {
        // collide leaves its distance in last_t, so last_t must be read right after each call.
        boolean hit_x = lobject.collide(pntx, line_x);
        float dist_x = lobject.last_t;

        boolean hit_y = lobject.collide(pntx, line_y);
        float dist_y = lobject.last_t;

        boolean hit_z = lobject.collide(pntx, line_z);
        float dist_z = lobject.last_t;

        float VorverschiebungZ = 0;
        // With no hit the step goes ahead, clamped near the distance: with collide_range 2, dist_z
        // 2.2 and a step of 0.4, 2.2 - 0.4 = 1.8 < 2, so the step becomes 0.2.
        if (hit_z == false)
        {
          VorverschiebungZ = ViewMatrix.ship_mat.mat[2][coord] * r_x * fakt;

          // Shortens the step so the camera stops 3 units before the hit distance dist_z.
          if (dist_z - Math.abs(VorverschiebungZ) < config.collide_range)
          {
            if (VorverschiebungZ >= 0)
              VorverschiebungZ = dist_z - config.collide_range;
            else
              VorverschiebungZ = -(dist_z - config.collide_range);
          }
          ViewMatrix.bz += VorverschiebungZ;
        } else
        {
          // On a hit the camera is pushed by collide_range_pp - dist_z against the step direction,
          // but only when that gap exceeds collide_range - collide_range_pp.
          if (Math.abs(config.collide_range_pp - dist_z) > config.collide_range - config.collide_range_pp)
          {
            if (ViewMatrix.ship_mat.mat[2][coord] * r_x * fakt < 0)
              VorverschiebungZ = config.collide_range_pp - dist_z;
            else
              VorverschiebungZ = -(config.collide_range_pp - dist_z);
            ViewMatrix.bz += VorverschiebungZ;
          }
        }

        // Same rules as the z axis, applied to bx using row 0 of the column.
        float VorverschiebungX = 0;

        if (hit_x == false)
        {
          VorverschiebungX = ViewMatrix.ship_mat.mat[0][coord] * r_x * fakt;

          if (dist_x - Math.abs(VorverschiebungX) < config.collide_range)
          {
            if (VorverschiebungX >= 0)
              VorverschiebungX = dist_x - config.collide_range;
            else
              VorverschiebungX = -(dist_x - config.collide_range);
          }
          ViewMatrix.bx += VorverschiebungX;
        } else
        {
          if (Math.abs(config.collide_range_pp - dist_x) > config.collide_range - config.collide_range_pp)
          {
            if (ViewMatrix.ship_mat.mat[0][coord] * r_x * fakt < 0)
              VorverschiebungX = config.collide_range_pp - dist_x;
            else
              VorverschiebungX = -(config.collide_range_pp - dist_x);
            ViewMatrix.bx += VorverschiebungX;
          }
        }

        // Same rules again, applied to by using row 1 of the column.
        float VorverschiebungY = 0;

        if (hit_y == false)
        {
          VorverschiebungY = ViewMatrix.ship_mat.mat[1][coord] * r_x * fakt;

          if (dist_y - Math.abs(VorverschiebungY) < config.collide_range)
          {
            if (VorverschiebungY >= 0)
              VorverschiebungY = dist_y - config.collide_range;
            else
              VorverschiebungY = -(dist_y - config.collide_range);
          }
          ViewMatrix.by += VorverschiebungY;
        } else
        {
          if (Math.abs(config.collide_range_pp - dist_y) > config.collide_range - config.collide_range_pp)
          {
            if (ViewMatrix.ship_mat.mat[1][coord] * r_x * fakt < 0)
              VorverschiebungY = config.collide_range_pp - dist_y;
            else
              VorverschiebungY = -(config.collide_range_pp - dist_y);

            ViewMatrix.by += VorverschiebungY;
          }
        }
      }
    }

    return result;
  }

  public void process_polygons(float z, float clipcx_l, float clipcx_r, float clipcy_t, float clipcy_b, float fx, float fy)
  {
    // Both are emptied so this frame's polygons start again at index 0.
    VisList.clear_list();
    clipped_polys.clear_object();

    // The camera transform is prepared first, and the lights are transformed with it before any
    // object is processed.
    ViewMatrix.Prepare_Transform();
    Lights.local_trans_lights();
    Lights.global_trans_lights(ViewMatrix);

    // The sector lookup uses the object in slot 2, the first loaded one, at the camera's beo_
    // position.
    ViewSector = Portals.get_current_sector((object) world.elementAt(2), ViewMatrix.beo_bx, ViewMatrix.beo_by, ViewMatrix.beo_bz);

    // Slot 1, the portal object, is processed only with portal hidden-surface removal on; slot 0
    // is never transformed here.
    int start = 1;
    if (config.do_portal_hsr == false)
      start = 2;

    for (int pos = start; pos < world.size(); pos++)
    {
      float jz = z;
      // jz goes to trans_vertices: slot 2 gets z negated, and static objects get 0 below.
      if (pos == 2)
        jz = -jz;

      object lobject = (object) world.elementAt(pos);

      if (lobject.is_static) // no vertex animation for static objects
        jz = 0;

      if ((config.do_portal_hsr == false) || (lobject.one_sector_only == false) || (Portals.is_sector_visible(lobject, 0)) || (lobject.has_portals)) // Nur wenn Objekt entweder nicht an einen Sektor gekoppelt ist oder dieser im aktuellen Blickfeld liegt oder das Objekt Portale besitzt
      {
        lobject.trans_vertices(jz);

        // The portal object goes through process_portals instead of the per-object lighting,
        // culling and clipping path.
        if ((lobject.has_portals) && (config.do_portal_hsr))
        {
          Portals.process_portals(clipcx_l, clipcx_r, clipcy_t, clipcy_b);
        } else
        {
          lobject.do_lighting_culling_and_clipping(clipcx_l, clipcx_r, clipcy_t, clipcy_b, fx, fy);
        }
      }
    }

    // Sorts by ascending z_value; with sorting off, polygons stay in the order they were added.
    if (config.do_sorting)
      VisList.qsort(0, VisList.anzpoly);
  }
  public void draw(framebuffer fb)
  {
    scanlines_outside = 0;
    // anzpoly of -1 means no polygon was added this frame.
    if (VisList.anzpoly != -1)
    {
      if (config.wireframe == false)
      {
        // Polygons are drawn in VisList index order, so after sorting the lowest z_value is drawn
        // first.
        for (int pos = 0; pos <= VisList.anzpoly; pos++)
        {
          mapper.draw_shaded_polygon(VisList, pos, fb, this);
        }
      } else
      {
        for (int pos = 0; pos <= VisList.anzpoly; pos++)
        {
          mapper.draw_wireframe(VisList.vobj[pos], VisList.vnum[pos], fb);
        }
      }
    }
  }
}
