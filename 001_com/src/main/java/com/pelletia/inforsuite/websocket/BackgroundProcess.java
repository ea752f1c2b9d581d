package com.pelletia.inforsuite.websocket;

/**
 * Interface that can be implemented by any component that needs to initiate
 * some form of background process.
 */
public interface BackgroundProcess {

    /**
     * The method that will be called by the container for background
     * processing.
     */
    void backgroundProcess();


    /**
     * Specify the period at which this component should be called.
     *
     * @param period The period between calls to this component
     */
    void setProcessPeriod(int period);


    /**
     * @return The period between calls to this component
     */
    int getProcessPeriod();
}
