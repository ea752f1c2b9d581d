// Stand-in for the engine: its persistent session manager base is Tomcat's PersistentManagerBase.
package com.pelletia.bixi.session;

import com.pelletia.bixi.Manager;

public abstract class PersistentManagerBase extends org.apache.catalina.session.PersistentManagerBase implements Manager {
}
