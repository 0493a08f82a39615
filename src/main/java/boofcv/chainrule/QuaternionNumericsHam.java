package boofcv.chainrule;

import georegression.geometry.ConvertRotation3D_F64;
import georegression.struct.so.Quaternion_F64;

import lombok.Getter;
import lombok.Setter;

import org.ddogleg.struct.DogArray;
import org.ejml.data.DMatrixRMaj;
import org.ejml.dense.row.CommonOps_DDRM;

/**
 * Implementation of {@link RotationNumerics} for quaternions. Quaternion uses the form [w,x,y,z] where ||q||=1.
 *
 * <p>q = [cos(theta/2), sin(theta/2)*unit.x, sin(theta/2)*unit.y, sin(theta/2)*unit.z]</p>
 */
public class QuaternionNumericsHam implements RotationNumerics {

	private static final double DEFAULT_SMALL_ANGLE = 1e-6;

	/**
	 * This is rotation A. set() and normalizeParams() write it, and concat, angleError, residual
	 * and their Jacobians read it as the left operand.
	 */
	Quaternion_F64 quat = new Quaternion_F64();
	// storage matrix for Hamilton product
	DMatrixRMaj h = new DMatrixRMaj(4, 4);
	// mult = h*[w,x,y,z]
	double[] mult = new double[4];

	// for internal calculation inside residualJacobian
	double[] qc = new double[4];

	/**
	 * Scratch 4x4 row-major matrices for residualJacobian. Because of this shared state an
	 * instance cannot serve concurrent calls.
	 */
	DMatrixRMaj invAB_da = new DMatrixRMaj(4, 4);
	DMatrixRMaj invAB_db = new DMatrixRMaj(4, 4);

	/**
	 * Angle below which the small angle approximation is used when converting from Rodrigues
	 */
	@Getter @Setter double smallAngleTol = DEFAULT_SMALL_ANGLE;
	@Getter @Setter boolean debug = false;

	@Override
	public void set( double[] array, int offset ) {
		// Normalization is only checked in debug mode. Otherwise any nonzero vector is accepted as
		// is.
		if (debug && !isNormalized(array, offset))
			throw new IllegalArgumentException("Not normalized");

		quat.w = array[offset++];
		quat.x = array[offset++];
		quat.y = array[offset++];
		quat.z = array[offset];

		// An all-zero quaternion is rejected after it has already been copied into quat.
		if (quat.w == 0 && quat.x == 0 && quat.y == 0 && quat.z == 0)
			throw new IllegalArgumentException("Uninitialized quaternion, all zeros");
	}

	@Override
	public void get( double[] array, int offset ) {
		array[offset++] = quat.w;
		array[offset++] = quat.x;
		array[offset++] = quat.y;
		array[offset] = quat.z;
	}

	@Override
	public void identity( double[] array, int offset ) {
		array[offset++] = 1;
		array[offset++] = 0;
		array[offset++] = 0;
		array[offset] = 0;
	}

	@Override
	public boolean isValid( double[] param, int offset ) {
		double norm = 0;
		for (int i = 0; i < 4; i++) {
			double v = param[i + offset];
			norm += v*v;
		}
		norm = Math.sqrt(norm);
		// A tolerance of 5e-7 on the norm itself. Values that fail here may still pass
		// isNormalized.
		return Math.abs(1.0 - norm) <= 5e-7;
	}

	@Override
	public void eulerXyzToParam( double rotX, double rotY, double rotZ, double[] params ) {
		double ca = Math.cos(rotX*0.5), sa = Math.sin(rotX*0.5);
		double cb = Math.cos(rotY*0.5), sb = Math.sin(rotY*0.5);
		double cc = Math.cos(rotZ*0.5), sc = Math.sin(rotZ*0.5);

		// All angles zero give [1,0,0,0].
		double w = ca*cb*cc + sa*sb*sc;
		double x = cb*cc*sa - ca*sb*sc;
		double y = ca*cc*sb + cb*sa*sc;
		double z = -cc*sa*sb + ca*cb*sc;

		params[0] = w;
		params[1] = x;
		params[2] = y;
		params[3] = z;
	}

