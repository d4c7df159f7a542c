/**
 * Portal table and per-frame visibility state. Arrays of 32 are indexed by portal number;
 * portals_used, is_visible, vis_sectors and only_portal also hold 32 entries and are indexed by
 * position in this frame's visible list, so is_visible[k] belongs to portal portals_used[k].
 */
public final class portals
{
	int		anz_portals;	// Anzahl aktueller Portale.
	int		anz_sectors;	// Anzahl Sektoren
	int		max_portals;
	int		used;			// Die aktuelle Anzahl sichtbarer Portale.
	
	world	myWorld;		// Referenz auf Welt-Objekt.
	object	portals_obj;
	
	int[][]	coords;
	int[]	anz_coords;
	boolean[]	is_visible;	// Bereits durch Clipping gegangen?
	
	int[]	from_sector;
	int[]	to_sector;
	
	int[]	portals_used;	// Liste aller verwendeten Portale im jeweiligen Frame.
	float[]	lowx;
	float[]	lowy;
	float[]	highx;
	float[]	highy;
	
	object[]	portal_obj;
	
	int[]	vis_sectors;	// Liste aller sichtbaren Sektoren
	int[]	only_portal;	// Welche(s) Portal(e) führt/führen in den jeweiligen Sektor
	int		anz_vis_sectors;
	public float[][]	bounding;
	
	private int[] cur_sectors;

	public portals(world world)
	{
		myWorld = world;
		portals_obj = new object(8);
		
		coords = new int[config.max_portals][config.max_portal_coords];
		anz_coords = new int[config.max_portals];
		from_sector = new int[config.max_portals];
		to_sector = new int[config.max_portals];
		
		portals_used = new int[config.max_portals];
		
		is_visible = new boolean[config.max_portals];
		vis_sectors = new int[config.max_portals];
		only_portal = new int[config.max_portals];
		lowx = new float[config.max_portals];
		lowy = new float[config.max_portals];
		highx = new float[config.max_portals];
		highy = new float[config.max_portals];
		cur_sectors = new int[32];
		portal_obj = new object[config.max_portals];
		
		max_portals = config.max_portals;	// Initialwert.
		
		anz_portals = 0;
		used = 0;
		anz_vis_sectors = 0;

		bounding = new float[32][6];
		
		for (int a=0;a<anz_portals;a++)	// Alle Portale auf default-Geometrie zurücksetzen
		{
			anz_coords[a]=0;
		}
	}

	/**
	 * Fills slot anz_portals, the portal being built, so it and add_coord must run before
	 * build_new_portal advances the counter. Past the limit there is no slot, and the portal is
	 * dropped.
	 */
	public void set_portal_attributes(int from_sect_nr, int to_sect_nr, object src_obj)
	{
		if (anz_portals == max_portals) return;
		from_sector[anz_portals]	= from_sect_nr;
		to_sector[anz_portals] 		= to_sect_nr;
		portal_obj[anz_portals]		= src_obj;
	}
	
	public void build_new_portal()
	{
		// At the limit the counter stays where it is and only a warning is printed.
		if (anz_portals < max_portals)
		{
			anz_portals++;
		}
		else System.out.println("Warning: Maximum number of portals reached: "+anz_portals);
	}
	
	public void add_coord(int vecnum)
	{
		if (anz_portals == max_portals) return;
		// A portal keeps at most 8 corner indices, the width of a coords row; further corners are
		// dropped with a message.
		if (anz_coords[anz_portals] < config.max_portal_coords)
		{
			// process_portals reads corners 0, 1 and 2 to build the normal, so every portal needs
			// at least three corners.
			coords[anz_portals][anz_coords[anz_portals]] = vecnum;
			anz_coords[anz_portals]++;
		} else {
			System.out.println("Error: Portal "+anz_portals+" too complex!");
		}
	}
	
