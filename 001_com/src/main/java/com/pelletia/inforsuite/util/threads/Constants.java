package com.pelletia.inforsuite.util.threads;

/**
 * The constants used by this package.
 */
public final class Constants {

    /**
     * The default thread renewal delay.
     */
    public static final long DEFAULT_THREAD_RENEWAL_DELAY = 1000L;

    /**
     * Is a {@link SecurityManager} present?
     */
    public static final boolean IS_SECURITY_ENABLED = (System.getSecurityManager() != null);

}