	@Override
	public void eulerXyzToJacobian( double rotX, double rotY, double rotZ, DMatrixRMaj jacobian ) {
		double ca = Math.cos(rotX*0.5), sa = Math.sin(rotX*0.5);
		double cb = Math.cos(rotY*0.5), sb = Math.sin(rotY*0.5);
		double cc = Math.cos(rotZ*0.5), sc = Math.sin(rotZ*0.5);

		// partial derivatives of short-hand components above
		double dca = -0.5*sa, dsa = 0.5*ca;
		double dcb = -0.5*sb, dsb = 0.5*cb;
		double dcc = -0.5*sc, dsc = 0.5*cc;

		// Columns are rotX, rotY and rotZ, and rows are w, x, y and z.
		jacobian.reshape(4, 3);
		jacobian.set(0, 0, dca*cb*cc + dsa*sb*sc);
		jacobian.set(0, 1, ca*dcb*cc + sa*dsb*sc);
		jacobian.set(0, 2, ca*cb*dcc + sa*sb*dsc);
		jacobian.set(1, 0, cb*cc*dsa - dca*sb*sc);
		jacobian.set(1, 1, dcb*cc*sa - ca*dsb*sc);
		jacobian.set(1, 2, cb*dcc*sa - ca*sb*dsc);
		jacobian.set(2, 0, dca*cc*sb + cb*dsa*sc);
		jacobian.set(2, 1, ca*cc*dsb + dcb*sa*sc);
		jacobian.set(2, 2, ca*dcc*sb + cb*sa*dsc);
		jacobian.set(3, 0, -cc*dsa*sb + dca*cb*sc);
		jacobian.set(3, 1, -cc*sa*dsb + ca*dcb*sc);
		jacobian.set(3, 2, -dcc*sa*sb + ca*cb*dsc);
	}

	@Override
	public void rodriguesToParam( double rx, double ry, double rz, double[] params ) {
		double theta = Math.sqrt(rx*rx + ry*ry + rz*rz);

		// For example, rx = 1e-7 gives [1, 5e-8, 0, 0] with a norm of about 1 + 1.25e-15, which is
		// then normalized.
		if (theta < smallAngleTol) {
			// for a small angle, cos() ~ 1 and sin() ~ (rx,ry,rz)/2
			params[0] = 1.0;
			params[1] = rx/2.0;
			params[2] = ry/2.0;
			params[3] = rz/2.0;

			// Since the equation above is an approximation it's not a normalized quaternion.
			// Explicitly normalize it to avoid numeric errors propagating
			double norm = 0.0;
			for (int i = 0; i < 4; i++)
				norm += params[i]*params[i];
			norm = Math.sqrt(norm);
			for (int i = 0; i < 4; i++)
				params[i] /= norm;
		} else {
			// if the angle is non-zero normalize it
			params[0] = Math.cos(theta/2.0);
			double s = Math.sin(theta/2.0);
			params[1] = rx*s/theta;
			params[2] = ry*s/theta;
			params[3] = rz*s/theta;
		}
	}

