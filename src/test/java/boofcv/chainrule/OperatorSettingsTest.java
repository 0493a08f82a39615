/*
 * Checks that each operator's settings map can be copied onto a differently configured twin. After
 * the copy both must report equal settings and read the same number of point values, and a map
 * with an unknown key must be rejected.
 */
package boofcv.chainrule;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;

import org.ddogleg.chainrule.CROperatorForward;
import org.junit.jupiter.api.Test;

class OperatorSettingsTest {
	@Test void knownKeysRoundTripAndUnknownKeysThrow() {
		// each operator with settings other than those of its fresh twin
		List<List<CROperatorForward<double[]>>> pairs = List.of(
				List.of(new CROperatorSE3(true, new Rodrigues3Numerics()), new CROperatorSE3(false, new Rodrigues3Numerics())),
				List.of(new CROperatorInvSE3(true, new Rodrigues3Numerics()), new CROperatorInvSE3(false, new Rodrigues3Numerics())),
				List.of(new CROperatorPlane(true, new Rodrigues3Numerics()), new CROperatorPlane(false, new Rodrigues3Numerics())),
				List.of(new CROperatorSO3(true, true, new Rodrigues3Numerics()), new CROperatorSO3(false, false, new Rodrigues3Numerics())),
				List.of(new CROperatorCameraPinhole(true, false, 2.0), new CROperatorCameraPinhole()));
		for (List<CROperatorForward<double[]>> pair : pairs) {
			// Copying must change the twin's configuration itself, since its point input size is
			// compared next and starts out different.
			pair.get(1).setSettings(pair.get(0).getSettings());
			assertEquals(pair.get(0).getSettings(), pair.get(1).getSettings());
			assertEquals(pair.get(0).getInputSize(0), pair.get(1).getInputSize(0));
			// An unknown key throws rather than being ignored.
			assertThrows(IllegalArgumentException.class, () -> pair.get(1).setSettings(Map.of("unknown", "1")));
		}
	}
}
