/**
 * Holds a live ship rotation matrix and position; Prepare_Transform copies the matrix and bx, by,
 * bz into the beo_ snapshot, so later rotations leave the snapshot unchanged until the next call.
 */
public class bufferedmatrix {

	matrix4x4 ship_mat;
	matrix4x4 beo_mat;
	float bx, by=0, bz, beo_bx, beo_by, beo_bz;

	public bufferedmatrix() {
		bx=0.0f;
		bz=0.0f;
		beo_bx=0.0f;
		beo_bz=0.0f;
		beo_by=0.0f;

		ship_mat=new matrix4x4();
		beo_mat=new matrix4x4();
	}

	public void Rotate_y(float th) {
		ship_mat.Rotate_y(th);
	}
	public void Rotate_x(float th) {
		ship_mat.Rotate_x(th);
	}
	public void Rotate_z(float th) {
		ship_mat.Rotate_z(th);
	}

	public void Prepare_Transform() {
		for (int i=0; i<4; i++) {
			for (int j=0; j<4; j++) {
				beo_mat.mat[i][j]=ship_mat.mat[i][j];
			}
		}

		beo_bz=bz;
		beo_bx=bx;
		beo_by=by;
	}

}
