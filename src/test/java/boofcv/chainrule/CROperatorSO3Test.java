/*
 * Checks the rotation-only operator in its plain and transposed forms, with and without the
 * homogeneous flag, against worked quarter turns and finite-difference Jacobians.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.checkOperator;
import static boofcv.chainrule.FiniteDifference.forward;

import java.util.Arrays;

import org.junit.jupiter.api.Test;

class CROperatorSO3Test {
	@Test void forwardWithAndWithoutTranspose() {
		// a quarter turn about z takes (1,0,0) to (0,1,0), and its transpose to (0,-1,0)
		double[] quarterTurn = {0, 0, Math.PI/2};
		double[] point = {1, 0, 0, 3};
		assertClose(new double[]{0, 1, 0, 3}, forward(new CROperatorSO3(true, false, new Rodrigues3Numerics()), point, quarterTurn), 1e-12);
		// Only three values are expected, since without the homogeneous flag no w is written.
		assertClose(new double[]{0, -1, 0}, forward(new CROperatorSO3(false, true, new Rodrigues3Numerics()), point, quarterTurn), 1e-12);
	}

	@Test void jacobian() {
		for (boolean homogeneous : new boolean[]{false, true})
			for (boolean transpose : new boolean[]{false, true})
				for (FiniteDifference.Pose pose : FiniteDifference.poses()) {
					// The operator takes only the rotation, so the three leading translation
					// values of the shared test pose are cut off.
					double[] rotation = Arrays.copyOfRange(pose.params(), 3, pose.params().length);
					var op = new CROperatorSO3(homogeneous, transpose, pose.rotation());
					checkOperator(op, new double[]{0.4, -0.7, 1.2, 0.8}, rotation);
				}
	}
}
