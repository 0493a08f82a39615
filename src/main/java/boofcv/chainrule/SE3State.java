package boofcv.chainrule;

import georegression.struct.point.Vector3D_F64;
import georegression.struct.se.Se3_F64;

import java.text.DecimalFormat;
import java.util.Arrays;

import org.jetbrains.annotations.Nullable;

/**
 * <p>Encodes the state of a SE(3) group transformation.</p>
 */
public class SE3State {
	/** Translation vector */
	public final Vector3D_F64 loc = new Vector3D_F64();
	/** Rotation encoded using rotation estimator */
	public final double[] ori;

	/**
	 * Constructor
	 */
	public SE3State(int orientationDof) {
		// This should equal codec.length() of the RotationNumerics used with this state, or
		// encode/decode will misalign.
		ori = new double[orientationDof];
	}

	public void fill( double value ) {
		loc.setTo(value, value, value);
		Arrays.fill(ori, value);
	}

	public void zero() {fill(0);}

	public void fillNaN() {fill(Double.NaN);}

	public void normalize( RotationNumerics estimator ) {
		estimator.normalizeParams(this.ori, 0);
	}

	/**
	 * Reads translation first and then ori.length rotation values. Returns the index just past
	 * them, e.g. 4 DOF from offset 0 returns 7.
	 */
	public int decode( double[] data, int offset ) {
		loc.x = data[offset++];
		loc.y = data[offset++];
		loc.z = data[offset++];

		for (int i = 0; i < ori.length; i++) {
			ori[i] = data[offset++];
		}

		return offset;
	}

	public int encode( double[] data, int offset ) {
		data[offset++] = loc.x;
		data[offset++] = loc.y;
		data[offset++] = loc.z;
		for (int i = 0; i < ori.length; i++) {
			data[offset++] = ori[i];
		}
		return offset;
	}

	public int length() {
		return 3 + ori.length;
	}

	/**
	 * Encode an {@link Se3_F64} into an array
	 * @param src input
	 * @param dst output
	 * @param offset output
	 * @param codec Used to convert rotation matrix into parameterized rotation
	 * @return next dst index
	 */
	public static int encode( Se3_F64 src, double[] dst, int offset, RotationNumerics codec ) {
		dst[offset++] = src.T.x;
		dst[offset++] = src.T.y;
		dst[offset++] = src.T.z;

		// This writes codec.length() values but does not advance offset, hence the sum in the
		// return.
		codec.matrixToParam(src.R, dst, offset);

		return offset + codec.length();
	}

	/**
	 * Decodes an array into an {@link Se3_F64}
	 * @param src input
	 * @param offset input
	 * @param dst output
	 * @param codec Used to convert parameterized rotation into rotation matrix
	 * @return next src index
	 */
	public static int decode( double[] src, int offset, Se3_F64 dst, RotationNumerics codec ) {
		dst.T.x = src[offset++];
		dst.T.y = src[offset++];
		dst.T.z = src[offset++];

		// Replaces the rotation the codec held, so the codec keeps the last decoded rotation
		// afterwards.
		codec.set(src, offset);
		codec.toMatrix(dst.R);

		return offset + codec.length();
	}

	public void setTo( Se3_F64 src, RotationNumerics codec ) {
		codec.matrixToParam(src.R, ori, 0);
		this.loc.setTo(src.T);
	}

	public Se3_F64 toSe3( RotationNumerics codec, @Nullable Se3_F64 storage ) {
		if (storage == null)
			storage = new Se3_F64();
		codec.set(ori,0);
		codec.toMatrix(storage.R);
		storage.T.setTo(loc);
		return storage;
	}

	@Override
	public String toString() {
		// Scientific notation with up to three fraction digits, e.g. 0.00125 prints as 1.25E-3.
		DecimalFormat format = new DecimalFormat("0.###E0");

		StringBuilder builder = new StringBuilder();
		builder.append("SE3State {");
		builder.append("T=[ ").append(format.format(loc.x)).append(" , ").append(format.format(loc.y)).append(" , ").append(format.format(loc.z)).append(" ] ");
		builder.append("R=[");
		for (int i = 0; i < ori.length; i++) {
			builder.append(" ").append(format.format(ori[i]));
		}
		builder.append(" ]}");
		return builder.toString();
	}
}
