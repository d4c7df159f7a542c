/**
 * Holds up to a fixed number of light sources in parallel arrays indexed by light number, each
 * with an original position, a colour, per-light rotation angles and its own bufferedmatrix.
 * add_light fills the next free slot, and set_behaviour sets that light's matrix offsets and
 * angles. Positions are transformed in two passes into x_tr, y_tr and z_tr: local_trans_lights
 * rebuilds them from the original positions and each light's own matrix, then global_trans_lights
 * moves them in place into a shared view's frame. Because the second pass overwrites its own
 * input, it belongs after the first in each update; running it twice in a row applies the view
 * twice.
 */
final public class lights {
    
    /**
     * anz_lights counts filled slots and bounds every loop; max_lights is the array capacity fixed
     * by the constructor.
     */
    int anz_lights,max_lights;
    float x_org[],y_org[],z_org[];
    float x_tr[],y_tr[],z_tr[];
    /**
     * Per-light rotation angles in the light's own pass, reset to 0 by add_light; a zero angle
     * skips that rotation.
     */
    float x_rot[],y_rot[],z_rot[];
    float sx[],sy[],sz[];
    float b_org[],g_org[],r_org[];
    bufferedmatrix view[];
    
    public lights(int max) {
        max_lights = max;
        int n = max_lights;
        anz_lights = 0;
        x_org = new float[n];
        y_org = new float[n];
        z_org = new float[n];
        x_tr = new float[n];
        y_tr = new float[n];
        z_tr = new float[n];
        sx = new float[n];
        sy = new float[n];
        sz = new float[n];
        x_rot = new float[n];
        y_rot = new float[n];
        z_rot = new float[n];
        b_org = new float[n]; 
        g_org = new float[n];
        r_org = new float[n];
        view = new bufferedmatrix[n];
    }
    
    /**
     * Stores position and colour in the next free slot. When full, nothing is stored and the
     * index of the last light is returned; with capacity 0 that is -1.
     */
    public int add_light(float x, float y, float z, float r, float g, float b) {
        if (anz_lights<max_lights)  {
	    int i = anz_lights;
	    x_org[i] = x;
	    y_org[i] = y;
	    z_org[i] = z;

	    r_org[i] = r;
	    g_org[i] = g;
	    b_org[i] = b;

	    x_rot[i] = 0;
	    y_rot[i] = 0;
	    z_rot[i] = 0;

	    view[i] = new bufferedmatrix();    
	    System.out.println("Adding lightsource: "+anz_lights);
	    anz_lights++;
        }
        // After the first successful add anz_lights is 1, so 0 is returned, the index of the slot
        // just filled.
        return anz_lights-1;
    } 
    
    public void local_trans_lights() {
        int i;
        // Each light starts again from its original position, so whatever the _tr arrays held
        // before is discarded.
        for (i=0;i<anz_lights;i++)     {
            if (x_rot[i]!=0)     
		view[i].Rotate_x(x_rot[i]);
            if (y_rot[i]!=0) 
		view[i].Rotate_y(y_rot[i]);
            if (z_rot[i]!=0) 
		view[i].Rotate_z(z_rot[i]);
            view[i].Prepare_Transform();
            float mask = view[i].beo_mat.mat[0][0];
            float mbsk = view[i].beo_mat.mat[1][0];
            float msck = view[i].beo_mat.mat[2][0];
            float maks = view[i].beo_mat.mat[0][1];
            float mass = view[i].beo_mat.mat[1][1];
            float mcsk = view[i].beo_mat.mat[2][1];
            float makc = view[i].beo_mat.mat[0][2];
            float mbkc = view[i].beo_mat.mat[1][2];
            float mckc = view[i].beo_mat.mat[2][2];
            float zn = view[i].beo_bz;
            float xn = view[i].beo_bx;
            float yn = view[i].beo_by;
            // The matrix offsets are added before rotating, then the point is multiplied as a row
            // vector by the upper-left 3x3 of beo_mat, e.g. x' = x*m[0][0] + y*m[1][0] +
            // z*m[2][0]; the fourth row and column are not used.
            float zv = z_org[i]+zn;
            float xv = x_org[i]+xn;
            float yv = y_org[i]+yn;
            
            float xa = xv*mask+yv*mbsk+zv*msck ;
            float ya = xv*maks+yv*mass+zv*mcsk ;
            float za = xv*makc+yv*mbkc+zv*mckc ;
            
            z_tr[i] = za;
            x_tr[i] = xa;
            y_tr[i] = ya;
        }
      }
    
    public void global_trans_lights(bufferedmatrix view) {
        int i;
        float mask = view.beo_mat.mat[0][0];
        float mbsk = view.beo_mat.mat[1][0];
        float msck = view.beo_mat.mat[2][0];
        float maks = view.beo_mat.mat[0][1];
        float mass = view.beo_mat.mat[1][1];
        float mcsk = view.beo_mat.mat[2][1];
        float makc = view.beo_mat.mat[0][2];
        float mbkc = view.beo_mat.mat[1][2];
        float mckc = view.beo_mat.mat[2][2];
        float zn = view.beo_bz;
        float xn = view.beo_bx;
        float yn = view.beo_by;
        
    for (i=0;i<anz_lights;i++)     {
            // The view offsets are subtracted, not added as in the local pass, and the result
            // replaces the input, so this loop works on whatever local_trans_lights left.
            float zv = z_tr[i]-zn;
            float xv = x_tr[i]-xn;
            float yv = y_tr[i]-yn;
            
            float xa = xv*mask+yv*mbsk+zv*msck ;
            float ya = xv*maks+yv*mass+zv*mcsk ;
            float za = xv*makc+yv*mbkc+zv*mckc ;
            
            z_tr[i] = za;
            x_tr[i] = xa;
            y_tr[i] = ya;
	}
    }


    /**
     * light is a light index and is not range-checked; an index at or above anz_lights reaches a
     * slot with no matrix.
     */
    public void set_behaviour(int light, float x, float y, float z,
			   float rot_x, float rot_y, float rot_z) {
        int i=light;
        view[i].bx = x;
        view[i].by = y;
        view[i].bz = z;
        x_rot[i] = rot_x;
        y_rot[i] = rot_y;
        z_rot[i] = rot_z;
    }

    public void displace_lights(float dx, float dy, float dz)   {
        int i;
        for (i=0;i<anz_lights;i++) {
            // Only original positions move; the transformed positions follow on the next
            // local_trans_lights call.
            z_org[i]+= dz;
            x_org[i]+= dx;
            y_org[i]+= dy;
        }
    }
}
