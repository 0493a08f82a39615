/*
 * Checks the operator that places a 2D plane point in 3D with a pose: one worked quarter turn, and
 * finite-difference Jacobians for each pose parametrization.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.checkOperator;
import static boofcv.chainrule.FiniteDifference.forward;

import org.junit.jupiter.api.Test;

class CROperatorPlaneTest {
	@Test void forwardPutsThePlanePointInTheWorld() {
		// Pose parameters are the translation then three Rodrigues values, here a quarter turn
		// about z; with the homogeneous flag the output ends in w = 1.
		var op = new CROperatorPlane(true, new Rodrigues3Numerics());
		// a quarter turn about z takes (2,3) to (-3,2), then the translation (1,2,3)
		assertClose(new double[]{-2, 4, 3, 1}, forward(op, new double[]{2, 3}, new double[]{1, 2, 3, 0, 0, Math.PI/2}), 1e-12);
	}

	@Test void jacobian() {
		for (boolean homogeneous : new boolean[]{false, true})
			for (FiniteDifference.Pose pose : FiniteDifference.poses())
				checkOperator(new CROperatorPlane(homogeneous, pose.rotation()), new double[]{0.4, -0.7}, pose.params());
	}
}
