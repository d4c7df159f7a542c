/*
 * Reads a text level description, either from a URL relative to a base or from a local file, and
 * rebuilds a given object as a sectored world from it. The constructor loads the whole text into
 * one string. parse_file then makes two passes. The first walks the lines after the START( marker
 * through trunc_file and get_next_line, collecting sector names, doubled vertex coordinates,
 * per-sector bounding boxes and polygons as index ranges into shared fixed-size arrays. The second
 * feeds those polygons to the object, splitting ordinary ones into triangles and turning portal
 * polygons into portals between sectors; all parse arrays hold 100000 entries.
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
import java.util.Hashtable;

/**
 * All parse state lives in instance fields, and the constructor parses once. A second call to
 * parse_file would continue from the current fpos and counters rather than start over.
 */
public final class csloader
{

// ***********************************
// Die Fileverarbeitungsroutinen
// ***********************************

  private String  file;		// Zu ladendes File
  /**
   * Index into file of the next unread character; get_next_line advances it just past each newline
   * it consumes.
   */
  private int     fpos;		// position im File
  /**
   * Maps each sector name from a SECTOR line to its Integer number, assigned 0, 1, 2 and so on in
   * file order; a repeated name overwrites the earlier entry. Portal targets are resolved through
   * it only in the second pass, so a portal may name a sector defined further down.
   */
  private Hashtable secs;	// sector names
  /**
   * Total vertices read across all sectors, which is also the next free slot in xc, yc and zc.
   */
  private int     coordcount;	// Bisherige Anz Koordinaten
  /**
   * polyidx is the next free slot in polys; polycount is the number of polygons stored so far and
   * indexes every per-polygon array.
   */
  private int     polyidx, polycount; // Bisherige Anz Polygone
  private int     portalcount;  // Anz portale
  /**
   * Vertex coordinates after doubling, for all sectors in one sequence; polygons refer to them by
   * global index.
   */
  private float	  xc[],yc[],zc[];	// coords
  /**
   * Per-sector minimum corner, indexed by sector number and filled once a sector's vertex list
   * ends.
   */
  private float	  minxc[],minyc[],minzc[]; // bounding box fuer aktuellen sektor
  /**
   * Per-sector maximum corner, indexed like the minimum arrays.
   */
  private float	  maxxc[],maxyc[],maxzc[]; // bounding box fuer aktuellen sektor

  /**
   * Sector number of each polygon. The second pass detects sector changes from it, so a sector's
   * polygons must be contiguous, which reading one sector at a time ensures.
   */
  private int 	  sector[];	// zu welchem sektor gehoert poly
  /**
   * True when the line after the polygon's VERTICES line contained PORTAL.
   */
  private boolean is_portal[];	// ist portal
  /**
   * For a portal polygon, the number of the sector it was read in.
   */
  private int     portal_from[];	// portal ident
  /**
   * For a portal polygon, the target sector's name as text, looked up in secs in the second pass.
   */
  private String  portal_to[];		// portal dest
  /**
   * Flat list of global vertex indices for all polygons, back to back.
   */
  private int     polys[];		// Vertexindizees
  /**
   * First index into polys of each polygon's vertex list.
   */
  private int	  poly_start[];	// Anfgange
  /**
   * Last index into polys of each polygon's vertex list, inclusive, so a polygon has poly_end -
   * poly_start + 1 vertices.
   */
  private int     poly_end[];	// Enden
  /**
   * Receives the triangles, sector ranges and portals in the second pass.
   */
  private object  myObj;	// object

  /**
   * Stores the target, allocates every parse array, loads the file named world_2 and parses it at
   * once. myObj must be set before parse_file runs, because the second pass writes into it. A
   * level with more than 100000 vertices, polygons or polygon vertex indices overruns these
   * arrays.
   */
  public csloader (URL base_url, object build_obj)

  {
      myObj = build_obj;

      xc = new float[100000];
      yc = new float[100000];
      zc = new float[100000];

      minxc = new float[100000];
      minyc = new float[100000];
      minzc = new float[100000];

      maxxc = new float[100000];
      maxyc = new float[100000];
      maxzc = new float[100000];

      sector = new int[100000];
      is_portal = new boolean[100000];
      poly_start = new int[100000];
      poly_end = new int[100000];
      polys = new int[100000];
      portal_from = new int[100000];
      portal_to = new String[100000];

      // All counters start at zero, so the first vertex, polygon and sector get index 0.
      coordcount = 0; polycount = 0; portalcount = 0; polyidx = 0;  fpos = 0;

      secs = new Hashtable();

      // With a null base_url, load_file reads world_2 from the local file system. On a load error
      // the text is the word error, which holds no START( marker, so trunc_file empties it.
      file = load_file(base_url,"world_2");

      parse_file();
  }


