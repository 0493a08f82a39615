// Stand-in for the geometry library's homogeneous 3D point: holds only the members this project calls.
package georegression.struct.point;

public class Point4D_F64 {
	public double x, y, z, w;

	public void setTo( double x, double y, double z, double w ) {
		this.x = x;
		this.y = y;
		this.z = z;
		this.w = w;
	}

	/** Element i in the order x, y, z, w */
	public double get( int i ) {
		return switch (i) {
			case 0 -> x;
			case 1 -> y;
			case 2 -> z;
			case 3 -> w;
			default -> throw new IndexOutOfBoundsException("Unexpected index " + i);
		};
	}
}
