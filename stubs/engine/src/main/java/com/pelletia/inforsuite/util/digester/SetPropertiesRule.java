// Stand-in for the engine: its digester rule is Tomcat's SetPropertiesRule.
package com.pelletia.inforsuite.util.digester;

public class SetPropertiesRule extends org.apache.tomcat.util.digester.SetPropertiesRule {

	public SetPropertiesRule() {
		super();
	}

	public SetPropertiesRule(String[] exclude) {
		super(exclude);
	}
}
