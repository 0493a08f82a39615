// Stand-in for the geometry library's rotation conversions: holds only the members this project calls.
package georegression.geometry;

import georegression.struct.so.Quaternion_F64;
import georegression.struct.so.Rodrigues_F64;

import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Conversions between rotation matrices and other parametrizations. All rotations are active: R rotates a point.
 */
public class ConvertRotation3D_F64 {
	/** Rotation matrix of q, taken as given and not normalized */
	public static void quaternionToMatrix( Quaternion_F64 q, DMatrixRMaj R ) {
		double w = q.w, x = q.x, y = q.y, z = q.z;
		double[] d = R.data;
		d[0] = w*w + x*x - y*y - z*z;
		d[1] = 2*(x*y - w*z);
		d[2] = 2*(x*z + w*y);
		d[3] = 2*(x*y + w*z);
		d[4] = w*w - x*x + y*y - z*z;
		d[5] = 2*(y*z - w*x);
		d[6] = 2*(x*z - w*y);
		d[7] = 2*(y*z + w*x);
		d[8] = w*w - x*x - y*y + z*z;
	}

	/**
	 * Unit quaternion, with w >= 0, of a rotation matrix. The largest component is found first and the
	 * others are computed from it, which keeps half turns stable.
	 */
	public static void matrixToQuaternion( DMatrixRMaj R, Quaternion_F64 q ) {
		double[] d = R.data;
		double m00 = d[0], m01 = d[1], m02 = d[2];
		double m10 = d[3], m11 = d[4], m12 = d[5];
		double m20 = d[6], m21 = d[7], m22 = d[8];

		// four times the square of w, x, y and z
		double ww = 1 + m00 + m11 + m22;
		double xx = 1 + m00 - m11 - m22;
		double yy = 1 - m00 + m11 - m22;
		double zz = 1 - m00 - m11 + m22;
		double max = Math.max(Math.max(ww, xx), Math.max(yy, zz));

		double s = 2*Math.sqrt(max);
		if (max == ww) {
			q.w = s/4;
			q.x = (m21 - m12)/s;
			q.y = (m02 - m20)/s;
			q.z = (m10 - m01)/s;
		} else if (max == xx) {
			q.w = (m21 - m12)/s;
			q.x = s/4;
			q.y = (m01 + m10)/s;
			q.z = (m02 + m20)/s;
		} else if (max == yy) {
			q.w = (m02 - m20)/s;
			q.x = (m01 + m10)/s;
			q.y = s/4;
			q.z = (m12 + m21)/s;
		} else {
			q.w = (m10 - m01)/s;
			q.x = (m02 + m20)/s;
			q.y = (m12 + m21)/s;
			q.z = s/4;
		}

		if (q.w < 0) {
			q.w = -q.w;
			q.x = -q.x;
			q.y = -q.y;
			q.z = -q.z;
		}
		q.normalize();
	}

	/** R = I + sin(theta) K + (1 - cos(theta)) K^2, with theta = |v| and K the cross-product matrix of v/theta */
	public static void rodriguesToMatrix( double x, double y, double z, DMatrixRMaj R ) {
		double[] d = R.data;
		double theta = Math.sqrt(x*x + y*y + z*z);
		if (theta == 0) {
			CommonOps_DDRM.setIdentity(R);
			return;
		}
		x /= theta;
		y /= theta;
		z /= theta;
		double s = Math.sin(theta);
		double c = 1 - Math.cos(theta);

		// K^2 = u u^T - I for the unit axis u
		d[0] = 1 + c*(x*x - 1);
		d[1] = -s*z + c*x*y;
		d[2] = s*y + c*x*z;
		d[3] = s*z + c*x*y;
		d[4] = 1 + c*(y*y - 1);
		d[5] = -s*x + c*y*z;
		d[6] = -s*y + c*x*z;
		d[7] = s*x + c*y*z;
		d[8] = 1 + c*(z*z - 1);
	}

	/** Inverse of rodriguesToMatrix, with theta in [0, pi] and a unit axis ((1,0,0) when theta is 0) */
	public static void matrixToRodrigues( DMatrixRMaj R, Rodrigues_F64 out ) {
		var q = new Quaternion_F64();
		matrixToQuaternion(R, q);
		// q = [cos(theta/2), sin(theta/2)*axis] with w >= 0
		double s = Math.sqrt(q.x*q.x + q.y*q.y + q.z*q.z);
		out.theta = 2*Math.atan2(s, q.w);
		if (s == 0)
			out.unitAxisRotation.setTo(1, 0, 0);
		else
			out.unitAxisRotation.setTo(q.x/s, q.y/s, q.z/s);
	}
}
