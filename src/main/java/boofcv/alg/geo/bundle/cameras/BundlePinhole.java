package boofcv.alg.geo.bundle.cameras;

/**
 * Pinhole camera as used in bundle adjustment. When zeroSkew is true the skew is fixed at zero.
 */
public class BundlePinhole {
	/** if true the skew is assumed to be zero */
	public boolean zeroSkew;
	/** focal length along x and y axis in pixels */
	public double fx, fy;
	/** principal point in pixels */
	public double cx, cy;
	/** skew between the image's x and y axes */
	public double skew;
}
