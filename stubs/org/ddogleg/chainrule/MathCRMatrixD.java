// Stand-in for the chain-rule framework's matrix math: holds only the members this project calls.
package org.ddogleg.chainrule;

import java.util.Arrays;

/**
 * Operations on {@link CRMatrix} views of double[].
 */
public class MathCRMatrixD {
	/** c = a*b. c is reshaped to a.rows x b.cols */
	public void mult( CRMatrix<double[]> a, CRMatrix<double[]> b, CRMatrix<double[]> c ) {
		if (a.cols != b.rows)
			throw new IllegalArgumentException("Inner dimensions do not match");
		c.reshape(a.rows, b.cols);
		for (int row = 0; row < a.rows; row++) {
			for (int col = 0; col < b.cols; col++) {
				double sum = 0;
				for (int k = 0; k < a.cols; k++)
					sum += a.data[a.offset + row*a.cols + k]*b.data[b.offset + k*b.cols + col];
				c.data[c.offset + row*c.cols + col] = sum;
			}
		}
	}

	/** Zeroes the rows*cols entries from the offset */
	public void zero( CRMatrix<double[]> m ) {
		Arrays.fill(m.data, m.offset, m.offset + m.rows*m.cols, 0.0);
	}
}