	/**
	 * Liefert true, sobald die projizierte OBB des Objekts ein
	 * sichtbares Portal in ihren Sektor überlappt.
	 */
	public boolean test_obb_against_portals(object the_object, float x, float y, float xadd, float yadd)
	{
			boolean culled = false;
            
            vectors temp_vectors = the_object.obj_vectors;

			// Wenn keine OBB vorhanden oder Wenn Culling nicht erwünscht,
			// dann einfach Default nehmen
			if (!config.use_obb || !the_object.has_bb || !config.use_frustum_culling) 
				return culled;

            int obb_start = the_object.obb_start;
            // obb_end is inclusive in the object, so one is added to get an exclusive bound and
            // anz_points as the count.
            int obb_end = the_object.obb_end+1;
            
            int clip_at_port = the_object.clip_at_portal;
            int anz_points = obb_end-obb_start;
            
            boolean one_sector = the_object.one_sector_only;

			// Optimierung: Führt nur ein Portal in den Sektor, nur gegen dieses prüfen,
			// ansonsten gegen alle sichtbaren Portale:
			int pstart = 0,pend = used;
			
			// clip_at_port comes from only_portal and is a position in portals_used, so this
			// narrows the loop to that single list entry.
			if ((clip_at_port != -1) && one_sector)
			{
				pstart = clip_at_port;
				pend = clip_at_port+1;	
			}

			for (int port=pstart;port<pend;port++)
			{
				int xl=0,xh=0,yl=0,yh=0;

				for (int pc=obb_start;pc<obb_end;pc++)
				{
					// Same projection as in process_portals, with the screen centre passed in as x
					// and y.
					float ooz0 = 1/temp_vectors.z_tr[pc];

					float x0 = xadd*(temp_vectors.x_tr[pc]*ooz0)+x;
					float y0 = yadd*(temp_vectors.y_tr[pc]*ooz0)+y;

					int vec_sect = temp_vectors.vertex_sector[pc];
					int temp = portals_used[port];

					// Points in other sectors, or against a portal not yet marked visible, add to
					// no counter, so they keep the box from counting as wholly on one side.
					if ((to_sector[temp] == vec_sect) && is_visible[port])
					{
						float lx = lowx[temp];
						float ly = lowy[temp];
						float hx = highx[temp];
						float hy = highy[temp];

						if (x0 < lx) xl++;
						if (x0 > hx) xh++;
						if (y0 < ly) yl++;
						if (y0 > hy) yh++;
					}
				}
				// Liegen nicht alle Punkte auf derselben Seite außerhalb des Portals, ist die OBB sichtbar
				if ((xl != anz_points) && (xh != anz_points) && (yl != anz_points) && (yh != anz_points))
					return true;
			}
			return culled;
	}
	
	/**
	 * Funktioniert nur für ein Poly:
	 * nimmt die Eckpunkte eines Polygons und vergleicht sie mit den sichtbaren
	 * Portalen in den Sektor des Polygons. Liefert das erste überlappende Portal oder -1.
	 */
	public int test_against_portals(object src_obj, int a,int b,int c, int i)
	{
		vectors temp_vectors = src_obj.obj_vectors;
		float x0 = temp_vectors.sx[a];
		float y0 = temp_vectors.sy[a];
		float x1 = temp_vectors.sx[b];
		float y1 = temp_vectors.sy[b];
		float x2 = temp_vectors.sx[c];
		float y2 = temp_vectors.sy[c];
		
		// Only element i decides the sector; a, b and c are corners already projected into sx and
		// sy.
		int vec_sect = src_obj.sector[i];
		
        int clip_at_port = src_obj.clip_at_portal;
        boolean one_sector = src_obj.one_sector_only;
		
		int result = -1;
		
		int pstart = 0,pend = used;
		if ((clip_at_port != -1) && one_sector)
		{
			pstart = clip_at_port;
			pend = clip_at_port+1;
		}
		// Returns the portal number from portals_used, not the list position that clip_at_portal
		// holds.
		portals: for (int port=pstart;port<pend;port++)
		{
			boolean intersect = true;
			
			int temp = portals_used[port];

			if ((to_sector[temp] == vec_sect) && is_visible[port])
			{
				float lx = lowx[temp];
				float ly = lowy[temp];
				float hx = highx[temp];
				float hy = highy[temp];

				// A triangle is rejected only when all three corners lie beyond the same edge, so
				// one crossing a corner diagonally still counts as overlapping.
				if ((x0 < lx) && (x1 < lx) && (x2 < lx)) intersect=false;
				if ((x0 > hx) && (x1 > hx) && (x2 > hx)) intersect=false;
				if ((y0 < ly) && (y1 < ly) && (y2 < ly)) intersect=false;
				if ((y0 > hy) && (y1 > hy) && (y2 > hy)) intersect=false;
				
				if (intersect)
				{
					result = temp;
					break portals;
				}

			}
		}
		return result;
	}

