// Stand-in for the linear-algebra library's dense operations: holds only the members this project calls.
package org.ejml.dense.row;

import org.ejml.data.DMatrixRMaj;

/**
 * Static operations on {@link DMatrixRMaj}.
 */
public class CommonOps_DDRM {
	/** Copies src into dst with its top-left corner at (destRow, destCol) */
	public static void insert( DMatrixRMaj src, DMatrixRMaj dst, int destRow, int destCol ) {
		for (int row = 0; row < src.numRows; row++) {
			System.arraycopy(src.data, row*src.numCols, dst.data, (destRow + row)*dst.numCols + destCol, src.numCols);
		}
	}

	/** c = a*b. c is reshaped to a.numRows x b.numCols */
	public static void mult( DMatrixRMaj a, DMatrixRMaj b, DMatrixRMaj c ) {
		if (a.numCols != b.numRows)
			throw new IllegalArgumentException("Inner dimensions do not match");
		c.reshape(a.numRows, b.numCols);
		for (int row = 0; row < a.numRows; row++) {
			for (int col = 0; col < b.numCols; col++) {
				double sum = 0;
				for (int k = 0; k < a.numCols; k++)
					sum += a.data[row*a.numCols + k]*b.data[k*b.numCols + col];
				c.data[row*c.numCols + col] = sum;
			}
		}
	}

	/** Determinant of a 3x3 matrix */
	public static double det( DMatrixRMaj m ) {
		double[] d = m.data;
		return d[0]*(d[4]*d[8] - d[5]*d[7]) - d[1]*(d[3]*d[8] - d[5]*d[6]) + d[2]*(d[3]*d[7] - d[4]*d[6]);
	}

	public static void fill( DMatrixRMaj m, double value ) {
		java.util.Arrays.fill(m.data, 0, m.numRows*m.numCols, value);
	}

	public static void setIdentity( DMatrixRMaj m ) {
		fill(m, 0);
		for (int i = 0; i < Math.min(m.numRows, m.numCols); i++)
			m.unsafe_set(i, i, 1);
	}
}
