// Stand-in for the geometry library's axis-angle rotation: holds only the members this project calls.
package georegression.struct.so;

import georegression.struct.point.Vector3D_F64;

public class Rodrigues_F64 {
	public Vector3D_F64 unitAxisRotation = new Vector3D_F64();
	public double theta;
}