	/**
	 * Diese Funktion gibt an, ob Sektor "sector" vom aktuellen
	 * ViewSector über Portale erreichbar ist. Dabei wird dann auch
	 * das für den Sektor relevante Portal ermittelt und gespeichert,
	 * sodass in Zukunft nur Polygone, die innerhalb der Fensterbegrenzung
	 * dieses Portals liegen, das Portal selbst gecullt werden muss.
	 * Falls das jeweilige Polygon außerhalb der Öffnung liegt, kann es
	 * ignoriert werden, da es dann ja bereits vorher von diesem Portal
	 * zurückgewiesen wurde.
	 */
	public boolean is_sector_visible(object src_obj, int i)
	{
		int sec = src_obj.sector[i];
		
		boolean result=false;
		
		// Reset on every call so a clip index from an earlier element is never reused.
		src_obj.clip_at_portal = -1; // Initialisierung
		
		if (sec != 0)	// Sektoren sind mit "1" anfangend durchnumeriert, "0" bedeutet "kein Sektor"
		{
			for (int a=0;a<anz_vis_sectors;a++)
			{
				if (vis_sectors[a] == sec)
				{
					result=true;
					// only_portal holds -1 when several portals lead into the sector, and the
					// element is then tested against all visible portals.
					src_obj.clip_at_portal = only_portal[a];	// Bei welchem Portal setzt die View an, um Poly noch sichtbar zu machen
					a=anz_vis_sectors;	// Abbruch
				}
			}
		} else
			result=true;
		return result;
	}
	
	/**
	 * Erzeugt eine Liste aller potentiell sichtbaren Sektoren
	 * @param viewsec der Sektor, in dem sich die Kamera befindet
	 */
	private void detect_visible_sectors(int viewsec)
	{
		// The view sector always comes first and never gets a clip portal.
		anz_vis_sectors = 1;
		vis_sectors[0] = viewsec;	// Haben wir natürlich immer sichtbar
		only_portal[0] = -1;	// Exisitiert nicht, deshalb auch kein Index zum Clippen notwendig
		
		for (int i=0;i<used;i++)
		{
			int temp = portals_used[i];
			
			if (is_visible[i])
			{			
				int to = to_sector[temp];
				boolean found = false;
				for (int a=0;a<anz_vis_sectors;a++)
				{
					if (vis_sectors[a] == to)
					{
						// A second portal into the same sector clears the single-portal index, so
						// objects there are tested against every visible portal.
						only_portal[a] = -1;	// Wenn Polys mehr als ein mögliches Gate nach vorne aufweisen, brauchen wir kein Portal-Clipping.
						found=true;
						a = anz_vis_sectors;	// Abbruch
					}
				}
				if (!found)
				{
					vis_sectors[anz_vis_sectors] = to;
					// Stores the list position i, which is what clip_at_portal and is_visible
					// expect.
					only_portal[anz_vis_sectors] = i;	// Welches Portal führt zum Sektor
					anz_vis_sectors++;
				}
			}

		}
	}
	
	/**
	 * Marks each portal leaving to_sec whose rectangle overlaps the incoming one, then recurses
	 * into its target sector. A portal is marked before the recursion and marked portals are
	 * skipped, so each is entered at most once per frame and the depth is bounded by used.
	 */
	private void cull_portal(int to_sec,float low_x, float low_y, float high_x, float high_y, boolean first, int portal_from)
	{
		for (int i=0;i<used;i++)
		{
			int temp = portals_used[i];

			// Wir gehen durch alle Portale, die vom momentan
			// zu betrachtenden Sektor ausgehen, aber nur, wenn
			// dieses Portal noch nicht als sichtbar gekennzeichnet
			// wurde.
			if ((from_sector[temp] == to_sec) && !is_visible[i])
			{
				float lx = lowx[temp];
				float ly = lowy[temp];
				float hx = highx[temp];
				float hy = highy[temp];

				// Axis-Aligned Bounding-Box Test...
				// Ist irgendein Polygon des neuen Sektors sowohl
				// irgendeine X-Koordinate, als auch in irgendeiner
				// Y-Koordinate sichtbar? Wenn ja -> Sektor ist sichtbar!
				if (first)	// Erster Durchgang
				{
					// In the first pass the whole screen is the window, so every portal leaving
					// the view sector is taken without an overlap test.
					is_visible[i] = true;
					cull_portal(to_sector[temp],lx,ly,hx,hy,false,temp);
				}
				else  // Ansonsten Vergleich mit vorherigem Portal			
				{
					boolean visible = true;

					// Each portal is compared with the previous portal's own rectangle, not with
					// their intersection. Example: incoming x 100 to 200 against a portal starting
					// at 250 rejects it.
					if ((low_x < lx) && (high_x < lx)) visible=false;
					if ((low_x > hx) && (high_x > hx)) visible=false;
					if ((low_y < ly) && (high_y < ly)) visible=false;
					if ((low_y > hy) && (high_y > hy)) visible=false;
					
					if (visible)
					{
						is_visible[i] = true;
						cull_portal(to_sector[temp],lx,ly,hx,hy,false,temp);
					}
				}
			}
		}
	}
	
