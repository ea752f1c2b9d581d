package com.pelletia.bixi.session;

/**
 * Concrete session manager based on {@link PersistentManagerBase}.
 */

public final class PersistentManager extends PersistentManagerBase {

	private static final String name = "PersistentManager";

	// ------------------------------------------------------------- Properties

	/**
	 * @return This component's name.
	 *
	 */
	@Override
	public String getName() {

		// A fixed name; every instance returns the same value.
		return name;

	}

}
