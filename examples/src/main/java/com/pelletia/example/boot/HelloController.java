package com.pelletia.example.boot;

import java.util.Collections;
import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class HelloController {

	@GetMapping("/hello")
	public Map<String, String> hello(@RequestParam(defaultValue = "world") String name) {
		return Collections.singletonMap("greeting", "Hello, " + name + "!");
	}

}
