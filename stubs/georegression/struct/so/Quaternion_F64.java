// Stand-in for the geometry library's quaternion: holds only the members this project calls.
package georegression.struct.so;

/**
 * Quaternion [w, x, y, z], the identity rotation at construction.
 */
public class Quaternion_F64 {
	public double w = 1, x, y, z;

	/** Divides by the norm */
	public void normalize() {
		double n = Math.sqrt(w*w + x*x + y*y + z*z);
		w /= n;
		x /= n;
		y /= n;
		z /= n;
	}
}