	public int get_current_sector(object targ_object, float objx,float objy,float objz)
	{
		float min_dist = 1000000000000.0f;
		int new_sector=0;
		int cur_sector_index=0;
		
		// 1. BEI JEDEM SEKTOR BOUNDING BOX-TEST
		for (int q=1;q<=anz_sectors;q++)
		{
			// A margin of 10 on each side makes a position on a shared boundary match both
			// sectors. Rows run from 1 to anz_sectors, so bounding needs anz_sectors+1 rows.
			if ((objx >= bounding[q][0]-10)
			&&	(objx <= bounding[q][1]+10)
			&&	(objy >= bounding[q][2]-10)
			&&	(objy <= bounding[q][3]+10)
			&&	(objz >= bounding[q][4]-10)
			&&	(objz <= bounding[q][5]+10))
			{
				new_sector = q;
				cur_sectors[cur_sector_index]=new_sector;
				cur_sector_index++;
			}
		}
		
		// 2. WENN NICHT GENAU EIN SEKTOR GEFUNDEN, NOCHMAL DETAILLIERTER TESTEN
		// UND DANN DEN NÄCHSTGELEGENEN NEHMEN
		if (cur_sector_index != 1)
		{
			// Reached with zero or several box hits; zero hits, or no vertex close enough, return
			// 0, meaning no sector.
			new_sector = 0;
		
			for (int q=0;q<cur_sector_index;q++)
			{
				int index = targ_object.sector_start_point[cur_sectors[q]];
				int len = targ_object.sector_end_point[cur_sectors[q]]+1;

				// 3. WENN TREFFER, WELCHEN VON DEN RESULTIERENDEN NIMMT MAN?
				// DEN MIT DER NÄCHSTGELEGENEN EINEM DER KOORDINATEN.
				for (int k=index;k<len;k++)
				{
					// Only vertices within a cube of 30 units count; with <= a later vertex at
					// equal distance wins.
					float x_dist = -targ_object.obj_vectors.x_org[k]+objx;
					float y_dist = -targ_object.obj_vectors.y_org[k]+objy;
					float z_dist = -targ_object.obj_vectors.z_org[k]+objz;
	
					if ((x_dist<config.sector_range) && (x_dist > -config.sector_range) && (y_dist<config.sector_range) && (y_dist > -config.sector_range) && (z_dist < config.sector_range) && (z_dist>-config.sector_range))
					{
						float temp_dist = (x_dist*x_dist+y_dist*y_dist+z_dist*z_dist);
	
						if (temp_dist <= min_dist)
						{
							min_dist = temp_dist;
	
							// The result is the vertex's own sector, which can differ from the
							// candidate whose range is being scanned.
							new_sector = targ_object.obj_vectors.vertex_sector[k];
						}
					}
				}
			}
		}
		return new_sector;
	}
	
