// Stand-in for the linear-algebra library's dense matrix: holds only the members this project calls.
package org.ejml.data;

/**
 * Dense matrix stored in a row-major array.
 */
public class DMatrixRMaj {
	public double[] data;
	public int numRows;
	public int numCols;

	public DMatrixRMaj() {
		this(0, 0);
	}

	/** Creates a zero-filled matrix */
	public DMatrixRMaj( int numRows, int numCols ) {
		this.data = new double[numRows*numCols];
		this.numRows = numRows;
		this.numCols = numCols;
	}

	/**
	 * Changes the shape. The array is kept when it is large enough, so wrappers of it stay valid.
	 */
	public void reshape( int numRows, int numCols ) {
		if (data.length < numRows*numCols)
			data = new double[numRows*numCols];
		this.numRows = numRows;
		this.numCols = numCols;
	}

	public void set( int row, int col, double value ) {
		data[row*numCols + col] = value;
	}

	public double unsafe_get( int row, int col ) {
		return data[row*numCols + col];
	}

	public void unsafe_set( int row, int col, double value ) {
		data[row*numCols + col] = value;
	}

	public void zero() {
		java.util.Arrays.fill(data, 0, numRows*numCols, 0.0);
	}

	/** Copies the shape and values of src into this matrix's own array */
	public void setTo( DMatrixRMaj src ) {
		reshape(src.numRows, src.numCols);
		System.arraycopy(src.data, 0, data, 0, src.numRows*src.numCols);
	}
}
