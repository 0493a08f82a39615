package boofcv.chainrule;

import georegression.struct.point.Point4D_F64;

import java.util.List;
import java.util.Map;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsGrad;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;
import org.jetbrains.annotations.NotNull;

/**
 * <p>
 * Operator that uses the rigid body transform known as SE3 to transform a point in 3D space.
 * SE3 consists of a 3x3 rotation matrix and a translation vector.
 * </p>
 *
 * <p>
 * The parameterization of the SE3 is provided, see {@link RotationNumerics} for a list of supported parameterizations.
 * </p>
 *
 * <p>
 * Parameter state is manually saved and stored. After a step is taken it needs to be normalized by setting the state
 * again.
 * </p>
 */
public class CROperatorSE3 extends CROperatorAbstractSE3
		implements CROperatorBackwardsGrad<double[]>,CROperatorBackwardsJac<double[]> {

	Point4D_F64 point = new Point4D_F64();

	// Wraps the rotation matrix
	private final CRMatrix<double[]> wrapR = new CRMatrix<>(srcToDst.R.data,0,3,3);
	// Homogeneous 4x4 matrix stored in EJML
	private final DMatrixRMaj m44 = new DMatrixRMaj(4,4);
	// Wraps m44
	private final CRMatrix<double[]> wrapM44 = new CRMatrix<>(m44.data,0,4,4);

	public CROperatorSE3( boolean homogeneous, RotationNumerics rotate ) {
		super(homogeneous, rotate);
	}

	@Override
	public Map<String, String> getSettings() {
		return Map.of("homogeneous",""+homogeneous);
	}

	@Override
	public void setSettings( Map<String, String> settings ) {
		settings.forEach(( key, value ) -> {
		switch (key) {
				case "homogeneous" -> homogeneous = Boolean.parseBoolean(value);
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

		// Output is R p + T w. Example: with R the identity, T=(1,2,3), p=(1,1,1) and w=2, the
		// output is (3,5,7).
		output.d(0, R.data[0]*x + R.data[1]*y + R.data[2]*z + srcToDst.T.x*w);
		output.d(1, R.data[3]*x + R.data[4]*y + R.data[5]*z + srcToDst.T.y*w);
		output.d(2, R.data[6]*x + R.data[7]*y + R.data[8]*z + srcToDst.T.z*w);
		if (homogeneous)
			output.d(3, w);
	}

	@Override
	public void gradient( CRArray<double[]> dout, List<CRArray<double[]>> gradientInputs ) {
		copyStateToSE3();

		// dout is the gradient with respect to the output. Its fourth entry is read only when
		// homogeneous.
		final double dout0 = dout.d(0);
		final double dout1 = dout.d(1);
		final double dout2 = dout.d(2);

		double x = point.x;
		double y = point.y;
		double z = point.z;
		double w = homogeneous ? point.w : 1;

		if (!gradientInputs.get(0).isInvalid()) {
			var gradient = gradientInputs.get(0);

			DMatrixRMaj R = srcToDst.R;
			// The gradient with respect to the point is R^T dout.
			gradient.d(0, R.data[0]*dout0 + R.data[3]*dout1 + R.data[6]*dout2);
			gradient.d(1, R.data[1]*dout0 + R.data[4]*dout1 + R.data[7]*dout2);
			gradient.d(2, R.data[2]*dout0 + R.data[5]*dout1 + R.data[8]*dout2);
			if (homogeneous) {
				double dout3 = dout.d(3);
				// The derivative with respect to w is T·dout, plus dout3 because w is copied to
				// output 3.
				gradient.d(3, srcToDst.T.x*dout0 + srcToDst.T.y*dout1 + srcToDst.T.z*dout2 + dout3);
			}
		}

		if (!gradientInputs.get(1).isInvalid()) {
			rotate.matrixJacobians(rotationJacs);

			var gradient = gradientInputs.get(1);
			// Values are written straight into the backing array from the offset: three
			// translation entries, then one per rotation parameter, matching getInputSize(1).
			var dp = gradient.a;
			int dpIdx = gradient.offset;

			// translation
			dp[dpIdx++] = w*dout0;
			dp[dpIdx++] = w*dout1;
			dp[dpIdx++] = w*dout2;

			// rotation
			for (int param = 0; param < rotationJacs.size; param++) {
				DMatrixRMaj jac = rotationJacs.get(param);
				// Each rotation entry is dout · (dR/dp p).
				dp[dpIdx++] = inplaceMult(jac, x, y, z, dout0, dout1, dout2);
			}
		}
	}

	/**
	 * Returns d · (jR [x y z]), reading jR as row-major.
	 */
	private double inplaceMult( DMatrixRMaj jR, double x, double y, double z,
								double d0, double d1, double d2 ) {
		double dxd0 = jR.data[0]*x + jR.data[1]*y + jR.data[2]*z;
		double dxd1 = jR.data[3]*x + jR.data[4]*y + jR.data[5]*z;
		double dxd2 = jR.data[6]*x + jR.data[7]*y + jR.data[8]*z;

		return dxd0*d0 + dxd1*d1 + dxd2*d2;
	}

	@Override
	public void jacobian( CRMatrix<double[]> dout, List<CRMatrix<double[]>> jacobianInputs ) {
		copyStateToSE3();

		double x = point.x;
		double y = point.y;
		double z = point.z;
		double w = homogeneous ? point.w : 1;

		if (!jacobianInputs.get(0).isInvalid()) {
			var jacobian = jacobianInputs.get(0);

			if( homogeneous ) {
				// When homogeneous, the output depends on w through T, so the full 4x4 [R T; 0 1]
				// is needed.
				computeInputPartial(dout, jacobian);
			} else {
				// The wrapper is re-pointed at the array srcToDst.R currently holds. Without w,
				// the Jacobian is R itself.
				wrapR.data = srcToDst.R.data;
				math.mult(dout, wrapR, jacobian);
			}
		}

		if (!jacobianInputs.get(1).isInvalid()) {
			rotate.matrixJacobians(rotationJacs);

			workJac.reshape(getOutputSize(), getInputSize(1));
			math.zero(workJac);

			// Vector 3 for translation is just identity times w
			workJac.d(0, 0, w);
			workJac.d(1, 1, w);
			workJac.d(2, 2, w);

			// Rotational Jacobian's
			for (int param = 0; param < rotationJacs.size; param++) {
				DMatrixRMaj jac = rotationJacs.get(param);
				addToJac(param, jac, x, y, z);
			}

			math.mult(dout, workJac, jacobianInputs.get(1));
		}
	}

	private void computeInputPartial( CRMatrix<double[]> dout, @NotNull CRMatrix<double[]> jacobianInput ) {
		// [R T]  [x] = [y]
		// [0 1]  [1] = [1]
		CommonOps_DDRM.insert(srcToDst.R, m44, 0, 0);
		// Row 3 columns 0..2 are never written and stay zero from construction.
		m44.set(0, 3, srcToDst.T.x);
		m44.set(1, 3, srcToDst.T.y);
		m44.set(2, 3, srcToDst.T.z);
		m44.set(3, 3, 1.0);

		// Computes dout times [R T; 0 1], read and written at the offsets of dout and jacobianInput.
		math.mult(dout, wrapM44, jacobianInput);
	}

	@Override
	public void normalizeAfterStep( int which, CRArray<double[]> params ) {
		if( which != 1 )
			return;

		// only the rotation parameters, which follow the translation, need to be normalized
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