  /**
   * Pass one fills the parse arrays from the text. Pass two, from the Converting message on,
   * empties myObj and its portal object and rebuilds them without rereading the text.
   */
  public void parse_file()


  {
    int zz1,zz2,idx;

    String s1,s2,line;
    float a,b,c;
    int vertices,limes,pos1,pos2,sec_count;

    sec_count = 0; line = "";

    float minx,maxx,miny,maxy,minz,maxz;

    // Corner slots for up to 13 polygon vertices, the largest count the triangle cases handle.
    float xxx0,xxx1,xxx2,xxx3,xxx4,xxx5,xxx6,xxx7,xxx8,xxx9,xxx10,xxx11,xxx12;
    float yyy0,yyy1,yyy2,yyy3,yyy4,yyy5,yyy6,yyy7,yyy8,yyy9,yyy10,yyy11,yyy12;
    float zzz0,zzz1,zzz2,zzz3,zzz4,zzz5,zzz6,zzz7,zzz8,zzz9,zzz10,zzz11,zzz12;

    System.out.println("Searching for START...");

    // After this the first line read is the one following the line that contains START(.
    trunc_file("START(");

    System.out.println("Found!");

    // Holds the value returned by the most recent add_triangle call. Sector triangle ranges are
    // built from it, and portal polygons leave it unchanged.
    int triangle_link=0;

    zz1 = 0; zz2 = 0;

    // Sentinels far outside the expected coordinates, so the first vertex replaces both minimum
    // and maximum.
    minx = 100000000000.0f; maxx = -100000000000.0f;
    miny = 100000000000.0f; maxy = -100000000000.0f;
    minz = 100000000000.0f; maxz = -100000000000.0f;

    // Runs until get_next_line reports !END!, which it returns once no newline remains after fpos.
    // Lines without SECTOR at this level are skipped.
    while (line.equals("!END!")==false) { // Bin noch nicht am Ende
	do { // 1.Durchlauf
	    line = get_next_line(); // Nächste Zeile
	    if (line.indexOf("SECTOR")!=-1) {
		// Resetting the extremes per sector keeps each bounding box limited to that sector's own
		// vertices.
		minx = 100000000000.0f; maxx = - 100000000000.0f;
		miny = 100000000000.0f; maxy = -100000000000.0f;
		minz = 100000000000.0f; maxz = -100000000000.0f;

		// The name is the text between the first and second single quotes: for SECTOR 'hall' ( it
		// is hall. A line with fewer than two quotes makes substring throw.
		zz1 = line.indexOf("'");	// Begrenzungszeichen
		zz2 = line.indexOf("'",zz1+1);
		s1  = line.substring(zz1+1,zz2);

		System.out.println("Sector no. "+sec_count+" has name "+s1);

		// The stored number is the sector's position in the file. sec_count then counts sectors,
		// so sec_count-1 is the current sector below.
		secs.put(s1,new Integer(sec_count)); sec_count++;

		// limes keeps the global index of this sector's first vertex. Polygon vertex numbers in
		// the file are relative to the sector, and limes is added to them.
		limes = coordcount; // erster Vertex dieses Sektors
		// Reads vertex lines until a line containing POLYGON; lines without VERTEX in between are
		// ignored.
		do { // Solange in diesem Sektor BEarbeiten
		    line = get_next_line();
		    if (line.indexOf("VERTEX")!=-1) {
			// Takes the text between the first ( and the next ), then splits it at the first two
			// commas into x, y and z.
			pos1 = line.indexOf("(");
			pos2 = line.indexOf(")",pos1+1);
			s2 = line.substring(pos1+1,pos2);
			pos1 = 0;
			pos2 = s2.indexOf(",");
			// Each coordinate is doubled as it is read: VERTEX (1.5,-2,0) is stored as 3, -4, 0. A
			// value Float.valueOf cannot parse throws NumberFormatException.
			a = 2*Float.valueOf(s2.substring(pos1,pos2)).floatValue();
			pos1 = pos2+1; pos2 = s2.indexOf(",",pos1);
			b = 2*Float.valueOf(s2.substring(pos1,pos2)).floatValue();
			pos1 = pos2+1;
			c = 2*Float.valueOf(s2.substring(pos1)).floatValue();
			xc[coordcount] = a;	// Finden BOUNDARIES
			yc[coordcount] = b;     //
			zc[coordcount] = c;     //

			// Widens this sector's running box to include the new vertex.
			if (a<minx) minx = a;
			if (a>maxx) maxx = a;
			if (b<miny) miny = b;
			if (b>maxy) maxy = b;
			if (c<minz) minz = c;
			if (c>maxz) maxz = c;


			coordcount++;
		    }
		} while (line.indexOf("POLYGON")==-1);

		// The box is stored under the current sector number once its vertex list has ended at the
		// POLYGON line.
		maxxc[sec_count-1] = maxx;
		maxyc[sec_count-1] = maxy;
		maxzc[sec_count-1] = maxz;

		minxc[sec_count-1] = minx;
		minyc[sec_count-1] = miny;
		minzc[sec_count-1] = minz;

		// gi false means the line already in hand is examined again instead of reading a new one.
		// It is cleared after a polygon whose next line was not PORTAL.
		boolean gi = true;

		// Polygon lines are read until a line containing LIGHT. Because gi is true on entry, the
		// POLYGON line itself is read past first.
		while (line.indexOf("LIGHT")==-1) {
		    // Only the read is conditional. gi is set back to true on every pass, so a held line
		    // is reused exactly once.
		    if (gi) line = get_next_line(); gi = true;
		    if (line.indexOf("VERTICES")!=-1) {
			// Locates the parenthesis after the word VERTICES and keeps the list up to and
			// including the closing ): VERTICES (0,1,2,3) leaves 0,1,2,3).
			pos1 = line.indexOf("VERTICES");
			pos1 = line.indexOf("(",pos1); pos2 = line.indexOf(")",pos1+1);
			line = line.substring(pos1+1,pos2+1);
			pos1 = 0;
			boolean finish = false;
			// This polygon's indices begin at the current end of polys.
			poly_start[polycount] = polyidx;
			// Each number ends at the next comma or, for the last one, at the closing ). For
			// 0,1,2,3) the cuts fall at 1, 3, 5 and 7; pos1 then reaches 8, the length, and the
			// loop stops with four indices.
			while (finish==false) {
			    pos2 = line.indexOf(",",pos1);
			    if (pos2==-1) pos2 = line.indexOf(")",pos1);
			    vertices = Integer.valueOf(line.substring(pos1,pos2).trim()).intValue();
			    // Turns the sector-relative number into a global vertex index: with limes 40,
			    // vertex 2 becomes 42.
			    polys[polyidx] = vertices+limes;
			    polyidx++; pos1 = pos2+1;
			    if (pos1>=line.length()) finish = true;
			}
			// poly_end is inclusive, the index of the last entry just written.
			poly_end[polycount] = polyidx-1;
			sector[polycount] = sec_count-1;
			// The line after a VERTICES line decides whether the polygon is a portal, so one line
			// of look-ahead is always taken here.
			line = get_next_line();
			if (line.indexOf("PORTAL")!=-1) { // Ist Polygon Portal ?
			    zz1 = line.indexOf("'");	// Begrenzungszeichen
			    zz2 = line.indexOf("'",zz1+1);
			    // The target sector name again lies between the first two single quotes. Only the
			    // name is kept, because the target may not have a number yet.
			    s1 = line.substring(zz1+1,zz2);
			    is_portal[polycount] = true;
			    portal_from[polycount] = sec_count-1;
			    portal_to[polycount] = s1;
			} else { gi = false; is_portal[polycount] = false; } // Kein Portal, Zeile erneut auswerten

			// polycount rises for portals and ordinary polygons alike, so both share the
			// per-polygon arrays.
			polycount++;

		    }
		}

	    }
	} while(line.equals("!END!")==false);

    }
    // From here the collected arrays are turned into the object's data; nothing below reads the
    // text.
    int lp;


    float px,py,pz; // vertex


    System.out.println("Converting into object...");

    // Both the world object and the portal object are emptied before rebuilding, so earlier level
    // content is dropped.
    myObj.clear_object();
    myObj.myWorld.Portals.portals_obj.clear_object();


    // These extremes are reset again at each sector change. Their values at the moment a sector
    // changes become that sector's point range.
    myObj.lowest_pos = 99999999;
    myObj.highest_pos = 0;

    // Fresh containers of 100000 entries each for the object's vertices, the portal vertices and
    // the per-triangle data.
    myObj.obj_vectors = new vectors(100000);
    myObj.myWorld.Portals.portals_obj.obj_vectors = new vectors(100000);

    myObj.points = new int[100000][3];
    myObj.texture = new int[100000];
    myObj.bumpmap = new int[100000];
    myObj.basemap = new int[100000];

    myObj.sector = new int[100000];

    // csec is the sector of the previous polygon; -99 marks that no polygon has been handled yet.
    int csec,xidx; csec = -99;
    float xa,xb,ya,yb,za,zb;

    // Walks the polygons in the order they were read, so sectors come in file order.
    for (lp=0;lp<polycount;lp++) {

	// A change of sector closes the previous one and opens the next.
	if (csec!=sector[lp]) {
	    if (csec!=-99) {
		// The previous sector's point range is taken from lowest_pos and highest_pos as they stand
		// after its last polygon.
		myObj.sector_start_point[csec] = myObj.lowest_pos;     // Start of sector
		myObj.sector_end_point[csec] = myObj.highest_pos;      // End of sector
		// The new sector's triangles start one past the last value add_triangle returned, and that
		// last value ends the previous sector: with triangle_link 57 they are 58 and 57.
		myObj.sector_start_poly[sector[lp]] = triangle_link+1;   // Start of polygons
		myObj.sector_end_poly[csec] = triangle_link;           // End of polygons

		ya = 100000000000.0f; yb = -100000000000.0f;
		xa = 100000000000.0f; xb = -100000000000.0f;
		za = 100000000000.0f; zb = -100000000000.0f;


		// Counts each sector closed at a change; the last one is counted after the loop.
		myObj.myWorld.Portals.anz_sectors++;
	    } else {
	    	// The first sector's triangle range starts at 0.
	    	myObj.sector_start_poly[sector[lp]] = 0;           	// NULL für 1.Sektor
	    }
	    // Resets the extremes so the new sector's point range is measured on its own.
	    myObj.lowest_pos = 9999999; myObj.highest_pos = -1;
	}

	// Copies the sector's box into the portal bounding table in the order min x, max x, min y, max
	// y, min z, max z. The same values are rewritten for every polygon of the sector.
	myObj.myWorld.Portals.bounding[sector[lp]][0] = minxc[sector[lp]];
	myObj.myWorld.Portals.bounding[sector[lp]][1] = maxxc[sector[lp]];
	myObj.myWorld.Portals.bounding[sector[lp]][2] = minyc[sector[lp]];
	myObj.myWorld.Portals.bounding[sector[lp]][3] = maxyc[sector[lp]];
	myObj.myWorld.Portals.bounding[sector[lp]][4] = minzc[sector[lp]];
	myObj.myWorld.Portals.bounding[sector[lp]][5] = maxzc[sector[lp]];

	// idx is the number of vertices in this polygon, from its inclusive start and end.
	csec = sector[lp]; idx = poly_end[lp]-poly_start[lp]+1;



	// Ordinary polygons become triangles. A portal polygon adds no triangles and leaves
	// triangle_link as it was.
	if (is_portal[lp]==false) {

	    // Fall: 3 Punkte
	    if (idx==3) {
		// The triangle takes corners in the order 2, 1, 0 with texture coordinates 0 0, 256 0 and
		// 256 256, then the constant 11 and the polygon's sector.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];

		// Only the return value of a polygon's last add_triangle call is kept in triangle_link.
		triangle_link = myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					       xxx0,yyy0,zzz0,256.0f,256.0f,
					       11,sector[lp]);
	    }

	    // Fall: 4 Punkte
	    if (idx==4) {
		// Four corners give two triangles, 2-1-0 and 0-3-2. Every case below emits vertex count
		// minus two triangles. A count outside 3 to 13 matches no case and adds nothing.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					       xxx3,yyy3,zzz3,0.0f,256.0f,
					       xxx2,yyy2,zzz2,0.0f,0.0f,
					       11,sector[lp]);
	    }

	    // Fall: 5 Punkte
	    if (idx==5) {
		// Five corners: 2-1-0, 0-3-2 and 0-4-3.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					       xxx4,yyy4,zzz4,0.0f,256.0f,
					       xxx3,yyy3,zzz3,256.0f,0.0f,
					       11,sector[lp]);
	    }

