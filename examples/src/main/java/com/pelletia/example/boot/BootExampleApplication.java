package com.pelletia.example.boot;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.web.socket.server.standard.ServerEndpointExporter;

/**
 * A Spring Boot web application on the engine: a REST controller at {@code /demo/hello} and a
 * WebSocket endpoint at {@code /demo/echo}. The engine starts only with a licence that verifies.
 */
@SpringBootApplication
public class BootExampleApplication {

	public static void main(String[] args) {
		SpringApplication.run(BootExampleApplication.class, args);
	}

	/** Registers the {@code @ServerEndpoint} beans with the engine's WebSocket container. */
	@Bean
	public ServerEndpointExporter serverEndpointExporter() {
		return new ServerEndpointExporter();
	}

}
