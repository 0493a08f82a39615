package boofcv.chainrule;

import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;

/**
 * Lets callers use quaternions that are not unit length: inputs are normalized before the parent
 * class sees them, and Jacobians are mapped back to the raw parameters.
 */
public class QuaternionNumericsHamNorm extends QuaternionNumericsHam {
	// unnormalized parameters as they were passed in
	final double[] raw0 = new double[4];
	final double[] q0 = new double[4];
	double norm0;
	final double[] q1 = new double[4];
	double norm1;

	@Override public void set( double[] array, int offset ) {
		System.arraycopy(array, offset, raw0,0,4);
		// q0 and norm0 are kept so every Jacobian method can apply the chain rule for the first
		// rotation, so set() must come before those calls.
		norm0 = normalize(raw0,0,q0);
		super.set(q0,0);
	}

	@Override public void get( double[] array, int offset ) {
		// Returns the raw values rather than q0, so a set/get round trip leaves the caller's
		// parameters unchanged.
		System.arraycopy(raw0,0, array, offset,4);
	}

	@Override public boolean isValid( double[] array, int offset ) {
		double norm = 0;
		for (int i = 0; i < 4; i++) {
			double p = array[offset+i];
			norm += p*p;
		}
		// A zero norm would make normalize() throw, and an infinite or NaN norm would fill the
		// quaternion with NaN.
		return norm > 0 && !Double.isInfinite(norm) && !Double.isNaN(norm);
	}

	@Override public void normalizeParams( double[] param, int offset ) {
		normalize(param, offset, param, offset);
	}

	@Override public void concatAB( double[] param1, int offset1, double[] paramR, int offsetR ) {
		norm1 = normalize(param1, offset1, q1);
		super.concatAB(q1,0, paramR, offsetR);
	}

	@Override public void concatABJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		norm1 = normalize(param1, offset1, q1);
		super.concatABJacobian(q1,0, Ja, Jb);
		// Ja is taken with respect to q0 and Jb with respect to q1, so each is corrected with its
		// own quaternion and norm.
		chainRule(Ja, q0, norm0);
		chainRule(Jb, q1, norm1);
	}

	@Override public void concatBA( double[] param1, int offset1, double[] paramR, int offsetR ) {
		norm1 = normalize(param1, offset1, q1);
		super.concatBA(q1,0, paramR, offsetR);
	}

	@Override public void concatBAJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		norm1 = normalize(param1, offset1, q1);
		super.concatBAJacobian(q1,0, Ja, Jb);
		chainRule(Ja, q0, norm0);
		chainRule(Jb, q1, norm1);
	}

	/**
	 * <p>The output has been corrected to account for normalization and output can be used directly.</p>
	 */
	@Override public double angleError( double[] param1 ) {
		norm1 = normalize(param1, 0, q1);
		return super.angleError(q1);
	}

	@Override public void angleErrorJacobian( double[] param1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		norm1 = normalize(param1, 0, q1);
		super.angleErrorJacobian(q1, Ja, Jb);
		chainRule(Ja, q0, norm0);
		chainRule(Jb, q1, norm1);
	}

	@Override public void residual( double[] param1, int offset1, double[] errors, int errorOffset ) {
		norm1 = normalize(param1, offset1, q1);
		super.residual(q1,0, errors, errorOffset);
	}

	@Override public void residualJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		norm1 = normalize(param1, offset1, q1);
		super.residualJacobian(q1, 0, Ja, Jb);
		chainRule(Ja, q0, norm0);
		chainRule(Jb, q1, norm1);
	}

	@Override
	public void matrixJacobians( DogArray<DMatrixRMaj> output ) {
		super.matrixJacobians(output);

		// Each of the 9 entries of the 3x3 matrix derivatives gets the same projection as
		// chainRule, applied across the four quaternion partials.
		for (int i = 0; i < 9; i++) {
			// only parameters which are orthogonal to the normalized quaternion could be affect the matrix
			// so everything else can be assumed to be zero
			double total = 0;
			for (int j = 0; j < 4; j++) {
				total += q0[j]*output.get(j).data[i];
			}

			for (int j = 0; j < 4; j++) {
				double p = output.get(j).data[i];
				output.get(j).data[i] = (p-q0[j]*total)/norm0;
			}
		}
	}

	/**
	 * Adjust the norm of a jacobian using the chain rule.
	 */
	static void chainRule( DMatrixRMaj J, double[] q, double normQ ) {
		// Rows are read with a stride of 4, so any other column count would misalign them.
		if (J.numCols != 4)
			throw new IllegalArgumentException("Expected 4 columns, one per parameter");

		for (int i = 0; i < J.numRows; i++) {
			int startIdx = i*4;

			// Applies the Jacobian of q/|q|, which is (I - q̂q̂ᵀ)/|q|, with q̂ unit length. For
			// example, q̂=(1,0,0,0), |q|=2 and row (4,6,0,0) give (0,3,0,0).
			double total = 0;
			for (int j = 0; j < 4; j++) {
				total += J.data[startIdx + j]*q[j];
			}

			for (int j = 0; j < 4; j++) {
				double p = J.data[startIdx + j];
				J.data[startIdx + j] = (p - q[j]*total)/normQ;
			}
		}
	}

	/**
	 * Normalizes the quaternion so that it has a norm of 1
	 *
	 * @param input (input) input unnormalized quaternion
	 * @param out (output) output normalized quaternion
	 * @return the norm
	 */
	static double normalize( double[] input, int offsetInput, double[] out ) {
		return normalize(input, offsetInput, out, 0);
	}

	/**
	 * Normalizes the quaternion so that it has a norm of 1
	 *
	 * @param input (input) input unnormalized quaternion
	 * @param out (output) output normalized quaternion
	 * @return the norm
	 */
	static double normalize( double[] input, int offsetInput, double[] out, int offsetOut ) {
		double normQ = 0;
		for (int i = 0; i < 4; i++) {
			double p = input[offsetInput+i];
			normQ += p*p;
		}
		normQ = Math.sqrt(normQ);
		// Division by zero would otherwise produce NaN. Non-finite inputs are not caught here.
		if (normQ == 0)
			throw new IllegalArgumentException("Uninitialized quaternion, all zeros");

		for (int i = 0; i < 4; i++) {
			out[offsetOut+i] = input[offsetInput+i]/normQ;
		}
		return normQ;
	}

}