	@Override
	public void rodriguesToJacobian( double rx, double ry, double rz, DMatrixRMaj jacobian ) {
		jacobian.reshape(4, 3);

		double inner = rx*rx + ry*ry + rz*rz;
		double theta = Math.sqrt(inner);

		if (theta < smallAngleTol) {
			// small angle approximation before normalization
			double qw = 1.0;
			double qx = rx/2.0, qy = ry/2.0, qz = rz/2.0;
			// normalized;
			double n = Math.sqrt(qw*qw + qx*qx + qy*qy + qz*qz);
			// d(v/n)/dr with v = [1, r/2]: dv/dr is 0.5 on rows 1..3, giving (dv/dr)/n -
			// v*(v.dv/dr)/n^3.
			double n3 = n*n*n;

			// partial derivatives of the normalized quaternion
			jacobian.set(0, 0, -0.5*qx/n3);
			jacobian.set(0, 1, -0.5*qy/n3);
			jacobian.set(0, 2, -0.5*qz/n3);
			jacobian.set(1, 0, 0.5/n - 0.5*qx*qx/n3);
			jacobian.set(1, 1, -0.5*qx*qy/n3);
			jacobian.set(1, 2, -0.5*qx*qz/n3);
			jacobian.set(2, 0, -0.5*qy*qx/n3);
			jacobian.set(2, 1, 0.5/n - 0.5*qy*qy/n3);
			jacobian.set(2, 2, -0.5*qy*qz/n3);
			jacobian.set(3, 0, -0.5*qz*qx/n3);
			jacobian.set(3, 1, -0.5*qz*qy/n3);
			jacobian.set(3, 2, 0.5/n - 0.5*qz*qz/n3);
		} else {
			// partial derivatives of theta
			double theta_dx = rx/theta, theta_dy = ry/theta, theta_dz = rz/theta;

			// cos(theta/2)
			double c = Math.cos(theta/2.0);
			// sin(theta/2)
			double s = Math.sin(theta/2.0);

			// derivatives of qw
			jacobian.set(0, 0, -0.5*theta_dx*s);
			jacobian.set(0, 1, -0.5*theta_dy*s);
			jacobian.set(0, 2, -0.5*theta_dz*s);
			// derivatives of qx
			jacobian.set(1, 0, s/theta + 0.5*rx*rx*c/inner - rx*rx*s/(theta*inner));
			jacobian.set(1, 1, 0.5*rx*ry*c/inner - rx*ry*s/(theta*inner));
			jacobian.set(1, 2, 0.5*rx*rz*c/inner - rx*rz*s/(theta*inner));
			// derivatives of qy
			jacobian.set(2, 0, 0.5*ry*rx*c/inner - ry*rx*s/(theta*inner));
			jacobian.set(2, 1, s/theta + 0.5*ry*ry*c/inner - ry*ry*s/(theta*inner));
			jacobian.set(2, 2, 0.5*ry*rz*c/inner - ry*rz*s/(theta*inner));
			// derivatives of qz
			jacobian.set(3, 0, 0.5*rz*rx*c/inner - rz*rx*s/(theta*inner));
			jacobian.set(3, 1, 0.5*rz*ry*c/inner - rz*ry*s/(theta*inner));
			jacobian.set(3, 2, s/theta + 0.5*rz*rz*c/inner - rz*rz*s/(theta*inner));
		}
	}

