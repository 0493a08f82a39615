/*
 * Builds symbolic nodes that feed a point and a pose, or camera intrinsics, into SE(3) and pinhole
 * operators. The point always goes to input 0.
 */
package boofcv.chainrule;

import org.ddogleg.chainrule.sym.Sym;

public class SymGeoOps {
	public static Sym se3( RotationNumerics rotate, Sym pose, Sym point ) {
		return Sym.of(new CROperatorSE3(false, rotate)).in0(point).in1(pose);
	}

	public static Sym pinhole( boolean zeroSkew, double aspectRatio, Sym intrinsics, Sym point ) {
		return Sym.of(new CROperatorCameraPinhole(false,zeroSkew,aspectRatio)).in0(point).in1(intrinsics);
	}
}
