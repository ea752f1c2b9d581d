package com.pelletia.example.boot;

import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import org.springframework.stereotype.Component;

/** Answers each text message with the same text, prefixed with "echo: ". */
@Component
@ServerEndpoint("/echo")
public class EchoEndpoint {

	@OnMessage
	public String onMessage(String message) {
		return "echo: " + message;
	}

}
