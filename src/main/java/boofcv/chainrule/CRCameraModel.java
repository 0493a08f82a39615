package boofcv.chainrule;

import boofcv.struct.calib.CameraModel;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CROperatorForward;

/**
 * Interface for operators which treat camera models as either parameters or inputs.
 *
 */
public interface CRCameraModel<T> extends CROperatorForward<T> {
	/**
	 * Updates the camera model used by this operator from the provided camera model.
	 *
	 * @param model The camera model
	 * @return the updated operator
	 */
	<M extends CRCameraModel<T>> M setTo( CameraModel model );

	/**
	 * Writes this operator's current camera parameters into dst, starting at dst.offset.
	 */
	void encodeCamera( CRArray<double[]> dst );
}
