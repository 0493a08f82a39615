/*
 * Defines the contract for a rotation parameterization used in chain-rule optimization. It covers
 * loading parameters with set, converting to and from a matrix, concatenating, inverting, and
 * angle error and residuals, each with Jacobians. Methods taking param1 combine it with the
 * rotation loaded by set, so set must run first.
 */
package boofcv.chainrule;

import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;

public interface RotationNumerics {
	void set( double[] array, int offset );

	void get( double[] array, int offset );

	void identity( double[] array, int offset );

	boolean isValid( double[] array, int offset );

	/**
	 * These defaults throw unless an implementation overrides them.
	 */
	@Deprecated default void eulerXyzToParam( double x, double y, double z, double[] param ) {
		throw new RuntimeException("Not supported");
	}

	@Deprecated default void eulerXyzToJacobian( double x, double y, double z, DMatrixRMaj J ) {
		throw new RuntimeException("Not supported");
	}

	void rodriguesToParam( double x, double y, double z, double[] param );

	void rodriguesToJacobian( double x, double y, double z, DMatrixRMaj J );

	/**
	 * <p>Concatenate by parameters</p>
	 *
	 * <p>R = R1*R0</p>
	 */
	void concatAB( double[] param1, int offset1, double[] paramR, int offsetR );

	/**
	 * Ja is the derivative with respect to the parameters loaded by set, and Jb is the derivative
	 * with respect to param1. QuaternionNumericsHamNorm applies its chain rule to them in that
	 * pairing.
	 */
	void concatABJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb );

	/**
	 * <p>Concatenate by parameters</p>
	 *
	 * <p>R = R0*R1</p>
	 */
	void concatBA( double[] param1, int offset1, double[] paramR, int offsetR );

	void concatBAJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb );

	void toMatrix( DMatrixRMaj outputM );

	/**
	 * The number of degrees of freedom of the parametrization
	 */
	int length();

	void matrixToParam( DMatrixRMaj matrix, double[] output, int offset );

	void matrixJacobians( DogArray<DMatrixRMaj> output );

	/**
	 * Rewrites the parameters in place. It is a no-op where every vector is valid.
	 */
	void normalizeParams( double[] param, int offset );

	double angleError( double[] param1 );

	void angleErrorJacobian( double[] param1, DMatrixRMaj J1, DMatrixRMaj J2 );

	void residual( double[] param1, int offset1, double[] errors, int errorOffset );

	int residualLength();

	void residualJacobian( double[] param1, int offset1, DMatrixRMaj Ja, DMatrixRMaj Jb );

	void invert( double[] paramIn, int offsetIn, double[] paramOut, int offsetOut );

	/**
	 * Writes the derivative of invert's output with respect to its input. The implementation
	 * reshapes paramOut.
	 */
	void invertJacobian( double[] paramIn, int offset, DMatrixRMaj paramOut );
}
