package boofcv.chainrule;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsGrad;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ddogleg.chainrule.CROperatorForward;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Central finite differences, against which the tests check Jacobians and gradients.
 */
class FiniteDifference {
	static final double STEP = 1e-6;

	/** Jacobian of f at x, row-major: one row per output, one column per element of x */
	static double[] jacobian( Function<double[], double[]> f, double[] x ) {
		int m = f.apply(x.clone()).length, n = x.length;
		var J = new double[m*n];
		for (int col = 0; col < n; col++) {
			double[] plus = x.clone(), minus = x.clone();
			plus[col] += STEP;
			minus[col] -= STEP;
			double[] fp = f.apply(plus), fm = f.apply(minus);
			for (int row = 0; row < m; row++)
				J[row*n + col] = (fp[row] - fm[row])/(2*STEP);
		}
		return J;
	}

	/** Compares the first expected.length values of actual */
	static void assertClose( double[] expected, double[] actual, double tol ) {
		for (int i = 0; i < expected.length; i++)
			assertEquals(expected[i], actual[i], tol*Math.max(1, Math.abs(expected[i])), "index " + i);
	}

	/** Rotation matrix of params, as the parametrization builds it */
	static double[] matrix( RotationNumerics rotation, double[] params ) {
		var R = new DMatrixRMaj(3, 3);
		rotation.set(params, 0);
		rotation.toMatrix(R);
		return R.data;
	}

	/** d R / d params, one column per parameter, from matrixJacobians */
	static double[] matrixJacobian( RotationNumerics rotation, double[] params ) {
		var jacs = new org.ddogleg.struct.DogArray<>(DMatrixRMaj::new);
		rotation.set(params, 0);
		rotation.matrixJacobians(jacs);
		var J = new double[9*jacs.size];
		for (int param = 0; param < jacs.size; param++)
			for (int i = 0; i < 9; i++)
				J[i*jacs.size + param] = jacs.get(param).data[i];
		return J;
	}

	/** invert gives the inverse rotation, and invertJacobian agrees with finite differences */
	static void checkInvert( RotationNumerics rotation, double[] params ) {
		var inverse = new double[params.length];
		rotation.invert(params, 0, inverse, 0);
		var R = new DMatrixRMaj(3, 3);
		var Rinv = new DMatrixRMaj(3, 3);
		var product = new DMatrixRMaj(3, 3);
		R.data = matrix(rotation, params);
		Rinv.data = matrix(rotation, inverse);
		CommonOps_DDRM.mult(R, Rinv, product);
		assertClose(new double[]{1, 0, 0, 0, 1, 0, 0, 0, 1}, product.data, 1e-12);

		var J = new DMatrixRMaj(1, 1);
		rotation.invertJacobian(params, 0, J);
		assertClose(jacobian(p -> {
			var out = new double[p.length];
			rotation.invert(p, 0, out, 0);
			return out;
		}, params), J.data, 1e-6);
	}

	/** A rotation parametrization with pose parameters [tx, ty, tz, rotation...] for it */
	record Pose( RotationNumerics rotation, double[] params ) {}

	/** One pose per parametrization, the unnormalized quaternion away from unit length */
	static List<Pose> poses() {
		double[] q = QuaternionNumericsHamTest.unit(0.9, 0.2, -0.3, 0.1);
		return List.of(
				new Pose(new QuaternionNumericsHam(), new double[]{0.3, -0.2, 1.5, q[0], q[1], q[2], q[3]}),
				new Pose(new QuaternionNumericsHamNorm(), new double[]{0.3, -0.2, 1.5, 1.3*q[0], 1.3*q[1], 1.3*q[2], 1.3*q[3]}),
				new Pose(new Rodrigues3Numerics(), new double[]{0.3, -0.2, 1.5, 0.3, -0.4, 0.2}));
	}

	static double[] forward( CROperatorForward<double[]> op, double[]... inputs ) {
		for (int i = 0; i < inputs.length; i++)
			op.setInput(i, new CRArray<>(inputs[i], 0));
		var out = new double[op.getOutputSize()];
		op.forward(new CRArray<>(out, 0));
		return out;
	}

	/**
	 * Checks jacobian() for each input against dout times the finite difference Jacobian, with a 2 x m dout, and
	 * where the operator offers it, gradient() against the first row of the same. dout and the Jacobian under test
	 * start at an offset inside larger arrays, and the Jacobian's entries before the offset must stay untouched.
	 */
	static void checkOperator( CROperatorBackwardsJac<double[]> op, double[]... given ) {
		// the point's w is dropped when the operator does not read it
		var inputs = new double[given.length][];
		for (int i = 0; i < given.length; i++)
			inputs[i] = Arrays.copyOf(given[i], op.getInputSize(i));
		int m = op.getOutputSize();
		final int offset = 3;
		var dout = new double[offset + 2*m];
		for (int i = 0; i < 2*m; i++)
			dout[offset + i] = 0.5 + 0.37*i - 0.11*i*i;

		for (int which = 0; which < inputs.length; which++) {
			int n = op.getInputSize(which);
			int w = which;
			double[] J = jacobian(x -> {
				double[][] changed = inputs.clone();
				changed[w] = x;
				return forward(op, changed);
			}, inputs[which]);
			var expected = new double[2*n];
			for (int row = 0; row < 2; row++)
				for (int col = 0; col < n; col++)
					for (int k = 0; k < m; k++)
						expected[row*n + col] += dout[offset + row*m + k]*J[k*n + col];

			forward(op, inputs);
			List<CRMatrix<double[]>> jacobians = new ArrayList<>();
			for (int i = 0; i < inputs.length; i++)
				jacobians.add(i == which ? new CRMatrix<>(new double[offset + 2*n], offset, 2, n) : new CRMatrix<>(null, 0, 0, 0));
			op.jacobian(new CRMatrix<>(dout, offset, 2, m), jacobians);
			var jacobian = jacobians.get(which);
			assertEquals(2, jacobian.rows);
			assertEquals(n, jacobian.cols);
			assertClose(expected, Arrays.copyOfRange(jacobian.data, offset, offset + 2*n), 1e-6);
			// what lies before the offset belongs to others and stays untouched
			assertClose(new double[offset], jacobian.data, 0);

			if (op instanceof CROperatorBackwardsGrad<double[]> grad) {
				List<CRArray<double[]>> gradients = new ArrayList<>();
				for (int i = 0; i < inputs.length; i++)
					gradients.add(new CRArray<>(i == which ? new double[n] : null, 0));
				grad.gradient(new CRArray<>(dout, offset), gradients);
				assertClose(Arrays.copyOf(expected, n), gradients.get(which).a, 1e-6);
			}
		}
	}
}
