package com.pelletia.inforsuite.common.context;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelletia.inforsuite.common.util.PathUtil;

import java.io.File;

import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class ServiceLocatorTest {

	@Test
	void getServiceFindsBeanOfTheContextGivenToGlobal() {
		GenericApplicationContext context = new GenericApplicationContext();
		StringBuilder manager = new StringBuilder("rules");
		context.registerBean(ServiceLocator.SERVICE_RuleManager, StringBuilder.class, () -> manager);
		context.refresh();
		Global.getInstance().setContext(context);

		assertSame(manager, ServiceLocator.getService(ServiceLocator.SERVICE_RuleManager));
		context.close();
	}

	@Test
	void webPathIsTheFolderAboveWebInf() {
		// The marker a2-acegi-client.properties sits in src/test/webapp/WEB-INF/classes, which the
		// surefire configuration puts on the test class path.
		String expected = new File("src/test/webapp").getAbsoluteFile().toURI().getPath();
		assertEquals(expected, PathUtil.getWebPath());
	}
}
