// Stand-in for the chain-rule framework's gradient interface: holds only the members this project calls.
package org.ddogleg.chainrule;

import java.util.List;

public interface CROperatorBackwardsGrad<T> extends CROperatorForward<T> {
	/**
	 * Writes dout^T*J_i into each valid gradient input, J_i being d output / d input i.
	 */
	void gradient( CRArray<T> dout, List<CRArray<T>> gradientInputs );
}
