/*
 * Filters requests by client IP against two comma-separated address lists, answering 403 Forbidden
 * on a block and otherwise handing the request to the next valve. The blacklist is checked first,
 * so an address in both lists is refused, and a null list skips its own check.
 */
package com.pelletia.bixi.valves;

import com.pelletia.bixi.connector.Request;
import com.pelletia.bixi.connector.Response;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

/**
 * 
 * RemoteAddrConfigValve
 * <ol>
 * description:用户根据需要配置whiteStr或者blackStr(逗号分隔的IP列表)
 *  如果两个都配置，先按黑名单拦截，再按白名单拦截。
 * </ol>
 */
public class RemoteAddrConfigValve extends ValveBase {

	private String whiteStr;	
	private String blackStr;
	
	public String getWhiteStr() {
		return whiteStr;
	}

	public void setWhiteStr(String whiteStr) {
		this.whiteStr = whiteStr;
	}
	
	public String getBlackStr() {
		return blackStr;
	}

	public void setBlackStr(String blackStr) {
		this.blackStr = blackStr;
	}

	@Override
	// 白名单黑名单处理
	public void invoke(Request request, Response response) throws IOException,
			ServletException {
		
		//获取请求客户端的IP
		String remoteAddr = request.getRemoteAddr();
		
		if(getBlackStr()!=null){ 
			List<String> blackRemoteAddrList = Arrays.asList(getBlackStr().split(",\\s*"));
			
		  if (!blackRemoteAddrList.isEmpty() && blackRemoteAddrList.contains(remoteAddr)){ 
			  //如果在黑名单中阻止请求
			response.setStatus(HttpServletResponse.SC_FORBIDDEN); return; 
		  } 
		}
		 
		if(getWhiteStr()!=null){ 
			List<String> whiteRemoteAddrList = Arrays.asList(getWhiteStr().split(",\\s*"));
		if (!whiteRemoteAddrList.isEmpty()&&!whiteRemoteAddrList.contains(remoteAddr)) {
			//如果不在白名单中直接返回403
			response.setStatus(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		//对允许访问的Request进行下一步调用
		getNext().invoke(request, response);		
	}
}
