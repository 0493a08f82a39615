package boofcv.alg.geo;

import org.ejml.data.DMatrixRMaj;

/**
 * <p>
 * Partial derivatives of the rotation matrix built from a Rodrigues vector v = (x,y,z), as built by
 * ConvertRotation3D_F64.rodriguesToMatrix. With theta = |v| and [v] the cross-product matrix of v:
 * </p>
 * <pre>
 * R = I + A [v] + B [v]^2, A = sin(theta)/theta, B = (1-cos(theta))/theta^2
 * dR/dv_i = A' v_i [v] + A [e_i] + B' v_i (v v^T - theta^2 I) + B (e_i v^T + v e_i^T - 2 v_i I)
 * </pre>
 * where A' and B' are the derivatives of A and B with respect to theta, divided by theta.
 */
public class RodriguesRotationJacobian_F64 {
	/** Below this angle A, B, A' and B' come from their Taylor series, which at zero give the limit [e_i] */
	private static final double SMALL_ANGLE = 1e-4;

	/** Partial derivative with respect to x */
	public DMatrixRMaj Rx = new DMatrixRMaj(3, 3);
	/** Partial derivative with respect to y */
	public DMatrixRMaj Ry = new DMatrixRMaj(3, 3);
	/** Partial derivative with respect to z */
	public DMatrixRMaj Rz = new DMatrixRMaj(3, 3);

	/**
	 * Computes Rx, Ry and Rz at the Rodrigues vector (x,y,z)
	 */
	public void process( double x, double y, double z ) {
		double[] v = {x, y, z};
		double theta2 = x*x + y*y + z*z;
		double theta = Math.sqrt(theta2);

		double A, B, dA, dB;
		if (theta < SMALL_ANGLE) {
			A = 1 - theta2/6;
			B = 0.5 - theta2/24;
			dA = -1.0/3.0;
			dB = -1.0/12.0;
		} else {
			double s = Math.sin(theta);
			// 1-cos(theta) written without cancellation
			double h = Math.sin(theta/2);
			double omc = 2*h*h;
			A = s/theta;
			B = omc/theta2;
			dA = (theta*Math.cos(theta) - s)/(theta2*theta);
			dB = (theta*s - 2*omc)/(theta2*theta2);
		}

		DMatrixRMaj[] outputs = {Rx, Ry, Rz};
		for (int i = 0; i < 3; i++) {
			double[] e = new double[3];
			e[i] = 1;
			DMatrixRMaj R = outputs[i];
			R.reshape(3, 3);
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					double delta = row == col ? 1 : 0;
					double value = dA*v[i]*cross(v, row, col) + A*cross(e, row, col)
							+ dB*v[i]*(v[row]*v[col] - theta2*delta)
							+ B*(e[row]*v[col] + v[row]*e[col] - 2*v[i]*delta);
					R.unsafe_set(row, col, value);
				}
			}
		}
	}

	/**
	 * Element (row, col) of the cross-product matrix of a
	 */
	private static double cross( double[] a, int row, int col ) {
		return switch (row*3 + col) {
			case 1 -> -a[2];
			case 2 -> a[1];
			case 3 -> a[2];
			case 5 -> -a[0];
			case 6 -> -a[1];
			case 7 -> a[0];
			default -> 0;
		};
	}
}
