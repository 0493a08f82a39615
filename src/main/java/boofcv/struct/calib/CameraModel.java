package boofcv.struct.calib;

/**
 * Base type of camera models.
 */
public abstract class CameraModel {
}
