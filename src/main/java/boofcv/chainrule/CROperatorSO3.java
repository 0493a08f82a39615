/*
 * Rotates a 3D point, or applies the transposed rotation, using a rotation built from a parameter
 * vector, and gives chain-rule Jacobians with respect to the point and the parameters. setInput
 * caches the point and copies the parameters into params. forward and jacobian each load params
 * into rotate before using it, so both inputs must be set first. There is no translation, so a
 * homogeneous w goes to the output unchanged and the rotation parameters begin right at the
 * input's offset.
 */
package boofcv.chainrule;

import georegression.struct.point.Point4D_F64;

import java.util.List;
import java.util.Map;

import lombok.Getter;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ddogleg.chainrule.MathCRMatrixD;
import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;

/**
 * <p>
 * Given a 3D coordinate, {@link #setInput input 0}, either rotate or inverse rotate it using SO(3).
 * </p>
 *
 * <p>
 * The parameterization of the SO3 is provided, see {@link RotationNumerics} for a list of supported parameterizations.
 * </p>
 *
 */
public class CROperatorSO3 implements CROperatorBackwardsJac<double[]> {

	Point4D_F64 point = new Point4D_F64();

	// if true then it should be processed as a homogeneous coordinate
	@Getter protected boolean homogeneous;
	// if true then the transposed of the rotation will be applied
	@Getter protected boolean transpose;

	/**
	 * Holds the rotation parameters copied from input 1. Its length is fixed by rotate.length() at
	 * construction and also serves as the input size.
	 */
	@Getter private final double[] params;
	private final DMatrixRMaj R = new DMatrixRMaj(3,3); // workspace for the rotation matrix

	// Variable used for computing the Jacobian's
	protected final DogArray<DMatrixRMaj> jacs = new DogArray<>(()->new DMatrixRMaj(3,3));
	private final MathCRMatrixD math = new MathCRMatrixD(); // matrix operations
	private final CRMatrix<double[]> workJac = CRMatrix.createD(5,5); // workspace for building up jacobians

	// rotation model
	protected RotationNumerics rotate;

	public CROperatorSO3( boolean homogeneous, boolean transpose, RotationNumerics rotate ) {
		this.homogeneous = homogeneous;
		this.transpose = transpose;
		this.rotate = rotate;
		this.params = new double[rotate.length()];
	}

	@Override
	public Map<String, String> getSettings() {
		return Map.of("homogeneous",Boolean.toString(homogeneous),
					  "transpose" ,Boolean.toString(transpose));
	}

	@Override
	public void setSettings( Map<String, String> settings ) {
		// Keys are applied one at a time. An unknown key throws after earlier entries in iteration
		// order may already have changed the settings.
		settings.forEach(( key, value ) -> {
		switch (key) {
				case "homogeneous" -> homogeneous = Boolean.parseBoolean(value);
				case "transpose" -> transpose = Boolean.parseBoolean(value);
				default -> throw new IllegalArgumentException("Unknown key: " + key);
			}
		});
	}

	@Override
	public void forward( CRArray<double[]> output ) {
		double x = point.x;
		double y = point.y;
		double z = point.z;
		double w = homogeneous ? point.w : 1;

		// The params are pushed into rotate and R is rebuilt on every call, so any new values
		// given through setInput are picked up here.
		rotate.set(params, 0);
		rotate.toMatrix(R);

		// With transpose, the rows of the result use the columns of R. For example, a 90-degree
		// turn about z, R = [[0,-1,0],[1,0,0],[0,0,1]], maps point (1,0,0) to (0,-1,0) instead of
		// (0,1,0).
		if( transpose ) {
			output.d(0, R.data[0]*x + R.data[3]*y + R.data[6]*z);
			output.d(1, R.data[1]*x + R.data[4]*y + R.data[7]*z);
			output.d(2, R.data[2]*x + R.data[5]*y + R.data[8]*z);
		} else {
			output.d(0, R.data[0]*x + R.data[1]*y + R.data[2]*z);
			output.d(1, R.data[3]*x + R.data[4]*y + R.data[5]*z);
			output.d(2, R.data[6]*x + R.data[7]*y + R.data[8]*z);
		}
		if (homogeneous)
			output.d(3, w);
	}

