import boofcv.chainrule.CROperatorCameraPinhole;
import boofcv.chainrule.CROperatorSE3;
import boofcv.chainrule.QuaternionNumericsHam;
import boofcv.struct.calib.CameraPinhole;

import georegression.geometry.ConvertRotation3D_F64;
import georegression.struct.se.Se3_F64;

import java.util.List;

import org.ddogleg.chainrule.CRArray;
import org.ddogleg.chainrule.CRMatrix;

/**
 * Projects three 3D points through a posed pinhole camera and prints each pixel with its 2 x 7 Jacobian with
 * respect to the pose (translation, then quaternion w, x, y, z).
 */
public class ProjectPoints {
	public static void main( String[] args ) {
		// world to camera pose: a rotation and a translation
		var worldToCamera = new Se3_F64();
		ConvertRotation3D_F64.rodriguesToMatrix(0.1, -0.2, 0.05, worldToCamera.R);
		worldToCamera.T.setTo(0.2, -0.1, 3.0);

		var se3 = new CROperatorSE3(false, new QuaternionNumericsHam());
		var pose = new double[se3.getSe3Size()];
		se3.encode(worldToCamera, pose, 0);
		se3.setInput(1, new CRArray<>(pose, 0));

		var camera = new CameraPinhole();
		camera.fx = 500;
		camera.fy = 490;
		camera.cx = 320;
		camera.cy = 240;
		var pinhole = new CROperatorCameraPinhole(false).setTo(camera);

		double[][] points = {{0, 0, 0}, {0.5, 0.2, 1.0}, {-0.4, 0.3, -0.5}};
		var cameraPoint = new double[3];
		var pixel = new double[2];
		for (double[] point : points) {
			se3.setInput(0, new CRArray<>(point, 0));
			se3.forward(new CRArray<>(cameraPoint, 0));
			pinhole.setInput(0, new CRArray<>(cameraPoint, 0));
			pinhole.forward(new CRArray<>(pixel, 0));

			// d pixel / d camera point, with 2 x 2 identity as dout
			var dPixelDPoint = CRMatrix.createD(2, 3);
			pinhole.jacobian(new CRMatrix<>(new double[]{1, 0, 0, 1}, 0, 2, 2),
					List.of(dPixelDPoint, new CRMatrix<>(null, 0, 0, 0)));

			// chain rule: d pixel / d pose = d pixel / d camera point * d camera point / d pose
			var dPixelDPose = CRMatrix.createD(2, se3.getSe3Size());
			se3.jacobian(dPixelDPoint, List.of(new CRMatrix<>(null, 0, 0, 0), dPixelDPose));

			System.out.printf("point (%.2f, %.2f, %.2f) -> pixel (%.3f, %.3f)%n",
					point[0], point[1], point[2], pixel[0], pixel[1]);
			for (int row = 0; row < 2; row++) {
				var line = new StringBuilder("  ");
				for (int col = 0; col < dPixelDPose.cols; col++)
					line.append(String.format("%10.3f", dPixelDPose.data[row*dPixelDPose.cols + col]));
				System.out.println(line);
			}
		}
	}
}
