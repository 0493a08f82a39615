// Stand-in for the geometry library's rigid body transform: holds only the members this project calls.
package georegression.struct.se;

import georegression.struct.point.Vector3D_F64;

import org.ejml.data.DMatrixRMaj;

/**
 * Rotation R followed by translation T. Starts as the identity.
 */
public class Se3_F64 {
	public final DMatrixRMaj R = new DMatrixRMaj(3, 3);
	public final Vector3D_F64 T = new Vector3D_F64();

	public Se3_F64() {
		R.data[0] = R.data[4] = R.data[8] = 1;
	}

	/** Copies src into this object's own R and T */
	public void setTo( Se3_F64 src ) {
		R.setTo(src.R);
		T.setTo(src.T);
	}
}
