// Stand-in for the geometry library's 3D vector: holds only the members this project calls.
package georegression.struct.point;

public class Vector3D_F64 {
	public double x, y, z;

	public void setTo( double x, double y, double z ) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public void setTo( Vector3D_F64 src ) {
		setTo(src.x, src.y, src.z);
	}
}
