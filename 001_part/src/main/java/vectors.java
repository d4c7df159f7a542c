/**
 * Holds per-vertex data in parallel arrays that all share one index: original and transformed
 * positions and normals, screen coordinates, colours, texture and bump coordinates, a light cache
 * and the sector each vertex belongs to. Capacity is fixed by the constructor and nothing here
 * grows it. The portal code reads x_tr, y_tr and z_tr for projection, sx and sy as cached screen
 * positions with sz == -1.01f marking them unset, and vertex_sector to match vertices to portals.
 * check_coords finds an existing vertex to reuse, and three static helpers do 3-component vector
 * math.
 */
public final class vectors
{
	int anz_vectors;
	int max_vectors;
	int anz_coords;
	
	float[]	x_org,y_org,z_org;
	float[] nx_org,ny_org,nz_org;

	float[]	x_tr,y_tr,z_tr;
	float[] nx_tr,ny_tr,nz_tr;
	
	float[] sx,sy,sz;
	float[] sb,sg,sr;
	float[] sb_org,sg_org,sr_org;
	float[] nu_org,nv_org;
	float[] u_org,v_org;	// Original-Texturkoordinaten
	float[] su,sv;
	float[] eu,ev;
	
	float[] bu_org,bv_org;	// Original-Texturkoordinaten für Bumpmapping
	float[] bsu,bsv;

	
	int[]	coords;


	float[]	light_cache_r;
	float[] light_cache_g;
	float[] light_cache_b;
	
	public int[] vertex_sector;
	
	public vectors(int num_vectors)
	{
		max_vectors=num_vectors;
		anz_vectors=0;
		anz_coords=0;
		
		light_cache_r = new float[max_vectors];
		light_cache_g = new float[max_vectors];
		light_cache_b = new float[max_vectors];
		
		vertex_sector = new int[max_vectors];
		
		coords = new int[max_vectors];
		
		x_org = new float[max_vectors];
		y_org = new float[max_vectors];
		z_org = new float[max_vectors];
		nx_org= new float[max_vectors];
		ny_org= new float[max_vectors];
		nz_org= new float[max_vectors];

		x_tr = new float[max_vectors];
		y_tr = new float[max_vectors];
		z_tr = new float[max_vectors];
		nx_tr = new float[max_vectors];
		ny_tr = new float[max_vectors];
		nz_tr = new float[max_vectors];
		
		sx = new float[max_vectors];
		sy = new float[max_vectors];
		sz = new float[max_vectors];
		sb = new float[max_vectors];
		sg = new float[max_vectors];
		sr = new float[max_vectors];
		sb_org = new float[max_vectors];
		sg_org = new float[max_vectors];
		sr_org = new float[max_vectors];

		u_org = new float[max_vectors];
		v_org = new float[max_vectors];
		nu_org = new float[max_vectors];
		nv_org = new float[max_vectors];	
		su = new float[max_vectors];
		sv = new float[max_vectors];
		eu = new float[max_vectors];
		ev = new float[max_vectors];	

		bu_org = new float[max_vectors];
		bv_org = new float[max_vectors];
		bsu = new float[max_vectors];
		bsv = new float[max_vectors];
		
	}

	// Hier wird zu Beginn geprueft, ob ein Punkt bereits existiert.
	public int check_coords(float x,float y,float z,float field,int sector)
	{
		// Scans only the first anz_coords entries and returns the first match, or -1; a matching
		// position in a different sector does not count, so shared corners stay separate per
		// sector.
		int nr=-1;

		for (int a=0;a<anz_coords;a++)
		{
			if (field == 0)
			{
				if ((x_org[a]==x) && (y_org[a]==y) && (z_org[a]==z) && (sector==vertex_sector[a]))
				{
					nr=a;
					a=anz_coords;
				}
			}else
				if (((int)(x_org[a]*field)==(int)(x*field))
				&&	((int)(y_org[a]*field)==(int)(y*field))
				&&	((int)(z_org[a]*field)==(int)(z*field))
				&&	(sector==vertex_sector[a])
				)
				{
					nr=a;
					a=anz_coords;
				}
		}

		return nr;
	}

	/**
	 * (1,0,0) x (0,1,0) gives (0,0,1); each call returns a new 3-element array.
	 */
	public static float[] CalcCross(float v1[], float v2[])
    {
        float[] vr = new float[3];

        vr[0] = v1[1]*v2[2]-v1[2]*v2[1];
        vr[1] = v1[2]*v2[0]-v1[0]*v2[2];
        vr[2] = v1[0]*v2[1]-v1[1]*v2[0];

        return vr;
    }

    public static float CalcDot(float v1[], float v2[])
    {
        float result;

        result = v1[0]*v2[0]+v1[1]*v2[1]+v1[2]*v2[2];

        return result;
    }

    public static float[] CalcSub(float v1[], float v2[])
    {
        float[] vr = new float[3];

        vr[0] = v1[0]-v2[0];    
        vr[1] = v1[1]-v2[1];    
        vr[2] = v1[2]-v2[2];    

        return vr;
    }
}
