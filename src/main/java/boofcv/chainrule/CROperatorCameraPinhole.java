/*
 * Projects a 3D point through a pinhole camera and works out derivatives with respect to both the
 * point and the camera intrinsics, which are both supplied as inputs. setInput stores the point in
 * point and decodes the intrinsics into camera, and forward, gradient and jacobian then read that
 * stored state, so both inputs must be set first. The intrinsics array holds fx, then fy only when
 * aspectRatio <= 0, then cx and cy, then skew only when zeroSkew is false. encode, decode,
 * getInputSize and both derivative methods must all follow that same layout.
 */
package boofcv.chainrule;

import boofcv.alg.geo.bundle.cameras.BundlePinhole;
import boofcv.struct.calib.CameraModel;
import boofcv.struct.calib.CameraPinhole;

import georegression.struct.point.Point4D_F64;

import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsGrad;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ddogleg.chainrule.MathCRMatrixD;

/**
 * Operator which computes the projection of a 3D point by a pinhole camera. Parameters for the camera and 3D
 * point are provided as inputs.
 * <ol>
 *     <li>Input #1: Position of 3D point, (x,y,z) or (x,y,z,w)</li>
 *     <li>Input #2: Camera Calibration [fx,fy,cx,cy,skew]</li>
 * </ol>
 * Point can be in homogeneous or euclidean 3D, depending on input.
 *
 */
