/*
 * Checks the quaternion parametrization that accepts quaternions of any nonzero length. A scaled
 * quaternion must give the same rotation as its unit form, get must return the raw values as set,
 * and every Jacobian is checked against differences taken on the raw, unnormalized parameters.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.jacobian;
import static boofcv.chainrule.FiniteDifference.matrix;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import org.junit.jupiter.api.Test;

class QuaternionNumericsHamNormTest {
	QuaternionNumericsHamNorm alg = new QuaternionNumericsHamNorm();

	double[] unitA = QuaternionNumericsHamTest.unit(0.9, 0.2, -0.3, 0.1);
	/**
	 * Scaled by 1.7, so the Jacobians are tested away from unit length.
	 */
	double[] rawA = {1.7*unitA[0], 1.7*unitA[1], 1.7*unitA[2], 1.7*unitA[3]};
	double[] rawB = {0.2, -0.3, 0.35, 0.15};

	@Test void scaledQuaternionGivesSameRotationAndRawValues() {
		assertClose(matrix(new QuaternionNumericsHam(), unitA), matrix(alg, rawA), 1e-12);
		var out = new double[5];
		// get writes from offset 1, and the values must equal rawA exactly, so the raw values are
		// kept rather than a normalized copy.
		alg.get(out, 1);
		assertArrayEquals(rawA, java.util.Arrays.copyOfRange(out, 1, 5));
	}

	@Test void jacobiansOnRawParameters() {
		assertClose(jacobian(q -> matrix(alg, q), rawA), FiniteDifference.matrixJacobian(alg, rawA), 1e-6);
		QuaternionNumericsHamTest.checkConcatJacobians(alg, rawA, rawB);
		QuaternionNumericsHamTest.checkErrorJacobians(alg, rawA, rawB, 1e-6);
	}

	@Test void residualJacobianAtTheIdentity() {
		// acos() near 1 limits the finite differences here to about 1e-4
		QuaternionNumericsHamTest.checkErrorJacobians(alg, new double[]{1, 0, 0, 0}, new double[]{1, 0, 0, 0}, 1e-3);
	}
}
