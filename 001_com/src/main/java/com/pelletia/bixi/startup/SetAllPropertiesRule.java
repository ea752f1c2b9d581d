package com.pelletia.bixi.startup;

import com.pelletia.inforsuite.util.digester.SetPropertiesRule;

/**
 * Rule that sets properties on the top object from the attributes of the matched XML element.
 */

@Deprecated
public class SetAllPropertiesRule extends SetPropertiesRule {

	// ------------------------------------------------------------ Constructor

	/**
	 * SetAllPropertiesRule
	 */
	public SetAllPropertiesRule() {

		// Delegates entirely to SetPropertiesRule; this class adds no behaviour of its own.
		super();

	}

	/**
	 * SetAllPropertiesRule
	 *
	 * @param exclude is a list of attributes that will not be set
	 */
	public SetAllPropertiesRule(String exclude[]) {

		super(exclude);

	}

}
