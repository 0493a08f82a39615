/*
 * Checks that the symbolic builders wrap the expected operator with the given settings and wire
 * the point node to input 0 and the pose node to input 1.
 */
package boofcv.chainrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.ddogleg.chainrule.sym.Sym;
import org.junit.jupiter.api.Test;

class SymGeoOpsTest {
	@Test void nodesTakeThePointOnInput0() {
		var point = Sym.of(new CROperatorSO3(false, false, new Rodrigues3Numerics()));
		var pose = Sym.of(new CROperatorSO3(false, false, new Rodrigues3Numerics()));
		var rotation = new Rodrigues3Numerics();

		Sym se3 = SymGeoOps.se3(rotation, pose, point);
		var op = (CROperatorSE3)se3.op;
		assertSame(rotation, op.rotate);
		// A Rodrigues rotation has three values, so the pose input is 3 translation + 3 rotation =
		// 6.
		assertEquals(6, op.getInputSize(1));
		assertSame(point, se3.inputs[0]);
		assertSame(pose, se3.inputs[1]);

		// For the pinhole node input 1 holds the camera parameters, and the node passed first is
		// wired there.
		Sym pinhole = SymGeoOps.pinhole(false, 2.0, pose, point);
		var camera = (CROperatorCameraPinhole)pinhole.op;
		assertFalse(camera.isZeroSkew());
		assertEquals(2.0, camera.getAspectRatio());
		assertSame(point, pinhole.inputs[0]);
		assertSame(pose, pinhole.inputs[1]);
	}
}
