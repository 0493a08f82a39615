// Stand-in for the chain-rule framework's expression node: holds only the members this project calls.
package org.ddogleg.chainrule.sym;

import org.ddogleg.chainrule.CROperatorForward;

/**
 * A node of an expression graph: an operator and the nodes that feed its inputs.
 */
public class Sym {
	public final CROperatorForward<?> op;
	/** Node feeding each input of op, null where none was set */
	public final Sym[] inputs;

	private Sym( CROperatorForward<?> op ) {
		this.op = op;
		this.inputs = new Sym[op.getInputCount()];
	}

	public static Sym of( CROperatorForward<?> op ) {
		return new Sym(op);
	}

	public Sym in0( Sym input ) {
		inputs[0] = input;
		return this;
	}

	public Sym in1( Sym input ) {
		inputs[1] = input;
		return this;
	}
}
