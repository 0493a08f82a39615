// Stand-in for the chain-rule framework's operator interface: holds only the members this project calls.
package org.ddogleg.chainrule;

import java.util.Map;

/**
 * An operator that computes its output from its inputs.
 */
public interface CROperatorForward<T> {
	Map<String, String> getSettings();

	void setSettings( Map<String, String> settings );

	void setInput( int which, CRArray<T> input );

	void forward( CRArray<T> output );

	int getInputCount();

	int getInputSize( int which );

	int getOutputSize();

	Class<T> getArrayType();

	/**
	 * Called after an optimizer changed input which, so that the operator can put its parameters back in range.
	 */
	default void normalizeAfterStep( int which, CRArray<T> params ) {}
}