	    // Fall: 6 Punkte
	    if (idx==6) {
		// Six corners: after the first two, 0-5-3 and 5-4-3 use the last corner as a shared point.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx5,yyy5,zzz5,256.0f,256.0f,
					       xxx4,yyy4,zzz4,0.0f,256.0f,
					       xxx3,yyy3,zzz3,256.0f,0.0f,
					       11,sector[lp]);
	    }

	    // Fall: 7 Punkte
	    if (idx==7) {
		// Seven corners: the triangles after the third share corner 6.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx6,yyy6,zzz6,256.0f,256.0f,
					     xxx4,yyy4,zzz4,0.0f,256.0f,
					     xxx3,yyy3,zzz3,256.0f,0.0f,
					     11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx6,yyy6,zzz6,256.0f,256.0f,
					       xxx5,yyy5,zzz5,0.0f,256.0f,
					       xxx4,yyy4,zzz4,256.0f,0.0f,
					       11,sector[lp]);
	    }

	    // Fall: 8 Punkte
	    if (idx==8) {
		// Eight corners: six triangles, the last four sharing corner 7.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx7,yyy7,zzz7,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx7,yyy7,zzz7,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx7,yyy7,zzz7,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx7,yyy7,zzz7,256.0f,256.0f,
					     xxx6,yyy6,zzz6,0.0f,256.0f,
					     xxx5,yyy5,zzz5,256.0f,0.0f,
					     11,sector[lp]);
	    }

	    // Fall: 9 Punkte
	    if (idx==9) {
		// Nine corners: seven triangles, and from the third on they share corner 8.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];
		xxx8 = xc[polys[poly_start[lp]+8]]; yyy8 = yc[polys[poly_start[lp]+8]]; zzz8 = zc[polys[poly_start[lp]+8]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx8,yyy8,zzz8,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx8,yyy8,zzz8,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx8,yyy8,zzz8,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx5,yyy5,zzz5,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx8,yyy8,zzz8,256.0f,256.0f,
					     xxx7,yyy7,zzz7,0.0f,256.0f,
					     xxx6,yyy6,zzz6,256.0f,0.0f,
					     11,sector[lp]);


	    }

	    // Fall: 10 Punkte
	    if (idx==10) {
		// Ten corners: eight triangles; the third is 0-8-3 and the rest share corner 9.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];
		xxx8 = xc[polys[poly_start[lp]+8]]; yyy8 = yc[polys[poly_start[lp]+8]]; zzz8 = zc[polys[poly_start[lp]+8]];
		xxx9 = xc[polys[poly_start[lp]+9]]; yyy9 = yc[polys[poly_start[lp]+9]]; zzz9 = zc[polys[poly_start[lp]+9]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx9,yyy9,zzz9,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx9,yyy9,zzz9,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx9,yyy9,zzz9,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx5,yyy5,zzz5,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx9,yyy9,zzz9,256.0f,256.0f,
					  xxx7,yyy7,zzz7,0.0f,256.0f,
					  xxx6,yyy6,zzz6,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx9,yyy9,zzz9,256.0f,256.0f,
					     xxx8,yyy8,zzz8,0.0f,256.0f,
					     xxx7,yyy7,zzz7,256.0f,0.0f,
					     11,sector[lp]);
	    }

	    // Fall: 11 Punkte
	    if (idx==11) {
		// Eleven corners: nine triangles; after 0-8-3 the rest share corner 10.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];
		xxx8 = xc[polys[poly_start[lp]+8]]; yyy8 = yc[polys[poly_start[lp]+8]]; zzz8 = zc[polys[poly_start[lp]+8]];
		xxx9 = xc[polys[poly_start[lp]+9]]; yyy9 = yc[polys[poly_start[lp]+9]]; zzz9 = zc[polys[poly_start[lp]+9]];
		xxx10 = xc[polys[poly_start[lp]+10]]; yyy10 = yc[polys[poly_start[lp]+10]]; zzz10 = zc[polys[poly_start[lp]+10]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx5,yyy5,zzz5,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					  xxx7,yyy7,zzz7,0.0f,256.0f,
					  xxx6,yyy6,zzz6,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx7,yyy7,zzz7,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx10,yyy10,zzz10,256.0f,256.0f,
					     xxx9,yyy9,zzz9,0.0f,256.0f,
					     xxx8,yyy8,zzz8,256.0f,0.0f,
					     11,sector[lp]);
	    }

	    // Fall: 12 Punkte
	    if (idx==12) {
		// Twelve corners: ten triangles; after 0-8-3 the rest share corner 11.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];
		xxx8 = xc[polys[poly_start[lp]+8]]; yyy8 = yc[polys[poly_start[lp]+8]]; zzz8 = zc[polys[poly_start[lp]+8]];
		xxx9 = xc[polys[poly_start[lp]+9]]; yyy9 = yc[polys[poly_start[lp]+9]]; zzz9 = zc[polys[poly_start[lp]+9]];
		xxx10 = xc[polys[poly_start[lp]+10]]; yyy10 = yc[polys[poly_start[lp]+10]]; zzz10 = zc[polys[poly_start[lp]+10]];
		xxx11 = xc[polys[poly_start[lp]+11]]; yyy11 = yc[polys[poly_start[lp]+11]]; zzz11 = zc[polys[poly_start[lp]+11]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx5,yyy5,zzz5,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx7,yyy7,zzz7,0.0f,256.0f,
					  xxx6,yyy6,zzz6,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx7,yyy7,zzz7,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					  xxx9,yyy9,zzz9,0.0f,256.0f,
					  xxx8,yyy8,zzz8,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx11,yyy11,zzz11,256.0f,256.0f,
					     xxx10,yyy10,zzz10,0.0f,256.0f,
					     xxx9,yyy9,zzz9,256.0f,0.0f,
					     11,sector[lp]);
	    }

	    // Fall: 13 Punkte
	    if (idx==13) {
		// Thirteen corners: eleven triangles; after 0-8-3 the rest share corner 12.
		xxx0 = xc[polys[poly_start[lp]]]; yyy0 = yc[polys[poly_start[lp]]]; zzz0 = zc[polys[poly_start[lp]]];
		xxx1 = xc[polys[poly_start[lp]+1]]; yyy1 = yc[polys[poly_start[lp]+1]]; zzz1 = zc[polys[poly_start[lp]+1]];
		xxx2 = xc[polys[poly_start[lp]+2]]; yyy2 = yc[polys[poly_start[lp]+2]]; zzz2 = zc[polys[poly_start[lp]+2]];
		xxx3 = xc[polys[poly_start[lp]+3]]; yyy3 = yc[polys[poly_start[lp]+3]]; zzz3 = zc[polys[poly_start[lp]+3]];
		xxx4 = xc[polys[poly_start[lp]+4]]; yyy4 = yc[polys[poly_start[lp]+4]]; zzz4 = zc[polys[poly_start[lp]+4]];
		xxx5 = xc[polys[poly_start[lp]+5]]; yyy5 = yc[polys[poly_start[lp]+5]]; zzz5 = zc[polys[poly_start[lp]+5]];
		xxx6 = xc[polys[poly_start[lp]+6]]; yyy6 = yc[polys[poly_start[lp]+6]]; zzz6 = zc[polys[poly_start[lp]+6]];
		xxx7 = xc[polys[poly_start[lp]+7]]; yyy7 = yc[polys[poly_start[lp]+7]]; zzz7 = zc[polys[poly_start[lp]+7]];
		xxx8 = xc[polys[poly_start[lp]+8]]; yyy8 = yc[polys[poly_start[lp]+8]]; zzz8 = zc[polys[poly_start[lp]+8]];
		xxx9 = xc[polys[poly_start[lp]+9]]; yyy9 = yc[polys[poly_start[lp]+9]]; zzz9 = zc[polys[poly_start[lp]+9]];
		xxx10 = xc[polys[poly_start[lp]+10]]; yyy10 = yc[polys[poly_start[lp]+10]]; zzz10 = zc[polys[poly_start[lp]+10]];
		xxx11 = xc[polys[poly_start[lp]+11]]; yyy11 = yc[polys[poly_start[lp]+11]]; zzz11 = zc[polys[poly_start[lp]+11]];
		xxx12 = xc[polys[poly_start[lp]+12]]; yyy12 = yc[polys[poly_start[lp]+12]]; zzz12 = zc[polys[poly_start[lp]+12]];

		myObj.add_triangle(xxx2,yyy2,zzz2,0.0f,0.0f,xxx1,yyy1,zzz1,256.0f,0.0f,
					  xxx0,yyy0,zzz0,256.0f,256.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  xxx2,yyy2,zzz2,0.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx0,yyy0,zzz0,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx4,yyy4,zzz4,0.0f,256.0f,
					  xxx3,yyy3,zzz3,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx5,yyy5,zzz5,0.0f,256.0f,
					  xxx4,yyy4,zzz4,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx6,yyy6,zzz6,0.0f,256.0f,
					  xxx5,yyy5,zzz5,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx7,yyy7,zzz7,0.0f,256.0f,
					  xxx6,yyy6,zzz6,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx8,yyy8,zzz8,0.0f,256.0f,
					  xxx7,yyy7,zzz7,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx9,yyy9,zzz9,0.0f,256.0f,
					  xxx8,yyy8,zzz8,256.0f,0.0f,
					  11,sector[lp]);
		myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					  xxx10,yyy10,zzz10,0.0f,256.0f,
					  xxx9,yyy9,zzz9,256.0f,0.0f,
					  11,sector[lp]);
		triangle_link = myObj.add_triangle(xxx12,yyy12,zzz12,256.0f,256.0f,
					       xxx11,yyy11,zzz11,0.0f,256.0f,
					       xxx10,yyy10,zzz10,256.0f,0.0f,
					       11,sector[lp]);
	    }

    	} else { // else is_portal

	    // A portal is built from its first four vertices, in file order; any further vertices are
	    // not used.
	    xa = xc[polys[poly_start[lp]]]; ya = yc[polys[poly_start[lp]]]; za = zc[polys[poly_start[lp]]];
	    xb = xc[polys[poly_start[lp]+1]]; yb = yc[polys[poly_start[lp]+1]]; zb = zc[polys[poly_start[lp]+1]];
	    a= xc[polys[poly_start[lp]+2]]; b= yc[polys[poly_start[lp]+2]]; c= zc[polys[poly_start[lp]+2]];
	    px = xc[polys[poly_start[lp]+3]]; py = yc[polys[poly_start[lp]+3]]; pz = zc[polys[poly_start[lp]+3]];

	    // A return of -1 is taken to mean the point is not stored yet. It is then appended at
	    // anz_coords with sector -1 and the count grows; otherwise the returned index is used as
	    // is.
	    xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.check_coords(xa,ya,za,0.0f,-1);

	    if (xidx==-1) {
		xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords;
		myObj.myWorld.Portals.portals_obj.obj_vectors.x_org[xidx] = xa;
		myObj.myWorld.Portals.portals_obj.obj_vectors.y_org[xidx] = ya;
		myObj.myWorld.Portals.portals_obj.obj_vectors.z_org[xidx] = za;
		myObj.myWorld.Portals.portals_obj.obj_vectors.vertex_sector[xidx] = -1;
		myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
	    }

	    // The corner's index is handed to the portal builder. All four add_coord calls are made
	    // before set_portal_attributes and build_new_portal.
	    myObj.myWorld.Portals.add_coord(xidx);

	    xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.check_coords(xb,yb,zb,0.0f,-1);

	    if (xidx==-1) {
		xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords;
		myObj.myWorld.Portals.portals_obj.obj_vectors.x_org[xidx] = xb;
		myObj.myWorld.Portals.portals_obj.obj_vectors.y_org[xidx] = yb;
		myObj.myWorld.Portals.portals_obj.obj_vectors.z_org[xidx] = zb;
		myObj.myWorld.Portals.portals_obj.obj_vectors.vertex_sector[xidx] = -1;
		myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
	    }

	    myObj.myWorld.Portals.add_coord(xidx);

	    // The same lookup-or-append step for the third corner, then the fourth below.
	    xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.check_coords(a,b,c,0.0f,-1);
	    if (xidx==-1) {
		xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords;
		myObj.myWorld.Portals.portals_obj.obj_vectors.x_org[xidx] = a;
		myObj.myWorld.Portals.portals_obj.obj_vectors.y_org[xidx] = b;
		myObj.myWorld.Portals.portals_obj.obj_vectors.z_org[xidx] = c;
		myObj.myWorld.Portals.portals_obj.obj_vectors.vertex_sector[xidx] = -1;
		myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
	    }

	    myObj.myWorld.Portals.add_coord(xidx);

	    xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.check_coords(px,py,pz,0.0f,-1);
	    if (xidx==-1) {
		xidx = myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords;
		myObj.myWorld.Portals.portals_obj.obj_vectors.x_org[xidx] = px;
		myObj.myWorld.Portals.portals_obj.obj_vectors.y_org[xidx] = py;
		myObj.myWorld.Portals.portals_obj.obj_vectors.z_org[xidx] = pz;
		myObj.myWorld.Portals.portals_obj.obj_vectors.vertex_sector[xidx] = -1;
		myObj.myWorld.Portals.portals_obj.obj_vectors.anz_coords++;
	    }

	    myObj.myWorld.Portals.add_coord(xidx);

	    // The target name is resolved to its sector number here. A name that no SECTOR line
	    // defined gives null from secs, and the unboxing throws NullPointerException.
	    myObj.myWorld.Portals.set_portal_attributes(portal_from[lp],((Integer)(secs.get(portal_to[lp]))).intValue(),
						   myObj.myWorld.Portals.portals_obj);
	    // Builds the portal from the four corners and the attributes just set.
	    myObj.myWorld.Portals.build_new_portal();
	}

    }

    // Closes the last sector, which no sector change in the loop closed. With no polygons at all,
    // csec is still -99 and these writes throw ArrayIndexOutOfBoundsException.
    myObj.sector_start_point[csec] = myObj.lowest_pos;           	// Start of sector
    myObj.sector_end_point[csec] = myObj.highest_pos;          	// End of sector
    myObj.sector_end_poly[csec] = triangle_link;           		// End of polygons

    // Counts the last sector, so anz_sectors ends as the number of sectors that had at least one
    // polygon.
    myObj.myWorld.Portals.anz_sectors++;


    // Einen Sektor nach dem bisher beobachteten UNendlich Setzen


    myObj.sector_start_point[csec+1] = myObj.obj_vectors.anz_coords+1;
    // The entry after the last sector gets point bounds one past the vertex count and a triangle
    // start one past the last link, beyond every filled index.
    myObj.sector_end_point[csec+1] = myObj.obj_vectors.anz_coords+1;
    myObj.sector_start_poly[csec+1]=triangle_link+1;


    // Runs once all triangles, sector ranges and portals are in place.
    myObj.calc_obj_center();
    myObj.set_culling(false);
    myObj.set_this_as_world();
    myObj.calc_normals(false,-1,-1);

    System.out.println("Default-Level replaced with:");
    System.out.println("Vertices: "+myObj.obj_vectors.anz_coords);
    // Prints the last add_triangle return value, not polycount, under the Polygons label.
    System.out.println("Polygons: "+triangle_link);
    System.out.println("Portals : "+myObj.myWorld.Portals.anz_portals);
    // sec_count includes sectors that had no polygons, unlike anz_sectors.
    System.out.println("Sectors : "+(sec_count));

  }

