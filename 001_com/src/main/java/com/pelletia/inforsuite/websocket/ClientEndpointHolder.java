package com.pelletia.inforsuite.websocket;

import com.pelletia.inforsuite.InstanceManager;

import javax.websocket.DeploymentException;
import javax.websocket.Endpoint;

/**
 * Holds a client end point and creates instances of it.
 */
public interface ClientEndpointHolder {

    /**
     * Gives the endpoint's class name without calling getInstance or needing an InstanceManager.
     */
    String getClassName();

    /**
     * Obtain an instance of the endpoint.
     *
     * @param instanceManager The instance manager to use to create the instance
     *
     * @return The created endpoint instance
     *
     * @throws DeploymentException If the endpoint instance cannot be created
     */
    Endpoint getInstance(InstanceManager instanceManager)
            throws DeploymentException;
}
