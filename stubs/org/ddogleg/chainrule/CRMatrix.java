// Stand-in for the chain-rule framework's matrix view: holds only the members this project calls.
package org.ddogleg.chainrule;

import java.util.Arrays;

/**
 * A row-major matrix stored inside a larger array, starting at offset. Null data means the caller wants nothing
 * for it.
 */
public class CRMatrix<T> {
	public T data;
	public int offset;
	public int rows;
	public int cols;

	public CRMatrix( T data, int offset, int rows, int cols ) {
		this.data = data;
		this.offset = offset;
		this.rows = rows;
		this.cols = cols;
	}

	/** A matrix on a new array of its own */
	public static CRMatrix<double[]> createD( int rows, int cols ) {
		return new CRMatrix<>(new double[rows*cols], 0, rows, cols);
	}

	/** Changes the shape, growing the array when offset+rows*cols does not fit */
	@SuppressWarnings("unchecked")
	public void reshape( int rows, int cols ) {
		double[] array = (double[])data;
		if (array.length < offset + rows*cols)
			data = (T)Arrays.copyOf(array, offset + rows*cols);
		this.rows = rows;
		this.cols = cols;
	}

	public void d( int row, int col, double value ) {
		((double[])data)[offset + row*cols + col] = value;
	}

	public boolean isInvalid() {
		return data == null;
	}
}
