/*
 * Maps a 3D point, optionally homogeneous, through the inverse of a rigid transform and gives
 * chain-rule Jacobians with respect to both the point and the transform parameters. setInput
 * caches the point and the transform parameters. forward and jacobian call copyStateToSE3 first
 * and then read srcToDst, so both inputs must be set before either is called. The translation
 * comes first in the parameter vector, followed by the rotation values, which is why
 * normalizeAfterStep skips three entries.
 */
package boofcv.chainrule;

import georegression.struct.point.Point4D_F64;
import georegression.struct.point.Vector3D_F64;

import java.util.List;
import java.util.Map;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ejml.data.DMatrixRMaj;

/**
 * <p>
 * Operator that transforms a point using the inverse of an SE3.
 * See {@link RotationNumerics} for a list of supported parameterizations and how many parameters it uses.
 * </p>
 *
 * <p>
 * Parameter state is manually saved and stored. After a step is taken it needs to be normalized by setting the state
 * again.
 * </p>
 */
public class CROperatorInvSE3 extends CROperatorAbstractSE3
	implements CROperatorBackwardsJac<double[]> {

	Point4D_F64 point = new Point4D_F64();

	public CROperatorInvSE3( boolean homogeneous, RotationNumerics rotate ) {
		super(homogeneous, rotate);
	}

	@Override
	public Map<String, String> getSettings() {
		return Map.of("homogeneous", "" + homogeneous);
	}

	@Override
	public void setSettings( Map<String, String> settings ) {
		settings.forEach(( key, value ) -> {
			switch (key) {
				case "homogeneous" -> homogeneous = Boolean.parseBoolean(value);
				// Entries are applied one at a time. An unknown key throws, but keys visited
				// earlier by forEach have already changed the settings.
				default -> throw new IllegalArgumentException("Unknown key: " + key);
			}
		});
	}

	@Override
	public void setInput( int which, CRArray<double[]> src ) {
		switch (which) {
			case 0 -> {
				point.setTo(src.d(0), src.d(1), src.d(2),
					homogeneous ? src.d(3) : 1);
			}

			case 1 -> saveInputSE3(src);

			default -> throw new IndexOutOfBoundsException("Unexpected input " + which);
		}
	}

	@Override
	public void forward( CRArray<double[]> output ) {
		copyStateToSE3();

		double x = point.x;
		double y = point.y;
		double z = point.z;
		double w = homogeneous ? point.w : 1;

		DMatrixRMaj R = srcToDst.R;

		// These read R column by column from its row-major data, so P11 to P33 are the rows of R
		// transposed.
		double P11 = R.data[0];
		double P12 = R.data[3];
		double P13 = R.data[6];
		double P21 = R.data[1];
		double P22 = R.data[4];
		double P23 = R.data[7];
		double P31 = R.data[2];
		double P32 = R.data[5];
		double P33 = R.data[8];

		Vector3D_F64 T = srcToDst.T;
		// P14 to P34 equal -R^T T, so the output is R^T (p - w T). For example, R = identity, T =
		// (1,2,3) and point (5,5,5,1) give (4,3,2).
		double P14 = -(P11*T.x + P12*T.y + P13*T.z);
		double P24 = -(P21*T.x + P22*T.y + P23*T.z);
		double P34 = -(P31*T.x + P32*T.y + P33*T.z);

		output.d(0, P11*x + P12*y + P13*z + P14*w);
		output.d(1, P21*x + P22*y + P23*z + P24*w);
		output.d(2, P31*x + P32*y + P33*z + P34*w);
		// The homogeneous scale passes through unchanged because the inverse transform's last row
		// is [0 0 0 1].
		if (homogeneous)
			output.d(3, w);
	}

	@Override
	public void jacobian( CRMatrix<double[]> dout, List<CRMatrix<double[]>> jacobianInputs ) {
		copyStateToSE3();

		double x = point.x;
		double y = point.y;
		double z = point.z;
		double w = homogeneous ? point.w : 1;

		if (!jacobianInputs.get(0).isInvalid()) {
			workJac.reshape(getOutputSize(), getInputSize(0));
			math.zero(workJac);
			// The point Jacobian holds R^T in its top-left block. In homogeneous mode it also
			// holds -R^T T in column 3 and a 1 at (3,3), matching forward.
			insertTransposed(srcToDst.R, workJac);

			if (homogeneous) {
				DMatrixRMaj R = srcToDst.R;
				Vector3D_F64 T = srcToDst.T;
				double P14 = -(R.data[0]*T.x + R.data[3]*T.y + R.data[6]*T.z);
				double P24 = -(R.data[1]*T.x + R.data[4]*T.y + R.data[7]*T.z);
				double P34 = -(R.data[2]*T.x + R.data[5]*T.y + R.data[8]*T.z);
				workJac.d(0, 3, P14);
				workJac.d(1, 3, P24);
				workJac.d(2, 3, P34);
				workJac.d(3, 3, 1);
			}

			// Multiplies dout by the local Jacobian and stores the result in this input's
			// Jacobian.
			math.mult(dout, workJac, jacobianInputs.get(0));
		}

		if (!jacobianInputs.get(1).isInvalid()) {
			rotate.matrixJacobians(rotationJacs);

			workJac.reshape(getOutputSize(), getInputSize(1));
			math.zero(workJac);

			// Vector 3 for translation is just -R^T
			// NOTE: No matter what see3 transform this is processing this is the translation being affected
			//       because we are processing inv(S)
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 3; col++) {
					// The derivative of -R^T w T with respect to T is -R^T scaled by w, so entry
					// (row,col) reads R at (col,row).
					workJac.d(row, col, -srcToDst.R.unsafe_get(col, row)*w);
				}
			}

			// Rotational Jacobian's
			for (int param = 0; param < rotationJacs.size; param++) {
				Vector3D_F64 T = srcToDst.T;
				DMatrixRMaj R = rotationJacs.get(param);

				for (int row = 0; row < 3; row++) {
					double d1 = 0;
					d1 += R.unsafe_get(0, row)*x;
					d1 += R.unsafe_get(1, row)*y;
					d1 += R.unsafe_get(2, row)*z;
					double d0 = 0;
					d0 += R.unsafe_get(0, row)*T.x*w;
					d0 += R.unsafe_get(1, row)*T.y*w;
					d0 += R.unsafe_get(2, row)*T.z*w;
					// Column 3+param holds dR^T (p - w T): d1 is the derivative applied to the
					// point and d0 is it applied to the scaled translation. Row 3 stays zero
					// because w does not depend on the transform.
					workJac.d(row, 3 + param, d1 - d0);
				}
			}

			math.mult(dout, workJac, jacobianInputs.get(1));
		}
	}

	/**
	 * takes src matrix and puts the transpose into the work Jacobian.
	 */
	private void insertTransposed( DMatrixRMaj src, CRMatrix<double[]> dst ) {
		dst.d(0, 0, src.data[0]);
		dst.d(0, 1, src.data[3]);
		dst.d(0, 2, src.data[6]);
		dst.d(1, 0, src.data[1]);
		dst.d(1, 1, src.data[4]);
		dst.d(1, 2, src.data[7]);
		dst.d(2, 0, src.data[2]);
		dst.d(2, 1, src.data[5]);
		dst.d(2, 2, src.data[8]);
	}

	@Override
	public void normalizeAfterStep( int which, CRArray<double[]> params ) {
		if (which != 1)
			return;

		// Only the rotation values, which start three entries after the offset, are normalized.
		rotate.normalizeParams(params.a, params.offset + 3);
	}

	@Override
	public int getInputCount() {
		return 2;
	}

	@Override
	public int getInputSize( int which ) {
		return switch (which) {
			case 0 -> homogeneous ? 4 : 3;
			case 1 -> getSe3Size();
			default -> throw new IndexOutOfBoundsException("Unexpected input " + which);
		};
	}

	@Override
	public int getOutputSize() {
		return homogeneous ? 4 : 3;
	}
}