public class CROperatorCameraPinhole implements CRCameraModel<double[]>,
		CROperatorBackwardsGrad<double[]>, CROperatorBackwardsJac<double[]> {
	CameraPinhole camera = new CameraPinhole();
	Point4D_F64 point = new Point4D_F64();

	@Getter @Setter boolean homogeneous;
	@Getter @Setter boolean zeroSkew = true;
	/**
	 * A value <= 0 makes fy a free parameter. A positive value drops fy from the array and derives
	 * it as fx/aspectRatio.
	 */
	@Getter @Setter double aspectRatio = -1;

	// workspace

	/** Temporary matrix used to store partial computations */
	final CRMatrix<double[]> workJac = CRMatrix.createD(5, 5);

	MathCRMatrixD math = new MathCRMatrixD();

	public CROperatorCameraPinhole( boolean homogeneous, boolean zeroSkew, double aspectRatio ) {
		this.homogeneous = homogeneous;
		this.zeroSkew = zeroSkew;
		this.aspectRatio = aspectRatio;
	}

	public CROperatorCameraPinhole( boolean homogeneous, boolean zeroSkew ) {
		this(homogeneous, zeroSkew, -1);
	}

	public CROperatorCameraPinhole( boolean homogeneous ) {
		this(homogeneous, true);
	}

	public CROperatorCameraPinhole() {}

	/**
	 * Returns the offset just past the last value written. For example, zeroSkew=true with
	 * aspectRatio=2 writes only fx, cx and cy, so the offset moves forward by 3.
	 */
	public static int encode( CameraPinhole model, boolean zeroSkew, double aspectRatio, double[] params, int offset ) {
		params[offset++] = model.fx;
		if (aspectRatio <= 0)
			params[offset++] = model.fy;
		params[offset++] = model.cx;
		params[offset++] = model.cy;
		if (!zeroSkew)
			params[offset++] = model.skew;
		return offset;
	}

	/**
	 * Reads the layout that encode writes. With aspectRatio=2 and fx=500, fy becomes 250. When
	 * zeroSkew is set, skew is forced to 0 and is never read from the array.
	 */
	public static int decode( double[] params, int offset, CameraPinhole model, boolean zeroSkew, double aspectRatio ) {
		model.fx = params[offset++];
		if (aspectRatio <= 0)
			model.fy = params[offset++];
		else
			model.fy = model.fx/aspectRatio;
		model.cx = params[offset++];
		model.cy = params[offset++];
		if (!zeroSkew)
			model.skew = params[offset++];
		else
			model.skew = 0;
		return offset;
	}

	@Override
	public CROperatorCameraPinhole setTo( CameraModel model ) {
		if (model instanceof CameraPinhole) {
			return setTo((CameraPinhole)model);
		} else {
			throw new IllegalArgumentException("Model must be an instance of CameraPinhole");
		}
	}

	/**
	 * Skew is zeroed when zeroSkew is set, so a skew in src cannot leak into forward while it is
	 * missing from the parameter array.
	 */
	public CROperatorCameraPinhole setTo( CameraPinhole src ) {
		camera.fx = src.fx;
		camera.fy = src.fy;
		camera.cx = src.cx;
		camera.cy = src.cy;
		if (zeroSkew)
			camera.skew = 0;
		else
			camera.skew = src.skew;
		return this;
	}

	public CROperatorCameraPinhole setTo( BundlePinhole src ) {
		// This overwrites the operator's zeroSkew setting, which changes the size of input 1
		// reported by getInputSize.
		zeroSkew = src.zeroSkew;

		camera.fx = src.fx;
		camera.fy = src.fy;
		camera.cx = src.cx;
		camera.cy = src.cy;
		if (zeroSkew)
			camera.skew = 0;
		else
			camera.skew = src.skew;

		return this;
	}

	public BundlePinhole toBoof() {
		BundlePinhole out = new BundlePinhole();
		out.fx = camera.fx;
		out.fy = camera.fy;
		out.cx = camera.cx;
		out.cy = camera.cy;
		out.zeroSkew = zeroSkew;
		if (zeroSkew)
			out.skew = 0;
		else
			out.skew = camera.skew;
		return out;
	}

	@Override
	public void encodeCamera( CRArray<double[]> dst ) {
		encode(camera, zeroSkew, aspectRatio, dst.a, dst.offset);
	}

	@Override
	public void setInput( int which, CRArray<double[]> input ) {
		switch (which) {
			// point
			case 0 -> {
				// A Euclidean point gets w=1. Projection only uses x/z and y/z, so w never affects
				// the output.
				point.setTo(input.d(0), input.d(1), input.d(2), homogeneous ? input.d(3) : 1);
			}

			// Model parameters
			case 1 -> {
				setParameters(input);
			}

			default -> throw new IndexOutOfBoundsException("Unexpected input " + which);
		}
	}

	public void setParameters( CRArray<double[]> src ) {
		decode(src.a, src.offset, camera, zeroSkew, aspectRatio);
	}

	@Override
	public Map<String, String> getSettings() {
		return Map.of("homogeneous", "" + homogeneous,
				"zero_skew", "" + zeroSkew,
				"aspect_ratio", "" + aspectRatio);
	}

	@Override
	public void setSettings( Map<String, String> settings ) {
		settings.forEach(( key, value ) -> {
			switch (key) {
				case "homogeneous" -> homogeneous = Boolean.parseBoolean(value);
				case "zero_skew" -> zeroSkew = Boolean.parseBoolean(value);
				case "aspect_ratio" -> aspectRatio = Double.parseDouble(value);
				default -> throw new IllegalArgumentException("Unknown key: " + key);
			}
		});
	}

	@Override
	public void forward( CRArray<double[]> output ) {
		// Nothing guards z. A point with z equal to zero divides by zero and gives infinite or NaN
		// pixels.
		double nx = point.x/point.z;
		double ny = point.y/point.z;

		output.d(0, camera.fx*nx + camera.skew*ny + camera.cx);
		output.d(1, camera.fy*ny + camera.cy);
	}

	@Override
	public void gradient( CRArray<double[]> dout, List<CRArray<double[]>> gradientInputs ) {
		double camX = point.x;
		double camY = point.y;
		double camZ = point.z;

		double nx = camX/camZ;
		double ny = camY/camZ;

		double doutX = dout.d(0);
		double doutY = dout.d(1);

		// Computes dout times the 2-by-n local Jacobian, giving one accumulated derivative per
		// point coordinate. For the x pixel u, du/dX=fx/Z, du/dY=skew/Z and
		// du/dZ=-(fx*X+skew*Y)/Z². For the y pixel v, dv/dY=fy/Z and dv/dZ=-fy*Y/Z².
		if (!gradientInputs.get(0).isInvalid()) {
			var gradient = gradientInputs.get(0);
			int giOff = gradient.offset;

			gradient.a[giOff] = doutX*camera.fx/camZ;
			gradient.a[giOff + 1] = doutX*camera.skew/camZ;
			gradient.a[giOff + 1] += doutY*camera.fy/camZ;
			gradient.a[giOff + 2] = doutX*-(camera.fx*camX + camera.skew*camY)/(camZ*camZ);
			gradient.a[giOff + 2] += doutY*-camera.fy*camY/(camZ*camZ);

			// w is not used by the projection, so its derivative is zero.
			if (homogeneous)
				gradient.a[giOff + 3] = 0;
		}

		if (!gradientInputs.get(1).isInvalid()) {
			var gradient = gradientInputs.get(1);

			int loc = 0;
			if (aspectRatio <= 0) {
				gradient.d(loc++, doutX*nx);
				gradient.d(loc++, doutY*ny);
			} else {
				// Since fy=fx/aspectRatio, fx moves both pixels: du/dfx=nx and
				// dv/dfx=ny/aspectRatio.
				gradient.d(loc++, doutX*nx + doutY*ny/aspectRatio);
			}

			gradient.d(loc++, doutX);
			gradient.d(loc++, doutY);

			if (!zeroSkew)
				gradient.d(loc, doutX*ny);
		}
	}

	@Override
	public Class<double[]> getArrayType() {return double[].class;}

	@Override
	public void jacobian( CRMatrix<double[]> dout, List<CRMatrix<double[]>> jacobianInputs ) {
		double camX = point.x;
		double camY = point.y;
		double camZ = point.z;

		double nx = camX/camZ;
		double ny = camY/camZ;

		// gradient with respect to the point
		if (!jacobianInputs.get(0).isInvalid()) {
			int loc = 0;
			// workJac is filled row-major as a 2-row matrix starting at index 0. Its 5x5
			// allocation covers the largest case, 2x5.
			workJac.rows = 2;
			workJac.cols = homogeneous ? 4 : 3;

			workJac.data[loc++] = camera.fx/camZ;
			workJac.data[loc++] = camera.skew/camZ;
			workJac.data[loc++] = -(camera.fx*camX + camera.skew*camY)/(camZ*camZ);
			if (homogeneous)
				workJac.data[loc++] = 0;
			workJac.data[loc++] = 0;
			workJac.data[loc++] = camera.fy/camZ;
			workJac.data[loc++] = -camera.fy*camY/(camZ*camZ);
			if (homogeneous)
				workJac.data[loc] = 0;

			// Chain rule: the result is dout times this local Jacobian, written into the input's
			// Jacobian storage.
			math.mult(dout, workJac, jacobianInputs.get(0));
		}

		// gradient with respect to the camera parameters
		if (!jacobianInputs.get(1).isInvalid()) {
			workJac.rows = 2;
			workJac.cols = getInputSize(1);

			int loc = 0;
			// Row 0 holds the derivatives of u with respect to the parameters in array order: nx
			// for fx, 0 for fy, 1 for cx, 0 for cy and ny for skew.
			workJac.data[loc++] = nx;
			if (aspectRatio <= 0)
				workJac.data[loc++] = 0;
			workJac.data[loc++] = 1;
			workJac.data[loc++] = 0;
			if (!zeroSkew)
				workJac.data[loc++] = ny;

			// Row 1 holds the derivatives of v. fx gets ny/aspectRatio when fy is derived,
			// otherwise 0 followed by ny for fy. Then cx gets 0, cy gets 1 and skew gets 0.
			if (aspectRatio <= 0) {
				workJac.data[loc++] = 0;
				workJac.data[loc++] = ny;
			} else {
				workJac.data[loc++] = ny/aspectRatio;
			}
			workJac.data[loc++] = 0;
			workJac.data[loc++] = 1;
			if (!zeroSkew)
				workJac.data[loc] = 0;

			math.mult(dout, workJac, jacobianInputs.get(1));
		}
	}

	@Override public int getInputCount() {return 2;}

	@Override
	public int getInputSize( int which ) {
		return switch (which) {
			case 0 -> homogeneous ? 4 : 3;
			// Three values for fx, cx and cy, plus optional fy and skew. For example,
			// aspectRatio=-1 with zeroSkew=true gives 4.
			case 1 -> 3 + (aspectRatio > 0 ? 0 : 1) + (zeroSkew ? 0 : 1);
			default -> throw new IndexOutOfBoundsException("Unexpected input");
		};
	}

	@Override public int getOutputSize() {return 2;}
}
