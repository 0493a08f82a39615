package boofcv.chainrule;

import georegression.struct.se.Se3_F64;

import lombok.Getter;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;
import org.ddogleg.chainrule.CROperatorForward;
import org.ddogleg.chainrule.MathCRMatrixD;
import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;

/**
 * Abstract class which contains common variables and functions for dealing an SE(3) transformations
 *
 */
public abstract class CROperatorAbstractSE3 implements CROperatorForward<double[]> {
	@Getter protected final Se3_F64 srcToDst = new Se3_F64();

	@Getter protected boolean homogeneous;

	protected RotationNumerics rotate;

	protected SE3State state;

	/** Temporary matrix used to store partial computations */
	protected final CRMatrix<double[]> workJac = CRMatrix.createD(5, 5);

	protected final MathCRMatrixD math = new MathCRMatrixD();

	/** Used to store the rotational Jacobians. Assumed number of parameters is small */
	protected final DogArray<DMatrixRMaj> rotationJacs = new DogArray<>(() -> new DMatrixRMaj(3, 3));

	public CROperatorAbstractSE3( boolean homogeneous, RotationNumerics rotate ) {
		this.homogeneous = homogeneous;
		this.rotate = rotate;
		// State holds the decoded parameters and is sized by the rotation parametrization.
		this.state = new SE3State(rotate.length());
	}

	/**
	 * Converts the SE3 into an encoded array of parameters
	 *
	 * @param otherToView SE3 transform
	 * @param out Storage for encoding
	 * @param offset output offset
	 */
	public void encode( Se3_F64 otherToView, double[] out, int offset ) {
		// Besides encoding, this also replaces srcToDst. Layout is translation x,y,z, then the
		// rotation parameters from offset+3.
		srcToDst.setTo(otherToView);
		out[offset++] = otherToView.T.x;
		out[offset++] = otherToView.T.y;
		out[offset++] = otherToView.T.z;
		rotate.matrixToParam(otherToView.R, out, offset);
	}

	/**
	 * Looks at the CRArray and decodes it. Saves a copy of the input so that derivatives can be computed later on
	 *
	 * @param input The parameters
	 */
	protected void saveInputSE3( CRArray<double[]> input ) {
		state.decode(input.a, input.offset);
	}

	protected void copyStateToSE3() {
		srcToDst.T.setTo(state.loc);
		// The rotation parameters must be loaded before toMatrix can build R from them.
		rotate.set(state.ori, 0);
		rotate.toMatrix(srcToDst.R);
	}

	/**
	 * Computes the final term in the Jacobian, which depends on the input point.
	 *
	 * @param col Output column in work matrix
	 * @param dR derivative of the rotation matrix
	 * @param X pt[0]
	 * @param Y pt[1]
	 * @param Z pt[2]
	 */
	protected void addToJac( int col, DMatrixRMaj dR, double X, double Y, double Z ) {
		// Rotates the point by the derivative of R, giving dR*[X,Y,Z].
		double x = dR.data[0]*X + dR.data[1]*Y + dR.data[2]*Z;
		double y = dR.data[3]*X + dR.data[4]*Y + dR.data[5]*Z;
		double z = dR.data[6]*X + dR.data[7]*Y + dR.data[8]*Z;

		int cols = workJac.cols;
		// workJac is row-major. Rotation columns start at 3, after the three translation columns,
		// so rows 0-2 of column 3+col are written.
		int index = workJac.offset + 3 + col;

		workJac.data[index] = x; // row=0;col=3+col
		workJac.data[index + cols] = y; // row=1;col=3+col
		workJac.data[index + cols*2] = z; // row=2;col=3+col
	}

	/**
	 * Number of encoded SE3 parameters, as held by state.
	 */
	public int getSe3Size() {return state.length();}

	@Override public Class<double[]> getArrayType() {return double[].class;}
}
