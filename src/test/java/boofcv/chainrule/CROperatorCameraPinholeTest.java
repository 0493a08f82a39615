/*
 * Checks the pinhole projection operator against hand-computed pixels, central differences and its
 * own encoders. The intrinsics are the operator's input 1, laid out according to zeroSkew and
 * aspectRatio. The tests cover each combination of those two settings and check that encode,
 * decode and getInputSize agree on its length and values. They also check that jacobian and
 * gradient match finite differences with and without the homogeneous flag, and that cameras
 * convert to and from the bundle form.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.checkOperator;
import static boofcv.chainrule.FiniteDifference.forward;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import boofcv.alg.geo.bundle.cameras.BundlePinhole;
import boofcv.struct.calib.CameraModel;
import boofcv.struct.calib.CameraPinhole;

import org.ddogleg.chainrule.CRArray;
import org.junit.jupiter.api.Test;

class CROperatorCameraPinholeTest {
	static CameraPinhole camera() {
		var camera = new CameraPinhole();
		camera.fx = 500;
		camera.fy = 400;
		camera.cx = 320;
		camera.cy = 240;
		camera.skew = 2;
		return camera;
	}

	static double[] values( CameraPinhole c ) {
		return new double[]{c.fx, c.fy, c.cx, c.cy, c.skew};
	}

	@Test void encodeDecodeForEachLayout() {
		for (boolean zeroSkew : new boolean[]{false, true})
			for (double aspectRatio : new double[]{-1, 2}) {
				var params = new double[7];
				// Encoding starts at offset 1, so the returned end index minus 1 is the count
				// written, which must equal the operator's parameter input size for the same
				// layout.
				int end = CROperatorCameraPinhole.encode(camera(), zeroSkew, aspectRatio, params, 1);
				assertEquals(new CROperatorCameraPinhole(false, zeroSkew, aspectRatio).getInputSize(1), end - 1);

				var decoded = new CameraPinhole();
				assertEquals(end, CROperatorCameraPinhole.decode(params, 1, decoded, zeroSkew, aspectRatio));
				// With aspectRatio 2 the decoded fy is 250, which is fx 500 over the ratio 2, not
				// the camera's 400; a negative ratio keeps fy as given, and zeroSkew decodes the
				// skew as 0.
				assertClose(new double[]{500, aspectRatio > 0 ? 250 : 400, 320, 240, zeroSkew ? 0 : 2}, values(decoded), 0);
			}
	}

	@Test void forwardProjects() {
		var op = new CROperatorCameraPinhole(true, false).setTo(camera());
		// normalized (0.1, -0.05); w does not enter
		var pixel = forward(op, new double[]{0.2, -0.1, 2, 7}, new double[]{500, 400, 320, 240, 2});
		// Pixel u = fx*x + skew*y + cx = 50 - 0.1 + 320 = 369.9 and v = fy*y + cy = -20 + 240 =
		// 220, with params ordered fx, fy, cx, cy, skew.
		assertClose(new double[]{500*0.1 - 2*0.05 + 320, -400*0.05 + 240}, pixel, 1e-12);
	}

	@Test void jacobianAndGradientForEachLayout() {
		for (boolean homogeneous : new boolean[]{false, true})
			for (boolean zeroSkew : new boolean[]{false, true})
				for (double aspectRatio : new double[]{-1, 2}) {
					// Five slots fit the longest layout; checkOperator trims each input to the
					// operator's input size, so the unused trailing zeros of shorter layouts are
					// dropped.
					var params = new double[5];
					CROperatorCameraPinhole.encode(camera(), zeroSkew, aspectRatio, params, 0);
					var op = new CROperatorCameraPinhole(homogeneous, zeroSkew, aspectRatio);
					checkOperator(op, new double[]{0.4, -0.7, 2.2, 0.8}, params);
				}
	}

	@Test void cameraModels() {
		var op = new CROperatorCameraPinhole(false, true).setTo(camera());
		var params = new double[5];
		op.encodeCamera(new CRArray<>(params, 1));
		// With zeroSkew the camera writes only four values after the offset, so index 0 stays 0
		// and no skew appears.
		assertClose(new double[]{0, 500, 400, 320, 240}, params, 0);

		var bundle = new BundlePinhole();
		bundle.fx = 300;
		bundle.fy = 310;
		bundle.cx = 100;
		bundle.cy = 110;
		bundle.skew = 5;
		BundlePinhole back = op.setTo(bundle).toBoof();
		// the bundle's zeroSkew (false) is adopted, so the skew is a parameter now
		assertEquals(5, op.getInputSize(1));
		assertClose(new double[]{300, 310, 100, 110, 5}, new double[]{back.fx, back.fy, back.cx, back.cy, back.skew}, 0);
		assertFalse(back.zeroSkew);

		assertThrows(IllegalArgumentException.class, () -> op.setTo(new CameraModel() {}));
	}
}
