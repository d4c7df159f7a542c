/**
 * A 4x4 float matrix, created as the identity and changed in place. matmul replaces it with its
 * product with another matrix using a private scratch array, and the three Rotate methods each mix
 * two columns of the top three rows by an angle in radians. Entries are stored as mat[row][col].
 */
public class matrix4x4 {
    
float mat[][];
/**
 * Scratch copy that lets matmul overwrite mat while still reading the old values; allocated once
 * per matrix and reused.
 */
private float mat_temp[][];

    public matrix4x4() {
        mat = new float[4][4];
        mat_temp = new float[4][4];
        
        int i,j;
        // Starts as the identity, the same state set_identity restores.
        for (i=0;i<4;i++) for (j=0;j<4;j++) {
            if (i==j) mat[i][j]=1;
            else mat[i][j]=0;
        }
    }
    
    public void set_identity() {
        int i,j;
        for (i=0;i<4;i++) for (j=0;j<4;j++) {
            if (i==j) mat[i][j]=1;
            else mat[i][j]=0;
        }
    }
    
    /**
     * Replaces this matrix with this times beo, in place. The copy into mat_temp is needed because
     * every entry reads the old row; without it, later entries would use values already
     * overwritten. If beo is this matrix, it is read from the copy as well.
     */
    public void matmul(matrix4x4 beo) {
        int i,j;
        
        for (i=0;i<4;i++) for (j=0;j<4;j++) {
            mat_temp[i][j]=mat[i][j];
        }
        if (beo == this) { beo = new matrix4x4(); beo.mat = mat_temp; }
        
        mat[0][0]=mat_temp[0][0]*beo.mat[0][0]+mat_temp[0][1]*beo.mat[1][0]+mat_temp[0][2]*beo.mat[2][0]+mat_temp[0][3]*beo.mat[3][0];
        mat[0][1]=mat_temp[0][0]*beo.mat[0][1]+mat_temp[0][1]*beo.mat[1][1]+mat_temp[0][2]*beo.mat[2][1]+mat_temp[0][3]*beo.mat[3][1];
        mat[0][2]=mat_temp[0][0]*beo.mat[0][2]+mat_temp[0][1]*beo.mat[1][2]+mat_temp[0][2]*beo.mat[2][2]+mat_temp[0][3]*beo.mat[3][2];
        mat[0][3]=mat_temp[0][0]*beo.mat[0][3]+mat_temp[0][1]*beo.mat[1][3]+mat_temp[0][2]*beo.mat[2][3]+mat_temp[0][3]*beo.mat[3][3];
        
        mat[1][0]=mat_temp[1][0]*beo.mat[0][0]+mat_temp[1][1]*beo.mat[1][0]+mat_temp[1][2]*beo.mat[2][0]+mat_temp[1][3]*beo.mat[3][0];
        mat[1][1]=mat_temp[1][0]*beo.mat[0][1]+mat_temp[1][1]*beo.mat[1][1]+mat_temp[1][2]*beo.mat[2][1]+mat_temp[1][3]*beo.mat[3][1];
        mat[1][2]=mat_temp[1][0]*beo.mat[0][2]+mat_temp[1][1]*beo.mat[1][2]+mat_temp[1][2]*beo.mat[2][2]+mat_temp[1][3]*beo.mat[3][2];
        mat[1][3]=mat_temp[1][0]*beo.mat[0][3]+mat_temp[1][1]*beo.mat[1][3]+mat_temp[1][2]*beo.mat[2][3]+mat_temp[1][3]*beo.mat[3][3];
        
        mat[2][0]=mat_temp[2][0]*beo.mat[0][0]+mat_temp[2][1]*beo.mat[1][0]+mat_temp[2][2]*beo.mat[2][0]+mat_temp[2][3]*beo.mat[3][0];
        mat[2][1]=mat_temp[2][0]*beo.mat[0][1]+mat_temp[2][1]*beo.mat[1][1]+mat_temp[2][2]*beo.mat[2][1]+mat_temp[2][3]*beo.mat[3][1];
        mat[2][2]=mat_temp[2][0]*beo.mat[0][2]+mat_temp[2][1]*beo.mat[1][2]+mat_temp[2][2]*beo.mat[2][2]+mat_temp[2][3]*beo.mat[3][2];
        mat[2][3]=mat_temp[2][0]*beo.mat[0][3]+mat_temp[2][1]*beo.mat[1][3]+mat_temp[2][2]*beo.mat[2][3]+mat_temp[2][3]*beo.mat[3][3];

        mat[3][0]=mat_temp[3][0]*beo.mat[0][0]+mat_temp[3][1]*beo.mat[1][0]+mat_temp[3][2]*beo.mat[2][0]+mat_temp[3][3]*beo.mat[3][0];
        mat[3][1]=mat_temp[3][0]*beo.mat[0][1]+mat_temp[3][1]*beo.mat[1][1]+mat_temp[3][2]*beo.mat[2][1]+mat_temp[3][3]*beo.mat[3][1];
        mat[3][2]=mat_temp[3][0]*beo.mat[0][2]+mat_temp[3][1]*beo.mat[1][2]+mat_temp[3][2]*beo.mat[2][2]+mat_temp[3][3]*beo.mat[3][2];
        mat[3][3]=mat_temp[3][0]*beo.mat[0][3]+mat_temp[3][1]*beo.mat[1][3]+mat_temp[3][2]*beo.mat[2][3]+mat_temp[3][3]*beo.mat[3][3];
    }
    
