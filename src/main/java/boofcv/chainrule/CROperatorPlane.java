package boofcv.chainrule;

import georegression.struct.se.Se3_F64;

import java.util.List;
import java.util.Map;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorBackwardsJac;
import org.ejml.data.DMatrixRMaj;

/**
 * <p>
 * Operator for transforming a point on a 2D plane into the world. The plane is defined as being the X-Y plane.
 * Only 2 inputs are required for the point.
 * </p>
 *
 * <pre>
 * A = Se3_F64
 * Parameterization of A is provided by {@link RotationNumerics}
 *
 * IN 0 point:
 *   X 2D input coordinate
 *   Y
 *
 * IN 1: A
 *   TX x-axis translation
 *   TY y-axis translation
 *   TZ z-axis translation
 *   rotation parameters
 *
 * Out 0:
 *   X
 *   Y
 *   Z
 * </pre>
 *
 * <p>
 * Parameter state is manually saved and stored. After a step is taken it needs to be normalized by setting the state
 * again.
 * </p>
 */
public class CROperatorPlane extends CROperatorAbstractSE3
		implements CROperatorBackwardsJac<double[]> {

	// local variable with input coordinate on the plane
	private double x,y;

	public CROperatorPlane(boolean homogeneous, RotationNumerics rotate) {
		super(homogeneous, rotate);
	}

	@Override
	public Map<String, String> getSettings() {
		return Map.of("homogeneous",""+homogeneous);
	}

	@Override
	public void setInput(int which, CRArray<double[]> input) {
		switch (which) {
			case 0 -> {
				// A point on the plane has z=0, so only two values are read. The homogeneous
				// setting affects only the output.
				x = input.d(0);
				y = input.d(1);
			}
			case 1 -> saveInputSE3(input);

			default -> throw new IndexOutOfBoundsException("Unexpected input "+which);
		}
	}

	@Override
	public void setSettings(Map<String, String> settings) {
		settings.forEach((key,value)->{
			switch (key) {
				case "homogeneous" -> homogeneous = Boolean.parseBoolean(value);
				default -> throw new IllegalArgumentException("Unknown key: "+key);
			}
		});
	}

	@Override
	public void forward(CRArray<double[]> output) {
		copyStateToSE3();

		DMatrixRMaj R = srcToDst.R;
		// With z=0, only the first two columns of the row-major R contribute.
		output.d(0,R.data[0]*x + R.data[1]*y + srcToDst.T.x);
		output.d(1,R.data[3]*x + R.data[4]*y + srcToDst.T.y);
		output.d(2,R.data[6]*x + R.data[7]*y + srcToDst.T.z);
		// The output w is always 1 because the plane point carries no w.
		if( homogeneous )
			output.d(3,1);
	}

	@Override
	public void jacobian(CRMatrix<double[]> dout, List<CRMatrix<double[]>> jacobianInputs) {
		copyStateToSE3();

		if( !jacobianInputs.get(0).isInvalid() ) {
			workJac.rows = getOutputSize();
			workJac.cols = 2;
			math.zero(workJac);

			// The Jacobian with respect to the point is the first two columns of R. The fourth row
			// stays zero when homogeneous because the output w is constant.
			DMatrixRMaj R = srcToDst.R;
			workJac.d(0,0, R.data[0]);
			workJac.d(0,1, R.data[1]);

			workJac.d(1,0, R.data[3]);
			workJac.d(1,1, R.data[4]);

			workJac.d(2,0, R.data[6]);
			workJac.d(2,1, R.data[7]);

			math.mult(dout, workJac, jacobianInputs.get(0));
		}

		if( !jacobianInputs.get(1).isInvalid() ) {
			rotate.matrixJacobians(rotationJacs);

			workJac.reshape(getOutputSize(), getSe3Size());
			math.zero(workJac);

			// Translation enters with weight 1 because the plane point's w is implicitly 1.
			workJac.d(0,0,1);
			workJac.d(1,1,1);
			workJac.d(2,2,1);

			for (int param = 0; param < rotationJacs.size; param++) {
				DMatrixRMaj jac = rotationJacs.get(param);
				// z is passed as 0 to match points lying on the plane.
				addToJac(param, jac, x, y, 0);
			}

			math.mult(dout, workJac, jacobianInputs.get(1));
		}
	}

	/**
	 * Returns a reference to the plane to world transform matrix. Should not be modified by caller.
	 */
	public Se3_F64 getPlaneToWorld() {
		return srcToDst;
	}

	@Override
	public int getInputCount() {
		return 2;
	}

	@Override
	public int getInputSize(int which) {
		return switch (which) {
			// Always two values, whatever the homogeneous setting.
			case 0 -> 2;
			case 1 -> getSe3Size();
			default -> throw new IllegalStateException("Unexpected value: " + which);
		};
	}

	@Override
	public int getOutputSize() {
		return homogeneous?4:3;
	}
}
