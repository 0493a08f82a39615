/*
 * Checks SE3State's array encoding in both its instance and static forms, conversion to and from
 * an Se3_F64 through a rotation parametrization, and its text form. Encode and decode both return
 * the end index, which the tests compare with the start offset plus the number of values.
 */
package boofcv.chainrule;

import static boofcv.chainrule.FiniteDifference.assertClose;
import static org.junit.jupiter.api.Assertions.assertEquals;

import georegression.geometry.ConvertRotation3D_F64;
import georegression.struct.se.Se3_F64;

import org.junit.jupiter.api.Test;

class SE3StateTest {
	static Se3_F64 pose() {
		var pose = new Se3_F64();
		ConvertRotation3D_F64.rodriguesToMatrix(0.3, -0.4, 0.2, pose.R);
		pose.T.setTo(1, -2, 3);
		return pose;
	}

	@Test void encodeDecodeRoundTrips() {
		var state = new SE3State(4);
		state.loc.setTo(1, 2, 3);
		System.arraycopy(new double[]{0.5, 0.5, -0.5, 0.5}, 0, state.ori, 0, 4);
		var data = new double[9];
		// Three location values plus four orientation values from offset 2 end at 2 + 7 = 9.
		assertEquals(9, state.encode(data, 2));
		var decoded = new SE3State(4);
		assertEquals(9, decoded.decode(data, 2));
		var again = new double[9];
		decoded.encode(again, 2);
		assertClose(data, again, 0);

		var codec = new QuaternionNumericsHam();
		// The static form writes three translation and four quaternion values from offset 1,
		// ending at 8.
		assertEquals(8, SE3State.encode(pose(), data, 1, codec));
		var back = new Se3_F64();
		assertEquals(8, SE3State.decode(data, 1, back, codec));
		assertClose(pose().R.data, back.R.data, 1e-12);
		assertClose(new double[]{1, -2, 3}, new double[]{back.T.x, back.T.y, back.T.z}, 0);
	}

	@Test void setToAndToSe3() {
		var codec = new Rodrigues3Numerics();
		var state = new SE3State(3);
		state.setTo(pose(), codec);
		Se3_F64 back = state.toSe3(codec, null);
		assertClose(pose().R.data, back.R.data, 1e-12);
		assertClose(new double[]{1, -2, 3}, new double[]{back.T.x, back.T.y, back.T.z}, 0);
	}

	@Test void toStringFormat() {
		var state = new SE3State(2);
		state.loc.setTo(0.00125, 1, -2);
		state.ori[0] = 0.5;
		// Numbers print as mantissa and power of ten, so 0.00125 becomes 1.25E-3, and ori of size
		// 2 prints both entries, the unset one as 0E0.
		assertEquals("SE3State {T=[ 1.25E-3 , 1E0 , -2E0 ] R=[ 5E-1 0E0 ]}", state.toString());
	}
}