    /**
     * Right-multiplies by a rotation that mixes columns 0 and 2 in rows 0 to 2; row 3 and column 3
     * stay as they were. From the identity with a = pi/2, mat[0][0] becomes 0, mat[0][2] -1,
     * mat[2][0] 1 and mat[2][2] 0.
     */
    public void Rotate_y(float a) {
        float si1,si2,si3,si4,si5,si6;
        float cosa = (float)Math.cos(a);     
        float sina = (float)Math.sin(a);
        
        // The old values are saved first because each new entry needs both old entries of its row.
        si1 = mat[0][0];
        si2 = mat[0][2];
        si3 = mat[1][0];
        si4 = mat[1][2];
        si5 = mat[2][0];
        si6 = mat[2][2];
        
        mat[0][0] = si1*cosa+si2*sina;
        mat[0][2] = si1*-sina+si2*cosa;
        
        mat[1][0] = si3*cosa+si4*sina;
         mat[1][2] = si3*-sina+si4*cosa;
        
         mat[2][0] = si5*cosa+si6*sina;
         mat[2][2] = si5*-sina+si6*cosa;
    }
    
    /**
     * Same scheme as Rotate_y on columns 1 and 2: new column 1 is cos times column 1 plus sin
     * times column 2, new column 2 is cos times column 2 minus sin times column 1.
     */
    public void Rotate_x(float b) {
        float si1,si2,si3,si4,si5,si6;
        float cosb = (float)Math.cos(b);     
        float sinb = (float)Math.sin(b);
        
        si1 = mat[0][1];
        si2 = mat[0][2];
        si3 = mat[1][1];
        si4 = mat[1][2];
        si5 = mat[2][1];
        si6 = mat[2][2];
        
        mat[0][1] = si1*cosb+si2*sinb;
        mat[0][2] = si1*-sinb+si2*cosb;
        
        mat[1][1] = si3*cosb+si4*sinb;
         mat[1][2] = si3*-sinb+si4*cosb;
        
         mat[2][1] = si5*cosb+si6*sinb;
         mat[2][2] = si5*-sinb+si6*cosb;
    }
    
    /**
     * Same scheme on columns 0 and 1. Rotations compose with what is already in mat, so two calls
     * with angle c give the result of one call with 2c, up to float rounding.
     */
    public void Rotate_z(float c)   {
        float si1,si2,si3,si4,si5,si6;
        float cosc = (float)Math.cos(c);     
        float sinc = (float)Math.sin(c);
        
        si1 = mat[0][0];
        si2 = mat[0][1];
        si3 = mat[1][0];
        si4 = mat[1][1];
        si5 = mat[2][0];
        si6 = mat[2][1];
        
        mat[0][0] = si1*cosc+si2*sinc;
        mat[0][1] = si1*-sinc+si2*cosc;
        
        mat[1][0] = si3*cosc+si4*sinc;
        mat[1][1] = si3*-sinc+si4*cosc;
        
        mat[2][0] = si5*cosc+si6*sinc;
        mat[2][1] = si5*-sinc+si6*cosc;
    }
}