// ************************************************************
// Diese Routine liest die File aus einem Netzwerkobjekt bzw. lokal ein !
// ************************************************************
  public String load_file(URL base_url,String filename)
  {
      // Returns the whole text of filename, or the word error when loading fails. len tracks bytes
      // or lines read, and a negative value marks an error.
      int len=0; String s=""; InputStream Instream;
      // Network data goes into a buffer that grows in steps of 500000 bytes, with buflen counting
      // the steps.
      byte[] buf;  buf = new byte[500000];
      int buflen,i,cnt; buflen = 1; s="";
      if (base_url!=null)
	  {
	      try {
		  // The name is resolved relative to base_url, so a base that ends in a directory path
		  // loads the file from that directory.
		  Instream = new URL(base_url,filename).openStream();
		  i = 0; cnt=0; System.err.println("Loading file "+filename);
		  while(cnt!=-1)
		      {
			  // Each read fills at most the space left in the current buffer, starting at offset
			  // i.
			  cnt = Instream.read(buf,i,(500000*buflen)-i);
			  // At end of stream read returns -1, which this line also adds, so i ends one below
			  // the byte total; len = i + 1 below restores it. For 1200 bytes, i becomes 1199 and
			  // len 1200.
			  i+=cnt;
			  // When the buffer is exactly full, a larger one is made: after 500000 bytes buflen
			  // becomes 2 and the new buffer holds 1000000.
			  if ((cnt!=-1)&&(i>=(500000*buflen)))
			      {
				  buflen++;
				  byte[] buff = new byte[500000*buflen];
				  // The old content is copied into the larger array.
				  System.arraycopy(buf,0,buff,0,500000*(buflen-1)); buf = buff;
				  System.out.println("Expanding buffers..."+(500000*buflen)+" bytes");
			      }
		      }
		  len=i+1; Instream.close();

		  StringBuffer pBuffer = new StringBuffer();
		  // Each byte becomes one char, with no character set decoding.
		  for(int lp=0;lp<len;lp++) pBuffer.append((char)buf[lp]);
		  s = pBuffer.toString();
	      } catch (MalformedURLException e) {
		  // A negative len marks the failure, so the final check returns error.
		  len = -1;
		  System.out.println("Error loading file: "+e.toString());
	      } catch (IOException e) {
		  len = -2;
		  System.out.println("Error loading file: "+e.toString());
	      }
	  }
      else
	  {
	      try {
		System.err.println("Loading file "+filename);
	        InputStreamReader in_stream;
	        BufferedReader buffer;
		StringBuffer pBuffer = new StringBuffer();

		// Without a base URL the name is a path in the local file system, relative to the working
		// directory.
		File f = new File(filename);

		in_stream = new FileReader(f);
                buffer = new BufferedReader(in_stream);

		// ready() decides when to stop. Each line gets a newline appended, so get_next_line finds
		// one after every line, including the last.
		while (buffer.ready())
		    {
                        // Here len counts lines; it only serves the error check.
                        len++;
			pBuffer.append(buffer.readLine()+"\n");
		    }
		buffer.close(); in_stream.close();
		s = pBuffer.toString();
		  } catch (FileNotFoundException e) {
		      System.out.println("Inputfile not found!");
		      len = -1;
		  } catch (IOException e) {
		      System.out.println("Couldn't read from file!");
		      len = -2;
		  }
	  }
	// An empty but readable file keeps len at 0 and returns an empty string rather than error.
	if (len<0) s="error"; return(s);
  }


// ***************************************************
// Auf dem gefüllten Array funktionen ausführen usw.
// ***************************************************


  public String get_next_line()
  {
      // Returns the text from fpos up to the next newline, without it, and moves fpos past that
      // newline. An empty line gives an empty string. !END! comes back when fpos is at the end or
      // no newline follows, so text after the last newline is never returned.
      String s1;

      s1 = "";

      if (fpos<file.length())
	{
	    int f = file.indexOf("\n",fpos);
	    if (f!=-1) { s1 = file.substring(fpos,f); fpos = f + 1; }
	    else s1 = "!END!";
	} else s1 = "!END!";

      return(s1);
  }

  public void trunc_file(String line)
  { // Schneidet das File bis einschliesslich der Zeile mit dem übergebenen Text ab !
      // If the text or a newline after it is missing, file becomes empty and the next
      // get_next_line returns !END!. fpos is left as is; parse_file calls this before any line is
      // read, while fpos is 0.
      int f;
      f = file.indexOf(line); if (f==-1) { file = ""; return; }
      f = file.indexOf("\n",f); if (f==-1) { file = ""; return; }
      file = file.substring(f+1);
  }

}
