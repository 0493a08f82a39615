/*
 * Checks that the inverse rigid-transform operator undoes the forward one for each test pose
 * parametrization, and that its Jacobians match central differences with and without the
 * homogeneous flag.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.checkOperator;
import static boofcv.chainrule.FiniteDifference.forward;

import org.junit.jupiter.api.Test;

class CROperatorInvSE3Test {
	@Test void forwardUndoesSE3() {
		double[] point = {0.4, -0.7, 1.2, 0.8};
		for (FiniteDifference.Pose pose : FiniteDifference.poses()) {
			double[] moved = forward(new CROperatorSE3(true, pose.rotation()), point, pose.params());
			// Both operators read the same pose parameters, so the inverse of the moved point must
			// give back the original point.
			assertClose(point, forward(new CROperatorInvSE3(true, pose.rotation()), moved, pose.params()), 1e-12);
		}
	}

	@Test void jacobian() {
		for (boolean homogeneous : new boolean[]{false, true})
			for (FiniteDifference.Pose pose : FiniteDifference.poses())
				checkOperator(new CROperatorInvSE3(homogeneous, pose.rotation()), new double[]{0.4, -0.7, 1.2, 0.8}, pose.params());
	}
}