	public void process_portals(float xmid, float ymid, float xadd, float yadd)
	{
		// The visible list is rebuilt from scratch every frame.
		used=0;
		
	    // Last screen pixel. Example: xmid 160 gives 320-1 = 319 when xmid is the screen centre.
	    int x2=((int)xmid)<<1;
	    int y2=((int)ymid)<<1;
		x2--;
		y2--;
		
		for (int i=0;i<anz_portals;i++)	// Alle eingetragenen Portale auf Sichtbarkeit testen.
		{
			boolean visible=true;

			// 1. Culling für Rückseiten aussprechen
			// Ist ein Portal genug ausgerichtet, um potentiell noch sichtbar zu sein?

			// Normale ermitteln.
			// Die Normale ergibt sich aus dem Kreuzprodukt der Vektoren
			// von der dritten zur ersten und von der dritten zur zweiten Koordinate.
			int base_vec = coords[i][2];
			// The transformed corners are camera-relative, so the base corner also serves as the
			// view vector in the dot product below.
			int vec1 = coords[i][0];
			int vec2 = coords[i][1];

			// Portal in transformierten Koordinaten
			float x_org = portal_obj[i].obj_vectors.x_tr[base_vec];
			float y_org = portal_obj[i].obj_vectors.y_tr[base_vec];
			float z_org = portal_obj[i].obj_vectors.z_tr[base_vec];
			
			// 1. Vektor errechnen
			float x_nor = portal_obj[i].obj_vectors.x_tr[vec1]-x_org;
			float y_nor = portal_obj[i].obj_vectors.y_tr[vec1]-y_org;
			float z_nor = portal_obj[i].obj_vectors.z_tr[vec1]-z_org;

			// 2. Vektor errechnen
			float w2_nor = portal_obj[i].obj_vectors.x_tr[vec2]-x_org;
			float h2_nor = portal_obj[i].obj_vectors.y_tr[vec2]-y_org;
			float l2_nor = portal_obj[i].obj_vectors.z_tr[vec2]-z_org;

			float nx = y_nor*l2_nor-z_nor*h2_nor;
			float ny = z_nor*w2_nor-x_nor*l2_nor;
			float nz = x_nor*h2_nor-y_nor*w2_nor;
			
			float result=x_org*nx+y_org*ny+z_org*nz;
				
			// Written as a negation so a NaN result is also culled. Which side is visible follows
			// from the corner winding.
			if (!(result <= 0))	// Portale sind nur in einer Richtung sichtbar.
			{
				// Culling durchgeführt
				visible=false;
			}
			else
			{
				// Portal ist überhaupt normal zum Sichtwinkel ausgerichtet und
				// damit im Moment potentiell sichtbar. Nun weiter mit Test...

				float lx = 1000000000.0f;
				// lx and ly start high and hx and hy at -1, so the first clamped corner, never
				// below 0, replaces them.
				float ly = 1000000000.0f;
				float hx = -1.0f;
				float hy = -1.0f;
				
				// Für die Rahmen-Cullingberechnung benötigt man dann allerdings
				// doch wieder die gecliptten Koordinaten. Das bedeutet halt,
				// dass man für jeden Schnittpunkt des Portals mit dem Rand
				// die jeweiligen Punkte ausrechnen muss, um später für's Cullen
				// die absoluten größten/kleinsten Koordinaten bezüglich X und Y.
				
				boolean portal_clipped=false;
				
				int negx=0,posx=0,negy=0,posy=0,behind=0,beyond=0;

				// New arrays for each portal every frame.
				float[] vx = new float[anz_coords[i]];
				float[] vy = new float[anz_coords[i]];
				
				int counts=anz_coords[i];

				for (int a=0;a<counts;a++)
				{
					int b = coords[i][a];

					float zp = portal_obj[i].obj_vectors.z_tr[b];

					// Corners behind the camera force full-screen handling; those at least 20
					// units behind count toward dropping the portal entirely.
					if (zp <= 0)
					{
						portal_clipped=true;
						behind++;
						
						if (zp<=-20) beyond++;
					}

					float x2d;
					float y2d;

					// The -1.01 marker in sz means not projected yet; any other value reuses the
					// stored sx and sy.
					if (portal_obj[i].obj_vectors.sz[b] == -1.01f)	//  noch nicht berechnet?
					{
						float ooz;

						// Corners behind the camera are projected with 1/0.0001, that is times
						// 10000, and only matter after clamping.
						if (!(zp <= 0)) ooz=1/zp;
						else ooz=1/0.0001f; 

						// Perspektivisch Korrekt auf Bildschirm projizieren
						x2d = xadd*(portal_obj[i].obj_vectors.x_tr[b]*ooz)+xmid;
						y2d = yadd*(portal_obj[i].obj_vectors.y_tr[b]*ooz)+ymid;

						// Wir merken uns diese Koordinaten mal im Vektor-Array. Man kann ja nie wissen.
						portal_obj[i].obj_vectors.sx[b]=x2d;
						portal_obj[i].obj_vectors.sy[b]=y2d;
					} else
					{
						x2d = portal_obj[i].obj_vectors.sx[b];
						y2d = portal_obj[i].obj_vectors.sy[b];
					}

					// Nun noch die x- und y-Umrechnung selbst, und an den Rand clippen
					if (x2d < 0)
					{
						// The side counters stop once a corner behind the camera is seen, so such
						// a portal is never dropped by the off-screen test.
						if (!portal_clipped) negx++;
						vx[a]=0; 
					}
					else
						if (x2d > x2) 
					{
						if (!portal_clipped) posx++;
						vx[a]=x2; 
					}
					else
						vx[a]=x2d;

					if (y2d < 0)
					{
						if (!portal_clipped) negy++;
						vy[a]=0; 
					}
					else
						if (y2d > y2) 
					{
						if (!portal_clipped) posy++;
						vy[a]=y2; 
					}
					else
						vy[a]=y2d;

					// Routine zur Errechnung des Bounding-Rechtecks
					if (vx[a] < lx) lx = vx[a];
					if (vx[a] > hx) hx = vx[a];
					if (vy[a] < ly) ly = vy[a];
					if (vy[a] > hy) hy = vy[a];
				}

				// Liegen nicht alle Eckpunkte hinter der Kamera, wird der Ausgangssektor zum ViewSector
				if (visible && (behind < counts) && (to_sector[i] == myWorld.ViewSector))
				{
					// Portals later in this loop compare against the updated ViewSector.
					myWorld.ViewSector = from_sector[i];
				}
				
				// Was halt alles NICHT passieren darf, damit das Portal nicht
				// für das Sichtbarkeitstesten eliminiert wird.

				if (visible && 
						((negx == counts) ||		// Portal als Ganzes (nur die Koordinaten) nicht sichtbar...
						(negy == counts) ||
						(posx == counts) ||
						(posy == counts) ||
						(beyond >= counts)) )	// Portal hinter komplettem View-Frustum?
					visible=false;
				
				if (visible)
				{
					// The entry is committed only when used is incremented below; otherwise the
					// next visible portal overwrites it.
					portals_used[used] = i;	// Sichtbares Portal merken
					// cull_portal sets this entry later in the frame.
					is_visible[used] = false;	// Noch nicht gecliptte Sektoren sind nicht sichtbar

					// AABB: Reicht das Portal hinter die Kamera, wird der ganze Bildschirm
					// als Rahmen genommen, sonst das Bounding-Rechteck der Eckpunkte.

					// Rad-Clipping:
					if (portal_clipped)	// Radclipping
					{						
						// wenn kompletter Clippfall ausgeschlossen
						if (!((hx <= 0) || (lx >= x2) || (hy <= 0) || (ly >= y2) || (behind == counts)))
						{
							// A portal reaching behind the camera takes the whole screen as its
							// window unless its clamped bounds lie off one edge or all corners are
							// behind.
							lowx[i] = 0;
							lowy[i] = 0;
							highx[i] = x2;
							highy[i] = y2;
							used++;
						}
					} else {	// Nix Radclipping
						lowx[i] = lx;
						lowy[i] = ly;
						highx[i] = hx;
						highy[i] = hy;
						used++;
					}

					// Wenn ich so in einen Sektor hineingehe, dass bereits die ersten beiden Punkte negativ sind ,
					// dann ist mein vorheriger Sektor nicht mehr klar.
					// In diesem Sinne ist mein aktueller ViewSector dann immer der Zielsektor
					// des hinter mir liegenden Portals...
					if (to_sector[i] == myWorld.ViewSector)
					{
						myWorld.ViewSector = from_sector[i];
					}
				}
			}
		}

		// Rekursive Funktion, die alle vom ViewSector aus sichtbaren
		// Portale markiert; danach wird die Liste der sichtbaren Sektoren erstellt.
		cull_portal(myWorld.ViewSector,-10000,-10000,10000,10000,true,-1);
		// cull_portal must run first, because detect_visible_sectors reads the is_visible flags it
		// sets. The ±10000 rectangle is ignored on the first pass.
		detect_visible_sectors(myWorld.ViewSector);
	}
}
