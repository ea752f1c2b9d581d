package com.pelletia.example.jfinal;

import com.pelletia.inforsuite.util.jfinal.InforsuiteServer;

/**
 * Starts the JFinal example on the engine with the settings of undertow.txt; the page under
 * webapp/ and the controller at /hello are served once the licence check passes.
 */
public class JfinalExampleApp {

    public static void main(String[] args) {
        InforsuiteServer.start(JfinalExampleConfig.class);
    }
}
