/*
 * Checks the rigid-transform operator: worked forward results, finite-difference Jacobians and
 * gradients for each pose parametrization, and scaling the quaternion back to unit length after an
 * optimizer step.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.checkOperator;
import static boofcv.chainrule.FiniteDifference.forward;

import org.ddogleg.chainrule.CRArray;
import org.junit.jupiter.api.Test;

class CROperatorSE3Test {
	@Test void forwardRotatesThenTranslatesByW() {
		var op = new CROperatorSE3(true, new QuaternionNumericsHam());
		// With the identity quaternion and w = 2, the result is the point plus w times T: (1,1,1)
		// + 2*(1,2,3) = (3,5,7), with w kept as 2.
		assertClose(new double[]{3, 5, 7, 2}, forward(op, new double[]{1, 1, 1, 2}, new double[]{1, 2, 3, 1, 0, 0, 0}), 1e-12);
		// a quarter turn about z
		op = new CROperatorSE3(false, new Rodrigues3Numerics());
		assertClose(new double[]{0, 1, 0}, forward(op, new double[]{1, 0, 0}, new double[]{0, 0, 0, 0, 0, Math.PI/2}), 1e-12);
	}

	@Test void jacobianAndGradient() {
		for (boolean homogeneous : new boolean[]{false, true})
			for (FiniteDifference.Pose pose : FiniteDifference.poses())
				checkOperator(new CROperatorSE3(homogeneous, pose.rotation()), new double[]{0.4, -0.7, 1.2, 0.8}, pose.params());
	}

	@Test void normalizeAfterStepMakesTheQuaternionUnit() {
		var op = new CROperatorSE3(false, new QuaternionNumericsHam());
		double[] params = {9, 1, 2, 3, 2, 1, -1, 0.5};
		// The array view starts at index 1, so the leading 9 must stay; the three translation
		// values stay as they are and only the four quaternion values are scaled to unit length.
		op.normalizeAfterStep(1, new CRArray<>(params, 1));
		double[] q = QuaternionNumericsHamTest.unit(2, 1, -1, 0.5);
		assertClose(new double[]{9, 1, 2, 3, q[0], q[1], q[2], q[3]}, params, 1e-12);
	}
}