	@Override
	public void jacobian( CRMatrix<double[]> dout, List<CRMatrix<double[]>> jacobianInputs ) {
		// This only sets the parameters. R itself is rebuilt below only when the point Jacobian is
		// needed.
		rotate.set(params, 0);

		if (!jacobianInputs.get(0).isInvalid()) {
			workJac.reshape(getOutputSize(), getInputSize(0));
			math.zero(workJac);
			rotate.toMatrix(R);

			if( transpose ) {
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 3; col++) {
						// Writing R(row,col) at (col,row) stores R^T, matching the transposed
						// forward path.
						workJac.d(col, row, R.unsafe_get(row, col));
					}
				}
			} else {
				for (int row = 0; row < 3; row++) {
					for (int col = 0; col < 3; col++) {
						workJac.d(row, col, R.unsafe_get(row, col));
					}
				}
			}
			// Apart from (3,3) = 1, the fourth row and column stay zero, since w passes through
			// untouched.
			if (homogeneous)
				workJac.d(3, 3, 1);

			math.mult(dout, workJac, jacobianInputs.get(0));
		}

		if (!jacobianInputs.get(1).isInvalid()) {
			workJac.reshape(getOutputSize(), getInputSize(1));
			math.zero(workJac);

			// Rotational Jacobian's
			rotate.matrixJacobians(jacs);

			// Column idxJac holds dR^T p on the transposed path and dR p otherwise, where dR is
			// R's derivative for that parameter. point.get reads only x, y and z, and row 3 stays
			// zero in homogeneous mode.
			if( transpose ) {
				for (int idxJac = 0; idxJac < jacs.size; idxJac++) {
					DMatrixRMaj jac = jacs.get(idxJac);
					for (int col = 0; col < 3; col++) {
						double sum = 0;
						for (int row = 0; row < 3; row++) {
							sum += jac.unsafe_get(row, col)*point.get(row);
						}
						workJac.d(col, idxJac, sum);
					}
				}
			} else {
				for (int idxJac = 0; idxJac < jacs.size; idxJac++) {
					DMatrixRMaj jac = jacs.get(idxJac);
					for (int row = 0; row < 3; row++) {
						double sum = 0;
						for (int col = 0; col < 3; col++) {
							sum += jac.unsafe_get(row, col)*point.get(col);
						}
						workJac.d(row, idxJac, sum);
					}
				}
			}

			// Multiplies dout by the local Jacobian and stores the result in the parameters'
			// Jacobian.
			math.mult(dout, workJac, jacobianInputs.get(1));

		}
	}

	@Override
	public void normalizeAfterStep( int which, CRArray<double[]> params ) {
		if( which != 1 )
			return;

		// No translation comes before the rotation here, so normalization starts at the offset
		// itself.
		rotate.normalizeParams(params.a, params.offset );
	}

	@Override
	public void setInput( int which, CRArray<double[]> src ) {
		switch (which) {
			case 0 -> {
				point.setTo(src.d(0), src.d(1), src.d(2),
					homogeneous ? src.d(3) : 1);
			}

			case 1 -> src.write(params, 0, params.length);

			default -> throw new IndexOutOfBoundsException("Unexpected input " + which);
		}
	}

	@Override
	public int getInputSize( int which ) {
		return switch (which) {
			case 0 -> homogeneous ? 4 : 3;
			case 1 -> params.length;
			default -> throw new IndexOutOfBoundsException("Unexpected input " + which);
		};
	}

	@Override
	public int getInputCount() {
		return 2;
	}

	@Override
	public int getOutputSize() {
		return homogeneous ? 4 : 3;
	}

	@Override
	public Class<double[]> getArrayType() {
		return double[].class;
	}
}
