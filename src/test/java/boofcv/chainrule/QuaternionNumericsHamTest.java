/*
 * Checks the unit-quaternion parametrization against rotation matrices built independently by the
 * geometry library. It covers conversion from matrices, Rodrigues vectors and XYZ Euler angles,
 * composition in both orders, angle error and residual, inversion, and each Jacobian against
 * central differences. Several methods act on the quaternion loaded by set, so every check calls
 * set before using them. The static helpers are shared with the normalizing subclass's test, which
 * checks its Jacobians the same way.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static boofcv.chainrule.FiniteDifference.jacobian;
import static boofcv.chainrule.FiniteDifference.matrix;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import georegression.geometry.ConvertRotation3D_F64;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.junit.jupiter.api.Test;

class QuaternionNumericsHamTest {
	QuaternionNumericsHam alg = new QuaternionNumericsHam();

	/**
	 * Divides (w, x, y, z) by its length to build the unit test quaternions.
	 */
	static double[] unit( double w, double x, double y, double z ) {
		double n = Math.sqrt(w*w + x*x + y*y + z*z);
		return new double[]{w/n, x/n, y/n, z/n};
	}

	/**
	 * Reference matrix from the geometry library, independent of the class under test.
	 */
	static DMatrixRMaj rodrigues( double x, double y, double z ) {
		var R = new DMatrixRMaj(3, 3);
		ConvertRotation3D_F64.rodriguesToMatrix(x, y, z, R);
		return R;
	}

	/**
	 * Two general unit quaternions reused by the composition, error and inversion checks.
	 */
	double[] A = unit(0.9, 0.2, -0.3, 0.1), B = unit(0.4, -0.5, 0.6, 0.3);

	@Test void matrixRoundTripAndMatrixJacobians() {
		// a half turn as well, where the scalar part is zero
		for (DMatrixRMaj R : new DMatrixRMaj[]{rodrigues(0.3, -1.2, 0.5), rodrigues(0, Math.PI, 0)}) {
			var params = new double[5];
			// matrixToParam writes from offset 1, so indices 1 to 4 are read back and rebuilt into
			// a matrix for comparison.
			alg.matrixToParam(R, params, 1);
			assertClose(R.data, matrix(alg, java.util.Arrays.copyOfRange(params, 1, 5)), 1e-12);
		}
		// Each of the 9 matrix entries is differenced against each of the 4 raw quaternion values.
		assertClose(jacobian(q -> matrix(alg, q), A), FiniteDifference.matrixJacobian(alg, A), 1e-6);
	}

	@Test void rodriguesAndEulerToParam() {
		var q = new double[4];
		alg.rodriguesToParam(0.3, -1.2, 0.5, q);
		assertClose(rodrigues(0.3, -1.2, 0.5).data, matrix(alg, q), 1e-12);

		// Euler XYZ applies the x rotation first: R = Rz*Ry*Rx
		var zy = new DMatrixRMaj(3, 3);
		var zyx = new DMatrixRMaj(3, 3);
		CommonOps_DDRM.mult(rodrigues(0, 0, 0.7), rodrigues(0, -0.4, 0), zy);
		CommonOps_DDRM.mult(zy, rodrigues(0.2, 0, 0), zyx);
		alg.eulerXyzToParam(0.2, -0.4, 0.7, q);
		assertClose(zyx.data, matrix(alg, q), 1e-12);

		var J = new DMatrixRMaj(1, 1);
		// general branch, then the small angle branch
		for (double[] v : new double[][]{{0.3, -1.2, 0.5}, {2e-7, -1e-7, 3e-7}}) {
			alg.rodriguesToJacobian(v[0], v[1], v[2], J);
			assertClose(jacobian(r -> {
				var out = new double[4];
				alg.rodriguesToParam(r[0], r[1], r[2], out);
				return out;
			}, v), J.data, 1e-6);
		}
		alg.eulerXyzToJacobian(0.2, -0.4, 0.7, J);
		assertClose(jacobian(r -> {
			var out = new double[4];
			alg.eulerXyzToParam(r[0], r[1], r[2], out);
			return out;
		}, new double[]{0.2, -0.4, 0.7}), J.data, 1e-6);
	}

	@Test void concatMatchesMatrixProducts() {
		var RA = new DMatrixRMaj(3, 3);
		var RB = new DMatrixRMaj(3, 3);
		var expected = new DMatrixRMaj(3, 3);
		RA.data = matrix(alg, A);
		RB.data = matrix(alg, B);
		var result = new double[4];
		CommonOps_DDRM.mult(RA, RB, expected);
		// set loads A as the left operand: concatAB must give the quaternion of R(A)*R(B), and
		// concatBA that of R(B)*R(A).
		alg.set(A, 0);
		alg.concatAB(B, 0, result, 0);
		assertClose(expected.data, matrix(alg, result), 1e-12);
		CommonOps_DDRM.mult(RB, RA, expected);
		alg.set(A, 0);
		alg.concatBA(B, 0, result, 0);
		assertClose(expected.data, matrix(alg, result), 1e-12);

		checkConcatJacobians(alg, A, B);
	}

	/** concatABJacobian and concatBAJacobian against finite differences, both taken on the raw parameters */
	static void checkConcatJacobians( QuaternionNumericsHam alg, double[] a, double[] b ) {
		var Ja = new DMatrixRMaj(1, 1);
		var Jb = new DMatrixRMaj(1, 1);
		for (boolean ab : new boolean[]{true, false}) {
			// The concat helper calls set with the perturbed values, so a is loaded again before
			// each pair of Jacobian calls.
			alg.set(a, 0);
			if (ab) alg.concatABJacobian(b, 0, Ja, Jb);
			else alg.concatBAJacobian(b, 0, Ja, Jb);
			// Ja is differenced on a with b held fixed, Jb on b with a held fixed.
			assertClose(jacobian(x -> concat(alg, ab, x, b), a), Ja.data, 1e-6);
			assertClose(jacobian(x -> concat(alg, ab, a, x), b), Jb.data, 1e-6);
		}
	}

	static double[] concat( QuaternionNumericsHam alg, boolean ab, double[] a, double[] b ) {
		var out = new double[4];
		alg.set(a, 0);
		if (ab) alg.concatAB(b, 0, out, 0);
		else alg.concatBA(b, 0, out, 0);
		return out;
	}

	@Test void angleErrorAndResidual() {
		// two rotations about one axis, 0.7 radians apart
		var a = new double[4];
		var b = new double[4];
		// Rodrigues vectors (0.12, 0, 0.16) and (0.54, 0, 0.72) share the axis (0.6, 0, 0.8) with
		// angles 0.2 and 0.9, so they are 0.7 apart.
		alg.rodriguesToParam(0.12, 0, 0.16, a);
		alg.rodriguesToParam(0.54, 0, 0.72, b);
		alg.set(a, 0);
		assertEquals(0.7, alg.angleError(b), 1e-9);
		var residual = new double[3];
		// The residual is the 0.7 difference along the shared axis: 0.7*(0.6, 0, 0.8) = (0.42, 0,
		// 0.56).
		alg.residual(b, 0, residual, 0);
		// conj(a)*b is a rotation about the same axis, whatever a is
		assertClose(new double[]{0.42, 0, 0.56}, residual, 1e-9);

		checkErrorJacobians(alg, A, B, 1e-6);
	}

	/** angleErrorJacobian and residualJacobian against finite differences, both taken on the raw parameters */
	static void checkErrorJacobians( QuaternionNumericsHam alg, double[] a, double[] b, double tol ) {
		var Ja = new DMatrixRMaj(1, 1);
		var Jb = new DMatrixRMaj(1, 1);
		alg.set(a, 0);
		alg.angleErrorJacobian(b, Ja, Jb);
		// The first lambda loads each perturbed a; the second loads a again on every call, since
		// the first left another quaternion loaded.
		assertClose(jacobian(x -> {alg.set(x, 0); return new double[]{alg.angleError(b)};}, a), Ja.data, tol);
		assertClose(jacobian(x -> {alg.set(a, 0); return new double[]{alg.angleError(x)};}, b), Jb.data, tol);

		// The angle-error differences left a perturbed quaternion loaded, so a is set again before
		// residualJacobian.
		alg.set(a, 0);
		alg.residualJacobian(b, 0, Ja, Jb);
		assertClose(jacobian(x -> residual(alg, x, b), a), Ja.data, tol);
		assertClose(jacobian(x -> residual(alg, a, x), b), Jb.data, tol);
	}

	static double[] residual( QuaternionNumericsHam alg, double[] a, double[] b ) {
		var out = new double[3];
		alg.set(a, 0);
		alg.residual(b, 0, out, 0);
		return out;
	}

	@Test void invert() {
		FiniteDifference.checkInvert(alg, A);
	}

	@Test void allZeroQuaternionIsRefused() {
		// A quaternion of length zero has no rotation, so set throws for both the unit and the
		// normalizing parametrization.
		assertThrows(IllegalArgumentException.class, () -> alg.set(new double[4], 0));
		assertThrows(IllegalArgumentException.class, () -> new QuaternionNumericsHamNorm().set(new double[4], 0));
	}
}
