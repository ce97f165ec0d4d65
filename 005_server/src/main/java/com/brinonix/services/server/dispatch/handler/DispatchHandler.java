package com.brinonix.services.server.dispatch.handler;

import com.brinonix.services.server.dispatch.Dispatcher;

import java.io.IOException;

/**
 * Dispatch handlers must implement the DispatchHandler interface.
 */
public interface DispatchHandler {
    /**
     * The dispatcher will call this method upon receiving an event on the
     * channel that was registered with this handler.
     * 
     * @param disp
     * @throws IOException
     */
    public void signal(Dispatcher disp) throws IOException;

    /**
     * The dispatcher uses this hook to notify the handler that the Dispatcher
     * instance is shutting down and that the handler must shutdown & release
     * its resources.
     */
    public void dispatcherClosing();
}
