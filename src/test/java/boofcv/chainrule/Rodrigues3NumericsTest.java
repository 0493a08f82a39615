/*
 * Checks the Rodrigues-vector parametrization: matrix round trips and matrix Jacobians at a
 * general vector, near zero and at zero or a half turn, plus inversion.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.jacobian;
import static boofcv.chainrule.FiniteDifference.matrix;

import org.ejml.data.DMatrixRMaj;
import org.junit.jupiter.api.Test;

class Rodrigues3NumericsTest {
	Rodrigues3Numerics alg = new Rodrigues3Numerics();

	@Test void matrixRoundTrip() {
		// a general rotation, near zero and a half turn
		for (double[] v : new double[][]{{0.3, -1.2, 0.5}, {1e-9, 0, -2e-9}, {0, 0, Math.PI}}) {
			var R = new DMatrixRMaj(3, 3);
			R.data = matrix(alg, v);
			var params = new double[4];
			alg.matrixToParam(R, params, 1);
			// Round trips are judged on the rebuilt matrix, not on the returned parameters, with
			// matrixToParam writing from offset 1.
			assertClose(R.data, matrix(alg, java.util.Arrays.copyOfRange(params, 1, 4)), 1e-12);
		}
	}

	@Test void matrixJacobians() {
		// The tiny and zero vectors check the Jacobian where the angle is near or at zero.
		for (double[] v : new double[][]{{0.3, -1.2, 0.5}, {2e-5, 1e-5, -3e-5}, {0, 0, 0}})
			assertClose(jacobian(p -> matrix(alg, p), v), FiniteDifference.matrixJacobian(alg, v), 1e-6);
	}

	@Test void invert() {
		FiniteDifference.checkInvert(alg, new double[]{0.3, -1.2, 0.5});
	}
}
