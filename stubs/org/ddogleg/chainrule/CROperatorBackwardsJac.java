// Stand-in for the chain-rule framework's Jacobian interface: holds only the members this project calls.
package org.ddogleg.chainrule;

import java.util.List;

public interface CROperatorBackwardsJac<T> extends CROperatorForward<T> {
	/**
	 * Writes dout*J_i into each valid Jacobian input, J_i being d output / d input i.
	 */
	void jacobian( CRMatrix<T> dout, List<CRMatrix<T>> jacobianInputs );
}
