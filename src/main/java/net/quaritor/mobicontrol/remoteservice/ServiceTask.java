/*
 * RemoteServiceConnector runs it with the connected service, either immediately or after binding.
 */
package net.quaritor.mobicontrol.remoteservice;

/**
 * Work to do on a remote service once it is connected.
 */
public interface ServiceTask<T> {
    void execute(T service);
}
