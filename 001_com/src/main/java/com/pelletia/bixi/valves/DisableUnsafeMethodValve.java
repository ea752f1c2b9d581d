/*
 * Rejects HTTP OPTIONS and TRACE requests, matched ignoring case, with 405 Method Not Allowed and
 * stops there; every other method is passed on to the next valve in the chain.
 */
package com.pelletia.bixi.valves;

import com.pelletia.bixi.connector.Request;
import com.pelletia.bixi.connector.Response;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * DisableUnsafeMethodValve
 * <ol>
 * description:禁止http方法OPTIONS TRACE通道,主要用于防范http安全漏扫描
 * </ol>
 */
public class DisableUnsafeMethodValve extends ValveBase {
	// 不安全方法处理
	@Override
	public void invoke(Request request, Response response) throws IOException,
			ServletException {

		// 根据http request method刷选请求
		if ("OPTIONS".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			// Returning without calling getNext() ends processing here, so later valves never see
			// the request; only the status is set, with no Allow header or body.
			return;
		}
		if ("TRACE".equalsIgnoreCase(request.getMethod())) {
			response.setStatus(HttpServletResponse.SC_METHOD_NOT_ALLOWED);
			return;
		}

		//对允许访问的Request进行下一步调用
		getNext().invoke(request, response);

	}

}
