/*
 * Holds a rotation as three Rodrigues parameters, an axis scaled by its angle, and answers the
 * rotation contract from those three numbers. A call to set loads the fields that toMatrix and
 * matrixJacobians later read, so set must come before them. Any three values form a valid
 * rotation, so validity and normalization do nothing. Inversion is plain negation. Concatenation,
 * angle error and residual methods all throw.
 */
package boofcv.chainrule;

import boofcv.alg.geo.RodriguesRotationJacobian_F64;

import georegression.geometry.ConvertRotation3D_F64;
import georegression.struct.so.Rodrigues_F64;

import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Implementation of {@link RotationNumerics} using Rodrigues parameters
 *
 * @see Rodrigues_F64
 */
public class Rodrigues3Numerics implements RotationNumerics {
	/**
	 * Current rotation vector. Only set writes it, and toMatrix and matrixJacobians read it.
	 */
	double x, y, z;

	/**
	 * Reused on each matrixJacobians call. Its process method fills Rx, Ry and Rz.
	 */
	private RodriguesRotationJacobian_F64 jac = new RodriguesRotationJacobian_F64();

	@Override public void set( double[] array, int offset ) {
		x = array[offset];
		y = array[offset+1];
		z = array[offset+2];
	}

	@Override public void get( double[] array, int offset ) {
		array[offset] = x;
		array[offset + 1] = y;
		array[offset + 2] = z;
	}

	@Override public void identity( double[] array, int offset ) {
		array[offset] = 0.0;
		array[offset + 1] = 0.0;
		array[offset + 2] = 0.0;
	}

	@Override public boolean isValid( double[] array, int offset ) {
		return true;
	}

	@Override public void rodriguesToParam( double x, double y, double z, double[] param ) {
		param[0] = x;
		param[1] = y;
		param[2] = z;
	}

	/**
	 * The parameters equal the Rodrigues input, so their derivative with respect to it is the 3x3
	 * identity.
	 */
	@Override public void rodriguesToJacobian( double x, double y, double z, DMatrixRMaj J ) {
		J.reshape(3,3);
		CommonOps_DDRM.setIdentity(J);
	}

	@Override public void concatAB( double[] param1, int offset1, double[] paramR, int offsetR ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void concatABJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void concatBA( double[] param1, int offset1, double[] paramR, int offsetR ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override
	public void concatBAJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override public void toMatrix( DMatrixRMaj outputM ) {
		ConvertRotation3D_F64.rodriguesToMatrix(x, y, z, outputM);
	}

	/**
	 * Output is reset and then filled in x, y, z order, so entry i is the derivative of the
	 * rotation matrix with respect to parameter i.
	 */
	@Override public void matrixJacobians( DogArray<DMatrixRMaj> output ) {
		jac.process(x, y, z);
		output.reset();
		output.grow().setTo(jac.Rx);
		output.grow().setTo(jac.Ry);
		output.grow().setTo(jac.Rz);
	}

	/**
	 * The conversion yields a unit axis and an angle, and their product is the three-vector. For
	 * example, a quarter turn about z gives (0, 0, π/2). A new Rodrigues_F64 is allocated on every
	 * call.
	 */
	@Override public void matrixToParam( DMatrixRMaj matrix, double[] output, int offset ) {
		Rodrigues_F64 rodr = new Rodrigues_F64();
		ConvertRotation3D_F64.matrixToRodrigues(matrix, rodr);
		output[offset] = rodr.unitAxisRotation.x*rodr.theta;
		output[offset+1] = rodr.unitAxisRotation.y*rodr.theta;
		output[offset+2] = rodr.unitAxisRotation.z*rodr.theta;
	}

	/**
	 * Empty because every vector is already a valid parameterization.
	 */
	@Override public void normalizeParams( double[] param, int offset ) {}

	@Override public double angleError( double[] param1 ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override public void angleErrorJacobian( double[] param1, DMatrixRMaj J1, DMatrixRMaj J2 ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override public void residual( double[] param1, int offset1, double[] errors, int errorOffset ) {
		throw new RuntimeException("Not implemented yet");
	}

	@Override public int residualLength() {
		throw new RuntimeException("Not implemented yet");
	}

	@Override public void residualJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb ) {
		throw new RuntimeException("Not implemented yet");
	}

	/**
	 * Negating the vector gives the same angle about the reversed axis, which is the inverse
	 * rotation. For example, (0, 0, 0.5) becomes (0, 0, -0.5).
	 */
	@Override
	public void invert( double[] paramIn, int offsetIn, double[] paramOut, int offsetOut ) {
		paramOut[offsetOut++] = -paramIn[offsetIn++];
		paramOut[offsetOut++] = -paramIn[offsetIn++];
		paramOut[offsetOut  ] = -paramIn[offsetIn  ];
	}

	/**
	 * The derivative of -p with respect to p is -I, whatever paramIn holds.
	 */
	@Override
	public void invertJacobian( double[] paramIn, int offset, DMatrixRMaj paramOut ) {
		paramOut.reshape(3,3);
		paramOut.zero();
		for (int i = 0; i < 3; i++) {
			paramOut.unsafe_set(i,i,-1.0);
		}
	}

	/**
	 * SE3State's static encode and decode use this count to advance past the rotation block.
	 */
	@Override
	public int length() {
		return 3;
	}
}
