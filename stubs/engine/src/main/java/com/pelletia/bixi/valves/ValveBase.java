// Stand-in for the engine: its valve base is Tomcat's ValveBase, handing the pipeline's requests
// on as the engine's Request and Response (the engine's Connector creates those).
package com.pelletia.bixi.valves;

import com.pelletia.bixi.Valve;
import com.pelletia.bixi.connector.Request;
import com.pelletia.bixi.connector.Response;

import java.io.IOException;

import javax.servlet.ServletException;

public abstract class ValveBase extends org.apache.catalina.valves.ValveBase implements Valve {

	public ValveBase() {
		super();
	}

	public ValveBase(boolean asyncSupported) {
		super(asyncSupported);
	}

	@Override
	public void invoke(org.apache.catalina.connector.Request request, org.apache.catalina.connector.Response response)
			throws IOException, ServletException {
		invoke((Request) request, (Response) response);
	}

	public abstract void invoke(Request request, Response response) throws IOException, ServletException;
}