	@Override
	public void concatAB( double[] paramsB, int offsetB, double[] result, int offsetResult ) {
		// Computes A*B with A taken from quat, and normalizes the result.
		concat(quat.w, quat.x, quat.y, quat.z,
				paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB],
				result, offsetResult);
	}

	@Override
	public void concatABJacobian( double[] paramsB, int offsetB, DMatrixRMaj outputA, DMatrixRMaj outputB ) {
		concatJacobian(quat.w, quat.x, quat.y, quat.z,
				paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB],
				outputA, outputB);
	}

	@Override
	public void concatBA( double[] paramsB, int offsetB, double[] result, int offsetResult ) {
		concat(paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB],
				quat.w, quat.x, quat.y, quat.z,
				result, offsetResult);
	}

	@Override
	public void concatBAJacobian( double[] paramsB, int offsetB, DMatrixRMaj outputA, DMatrixRMaj outputB ) {
		outputA.reshape(4, 4);
		outputB.reshape(4, 4);
		// B is the left operand here, so the Jacobian for the first operand goes to outputB and
		// the one for the second to outputA.
		concatJacobian(paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB++], paramsB[offsetB],
				quat.w, quat.x, quat.y, quat.z,
				outputB, outputA);
	}

	/**
	 * Jacobian of the normalized Hamilton product p/|p| with p = q1*q2. h is filled with q2 for
	 * d/dq1, then refilled with q1 for d/dq2, so outputA has to be computed before h is
	 * overwritten.
	 */
	private void concatJacobian( double w1, double x1, double y1, double z1,
								 double w2, double x2, double y2, double z2,
								 DMatrixRMaj outputA, DMatrixRMaj outputB ) {
		//------- Jacobian with respect to A

		// Note the reuse of matrix h!
		h.data[0] = w2;
		h.data[1] = -x2;
		h.data[2] = -y2;
		h.data[3] = -z2;
		h.data[4] = x2;
		h.data[5] = w2;
		h.data[6] = z2;
		h.data[7] = -y2;
		h.data[8] = y2;
		h.data[9] = -z2;
		h.data[10] = w2;
		h.data[11] = x2;
		h.data[12] = z2;
		h.data[13] = y2;
		h.data[14] = -x2;
		h.data[15] = w2;

		// recompute result, which is needed
		// mult = h*[w,x,y,z]
		mult[0] = w1*w2 - x1*x2 - y1*y2 - z1*z2;
		mult[1] = w1*x2 + x1*w2 + y1*z2 - z1*y2;
		mult[2] = w1*y2 - x1*z2 + y1*w2 + z1*x2;
		mult[3] = w1*z2 + x1*y2 - y1*x2 + z1*w2;

		computeConcatJacobian(outputA);

		//------- Jacobian with respect to B

		h.data[0] = w1;
		h.data[1] = -x1;
		h.data[2] = -y1;
		h.data[3] = -z1;
		h.data[4] = x1;
		h.data[5] = w1;
		h.data[6] = -z1;
		h.data[7] = y1;
		h.data[8] = y1;
		h.data[9] = z1;
		h.data[10] = w1;
		h.data[11] = -x1;
		h.data[12] = z1;
		h.data[13] = -y1;
		h.data[14] = x1;
		h.data[15] = w1;

		computeConcatJacobian(outputB);
	}

	private void concat( double w1, double x1, double y1, double z1,
						 double w2, double x2, double y2, double z2,
						 double[] result, int offset ) {
		double rw = w1*w2 - x1*x2 - y1*y2 - z1*z2;
		double rx = w1*x2 + x1*w2 + y1*z2 - z1*y2;
		double ry = w1*y2 - x1*z2 + y1*w2 + z1*x2;
		double rz = w1*z2 + x1*y2 - y1*x2 + z1*w2;

		// For unit inputs norm is 1 up to rounding. Dividing keeps repeated concatenations on the
		// unit sphere, but a zero product gives NaN.
		double norm = Math.sqrt(rw*rw + rx*rx + ry*ry + rz*rz);

		result[offset++] = rw/norm;
		result[offset++] = rx/norm;
		result[offset++] = ry/norm;
		result[offset++] = rz/norm;
	}

	/**
	 * Computes the Jacobian for concat given the mult matrix and hamilton matrix.
	 *
	 * @param output 4 by 4 Jacobian
	 */
	private void computeConcatJacobian( DMatrixRMaj output ) {
		double norm = 0.0;
		for (int i = 0; i < 4; i++)
			norm += mult[i]*mult[i];
		norm = Math.sqrt(norm);
		double norm3 = norm*norm*norm;

		output.reshape(4, 4);
		for (int row = 0; row < 4; row++) {
			for (int col = 0; col < 4; col++) {
				double left = h.unsafe_get(row, col)/norm;
				double right = 0.0;
				for (int i = 0; i < 4; i++)
					right += h.unsafe_get(i, col)*mult[i];
				right = mult[row]*right/norm3;
				output.unsafe_set(row, col, left - right);
			}
		}
	}

	@Override
	public void toMatrix( DMatrixRMaj r ) {
		ConvertRotation3D_F64.quaternionToMatrix(quat, r);
	}

	@Override
	public void matrixToParam( DMatrixRMaj r, double[] array, int offset ) {
		// The local quaternion shadows the field, so the stored rotation A is left unchanged.
		var quat = new Quaternion_F64();
		ConvertRotation3D_F64.matrixToQuaternion(r, quat);
		array[offset] = quat.w;
		array[offset + 1] = quat.x;
		array[offset + 2] = quat.y;
		array[offset + 3] = quat.z;

		if (!isValid(array, offset)) {
			CommonOps_DDRM.det(r);
			ConvertRotation3D_F64.matrixToQuaternion(r, quat);
			throw new RuntimeException("Invalid here");
		}
	}

	/**
	 * Jacobian of rotation matrix formed from quaternion with respect to quaternion.
	 *
	 * @see #toMatrix(DMatrixRMaj)
	 *
	 * @param output (Output) Jacobian of the array
	 * <pre>[dR/dw, dR/dx, dR/dy, dR/dz]</pre>
	 */
	@Override
	public void matrixJacobians( DogArray<DMatrixRMaj> output ) {
		// Each matrix is the derivative of the unnormalized quaternion-to-matrix formula with
		// respect to one component, stored row-major. It matches the rotation only for unit
		// quaternions.
		output.resize(4);

		double w = quat.w, x = quat.x, y = quat.y, z = quat.z;

		// Note: Each component of a matrix is a linear function of one quaternion term
		DMatrixRMaj dw = output.get(0);
		dw.reshape(3, 3);
		dw.data[0] = 2*w;
		dw.data[1] = -2*z;
		dw.data[2] = 2*y;
		dw.data[3] = 2*z;
		dw.data[4] = 2*w;
		dw.data[5] = -2*x;
		dw.data[6] = -2*y;
		dw.data[7] = 2*x;
		dw.data[8] = 2*w;

		DMatrixRMaj dx = output.get(1);
		dx.reshape(3, 3);
		dx.data[0] = 2*x;
		dx.data[1] = 2*y;
		dx.data[2] = 2*z;
		dx.data[3] = 2*y;
		dx.data[4] = -2*x;
		dx.data[5] = -2*w;
		dx.data[6] = 2*z;
		dx.data[7] = 2*w;
		dx.data[8] = -2*x;

		DMatrixRMaj dy = output.get(2);
		dy.reshape(3, 3);
		dy.data[0] = -2*y;
		dy.data[1] = 2*x;
		dy.data[2] = 2*w;
		dy.data[3] = 2*x;
		dy.data[4] = 2*y;
		dy.data[5] = 2*z;
		dy.data[6] = -2*w;
		dy.data[7] = 2*z;
		dy.data[8] = -2*y;

		DMatrixRMaj dz = output.get(3);
		dz.reshape(3, 3);
		dz.data[0] = -2*z;
		dz.data[1] = -2*w;
		dz.data[2] = 2*x;
		dz.data[3] = 2*w;
		dz.data[4] = -2*z;
		dz.data[5] = 2*y;
		dz.data[6] = 2*x;
		dz.data[7] = 2*y;
		dz.data[8] = 2*z;
	}

	@Override
	public void normalizeParams( double[] input, int offset ) {
		quat.w = input[offset];
		quat.x = input[offset + 1];
		quat.y = input[offset + 2];
		quat.z = input[offset + 3];
		// This overwrites the stored rotation A as a side effect, so a later concat or residual
		// uses the normalized input.
		quat.normalize();

		input[offset] = quat.w;
		input[offset + 1] = quat.x;
		input[offset + 2] = quat.y;
		input[offset + 3] = quat.z;

		if (!isValid(input, offset))
			throw new RuntimeException("BAD HERE");
	}

	/**
	 * Computes the angle between two quaternions in radians. NOTE: the sign of the quaternions matters, so
	 * q and -q are reported as being 2pi apart.
	 *
	 * @param paramsB (Input) rotation parameters
	 * @return distance between two rotations in radians
	 */
	@Override
	public double angleError( double[] paramsB ) {
		// paramsB is read starting at index 0, with no offset.
		if (debug && !isNormalized(paramsB, 0))
			throw new IllegalArgumentException("Not normalized");

		// K = (q1*conj(q2)) = w1*w2 + x1*x2 + y1*y2 + z1*z2
		double dot = quat.w*paramsB[0] + quat.x*paramsB[1] + quat.y*paramsB[2] + quat.z*paramsB[3];
		// Clamping keeps acos away from NaN when rounding puts dot just outside [-1,1]. A dot of
		// -1 reports 2pi even though q and -q are the same rotation.
		if (dot >= 1.0)
			return 0;
		else if (dot <= -1.0)
			return Math.PI*2.0;
		else
			return 2.0*Math.acos(dot);
	}

	/**
	 * Jacobian of {@link #angleError(double[])}.
	 *
	 * @param paramsB (Input) quaternion
	 * @param outputA (Output) Jacobian with respect to A
	 * @param outputB (Output) Jacobian with respect to B
	 */
	@Override
	public void angleErrorJacobian( double[] paramsB, DMatrixRMaj outputA, DMatrixRMaj outputB ) {
		outputA.reshape(1, 4);
		outputB.reshape(1, 4);

		// K = (q1*conj(q2)) = w1*w2 + x1*x2 + y1*y2 + z1*z2
		double dot = quat.w*paramsB[0] + quat.x*paramsB[1] + quat.y*paramsB[2] + quat.z*paramsB[3];

		// The slope of acos is infinite at +/-1, so a zero Jacobian is returned there instead.
		if (Math.abs(dot) >= 1.0) {
			CommonOps_DDRM.fill(outputA, 0.0);
			CommonOps_DDRM.fill(outputB, 0.0);
			return;
		}

		// acos() has infinite slope at -1 and 1
		double dAcos = -1.0/Math.sqrt(1.0 - dot*dot);

		// apply chain rule.  d(2*acos(dot)) -> 2* da/ddot * ddot/da
		double scale = 2.0*dAcos;
		for (int i = 0; i < 4; i++)
			outputA.data[i] = scale*paramsB[i];

		outputB.data[0] = scale*quat.w;
		outputB.data[1] = scale*quat.x;
		outputB.data[2] = scale*quat.y;
		outputB.data[3] = scale*quat.z;
	}

	/**
	 * Difference expressed as a rotation vector, computed from conj(A)*B.
	 *
	 * @param paramsB Rotation parameters the error is being computed for
	 * @param residuals rotation vector
	 */
	@Override
	public void residual( double[] paramsB, int offsetB, double[] residuals, int offset ) {
		if (debug && !isNormalized(paramsB, offsetB))
			throw new IllegalArgumentException("Not normalized");

		double wa, xa, ya, za;
		double wb, xb, yb, zb;
		double wc, xc, yc, zc; // conj(a)*b

		wa = quat.w;
		xa = quat.x;
		ya = quat.y;
		za = quat.z;
		wb = paramsB[offsetB];
		xb = paramsB[offsetB + 1];
		yb = paramsB[offsetB + 2];
		zb = paramsB[offsetB + 3];

		// These are the components of conj(a)*b, so the signs differ from concat's a*b.
		wc = wa*wb + xa*xb + ya*yb + za*zb;
		xc = wa*xb - xa*wb - ya*zb + za*yb;
		yc = wa*yb + xa*zb - ya*wb - za*xb;
		zc = wa*zb - xa*yb + ya*xb - za*wb;

		// Rounding can push wc slightly past +/-1, and acos returns NaN there, for example at
		// 1+1e-16.
		if (wc > 1.0) wc = 1.0;
		if (wc < -1.0) wc = -1.0;

		double norm = Math.sqrt(xc*xc + yc*yc + zc*zc);
		// As wc approaches 1, theta/norm approaches 2, so xc*theta/norm becomes 2*xc. This avoids
		// 0/0 when the vector part vanishes.
		if (norm < 1e-8) {
			// area of quaternion (x,y,z) goes to zero.  Taylor expansion to save the day!
			residuals[offset] = 2*xc;
			residuals[offset + 1] = 2*yc;
			residuals[offset + 2] = 2*zc;
			return;
		}

		// The angle between the two quaternions
		double theta = 2.0*Math.acos(wc);

		residuals[offset] = xc*theta/norm;
		residuals[offset + 1] = yc*theta/norm;
		residuals[offset + 2] = zc*theta/norm;
	}

	/**
	 * Jacobian of {@link #residual}
	 *
	 * @param paramsB (input) rotation parameters the error is being computed for
	 * @param jacA Jacobian with respect to A
	 * @param jacB Jacobian with respect to B
	 */
	@Override
	public void residualJacobian( double[] paramsB, int offsetB, DMatrixRMaj jacA, DMatrixRMaj jacB ) {
		jacA.reshape(3, 4);
		jacB.reshape(3, 4);

		double wa, xa, ya, za;
		double wb, xb, yb, zb;
		double wc, xc, yc, zc;

		wa = quat.w;
		xa = quat.x;
		ya = quat.y;
		za = quat.z;
		wb = paramsB[offsetB];
		xb = paramsB[offsetB + 1];
		yb = paramsB[offsetB + 2];
		zb = paramsB[offsetB + 3];
		wc = qc[0] = wa*wb + xa*xb + ya*yb + za*zb;
		xc = qc[1] = wa*xb - xa*wb - ya*zb + za*yb;
		yc = qc[2] = wa*yb + xa*zb - ya*wb - za*xb;
		zc = qc[3] = wa*zb - xa*yb + ya*xb - za*wb;

		// Saturate since floating point math can make it unstable
		if (wc > 1.0) wc = 1.0;
		if (wc < -1.0) wc = -1.0;
		final double theta = 2.0*Math.acos(wc);

		final double norm = Math.sqrt(xc*xc + yc*yc + zc*zc);
		final double norm3 = norm*norm*norm;

		// derivative of theta with respect to wc
		// theta = 2*acos(wc);
		// d_theta/d_wc = -2/sqrt(1.0 - wc^2)
		//              = -2/norm;
		final double theta_dwc = -2/norm;

		// Jacobians of conj(a)*b with respect to a and b
		invAB_da.data[0] = wb;
		invAB_da.data[1] = xb;
		invAB_da.data[2] = yb;
		invAB_da.data[3] = zb;
		invAB_da.data[4] = xb;
		invAB_da.data[5] = -wb;
		invAB_da.data[6] = -zb;
		invAB_da.data[7] = yb;
		invAB_da.data[8] = yb;
		invAB_da.data[9] = zb;
		invAB_da.data[10] = -wb;
		invAB_da.data[11] = -xb;
		invAB_da.data[12] = zb;
		invAB_da.data[13] = -yb;
		invAB_da.data[14] = xb;
		invAB_da.data[15] = -wb;

		invAB_db.data[0] = wa;
		invAB_db.data[1] = xa;
		invAB_db.data[2] = ya;
		invAB_db.data[3] = za;
		invAB_db.data[4] = -xa;
		invAB_db.data[5] = wa;
		invAB_db.data[6] = za;
		invAB_db.data[7] = -ya;
		invAB_db.data[8] = -ya;
		invAB_db.data[9] = -za;
		invAB_db.data[10] = wa;
		invAB_db.data[11] = xa;
		invAB_db.data[12] = -za;
		invAB_db.data[13] = ya;
		invAB_db.data[14] = -xa;
		invAB_db.data[15] = wa;

		// if the norm is zero the division below will fail, so use the small angle approximation
		if (norm < 1e-8) {
			for (int row = 0; row < 3; row++) {
				for (int col = 0; col < 4; col++) {
					jacA.unsafe_set(row, col, 2.0*invAB_da.unsafe_get(row + 1, col));
					jacB.unsafe_set(row, col, 2.0*invAB_db.unsafe_get(row + 1, col));
				}
			}
			return;
		}

		// The residual is qc_k*theta/norm. Its derivative is dqc_k*theta/norm +
		// qc_k*d(theta/norm), where d(theta/norm) = theta_dwc*dwc/norm -
		// theta*sum_j(qc_j*dqc_j)/norm^3.
		for (int i = 0; i < 4; i++) {
			double thetaNorm_da = theta_dwc*invAB_da.unsafe_get(0, i)/norm;
			for (int j = 1; j < 4; j++)
				thetaNorm_da += (-theta*qc[j]/norm3)*invAB_da.unsafe_get(j, i);

			double thetaNorm_db = theta_dwc*invAB_db.unsafe_get(0, i)/norm;
			for (int j = 1; j < 4; j++)
				thetaNorm_db += (-theta*qc[j]/norm3)*invAB_db.unsafe_get(j, i);

			for (int row = 0; row < 3; row++) {
				double res_da = invAB_da.unsafe_get(row + 1, i)*theta/norm + qc[row + 1]*thetaNorm_da;
				jacA.unsafe_set(row, i, res_da);

				double res_db = invAB_db.unsafe_get(row + 1, i)*theta/norm + qc[row + 1]*thetaNorm_db;
				jacB.unsafe_set(row, i, res_db);
			}
		}
	}

	@Override
	public void invert( double[] input, int offsetInput, double[] output, int offsetOutput ) {
		// The conjugate is the inverse only for unit quaternions.
		output[offsetOutput++] = input[offsetInput++];
		output[offsetOutput++] = -input[offsetInput++];
		output[offsetOutput++] = -input[offsetInput++];
		output[offsetOutput] = -input[offsetInput];
	}

	@Override
	public void invertJacobian( double[] input, int offset, DMatrixRMaj jac ) {
		jac.reshape(4, 4);
		jac.zero();
		jac.unsafe_set(0, 0, 1);
		// The conjugate's Jacobian is constant: 1 for w and -1 for x, y and z, whatever the input.
		for (int i = 1; i < 4; i++)
			jac.unsafe_set(i, i, -1);
	}

	/** @return true if normalized and false if not */
	public static boolean isNormalized( double[] array, int offset ) {
		double sum = 0;
		for (int i = 0; i < 4; i++) {
			double d = array[offset + i];
			sum += d*d;
		}
		// This tests the squared norm, while isValid tests the norm. Since n^2-1 is about 2(n-1),
		// n = 1+5e-7 gives a squared error near 1e-6, so the two limits roughly agree.
		return Math.abs(sum - 1.0) < 1e-6;
	}

	@Override
	public int residualLength() {
		return 3;
	}

	@Override
	public int length() {
		return 4;
	}
}
