package boofcv.struct.calib;

/**
 * Intrinsic parameters of a pinhole camera: focal lengths, principal point and skew.
 */
public class CameraPinhole extends CameraModel {
	/** focal length along x and y axis in pixels */
	public double fx, fy;
	/** principal point in pixels */
	public double cx, cy;
	/** skew between the image's x and y axes */
	public double skew;
}
