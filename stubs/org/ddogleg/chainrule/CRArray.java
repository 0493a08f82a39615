// Stand-in for the chain-rule framework's vector view: holds only the members this project calls.
package org.ddogleg.chainrule;

/**
 * A vector stored inside a larger array, starting at offset. A null array means the caller wants nothing for it.
 */
public class CRArray<T> {
	public T a;
	public int offset;

	public CRArray( T a, int offset ) {
		this.a = a;
		this.offset = offset;
	}

	/** Element offset+i */
	public double d( int i ) {
		return ((double[])a)[offset + i];
	}

	/** Writes value to element offset+i */
	public void d( int i, double value ) {
		((double[])a)[offset + i] = value;
	}

	public boolean isInvalid() {
		return a == null;
	}

	/** Copies length values, starting at offset, into dst starting at dstOffset */
	public void write( double[] dst, int dstOffset, int length ) {
		System.arraycopy(a, offset, dst, dstOffset, length);
	}
}
