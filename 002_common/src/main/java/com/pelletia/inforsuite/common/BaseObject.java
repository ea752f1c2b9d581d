/*
 * Serializable abstract base that makes subclasses define their own equals and hashCode.
 */
package com.pelletia.inforsuite.common;

import java.io.Serializable;

public abstract class BaseObject implements Serializable {
	public abstract boolean equals(Object o);
	public abstract int hashCode();
}
