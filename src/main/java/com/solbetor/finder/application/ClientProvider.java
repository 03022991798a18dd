/*
 * Keeps one ClientProvider and one ApiClient per process, each created lazily behind a
 * synchronized getter. register hands the client to the listener synchronously, on the caller's
 * own thread, before it returns.
 */
package com.solbetor.finder.application;

import com.solbetor.finder.helpers.ApiClient;

/**
 * Hands out the one ApiClient of the process. The client is built on first use, so a query
 * registering from any thread gets the same client.
 */
public class ClientProvider {
    private static ClientProvider instance;
    private ApiClient client;

    public interface ClientListener {
        public void onClientReady(ApiClient client);
    }

    public static synchronized ClientProvider getInstance() {
        if (instance == null) {
            instance = new ClientProvider();
        }
        return instance;
    }

    /**
     * Calls the listener at once with the client.
     */
    public void register(ClientListener listener) {
        listener.onClientReady(getClient());
    }

    /**
     * Synchronized on the provider, so two threads racing on the first call cannot build two
     * clients.
     */
    private synchronized ApiClient getClient() {
        if (client == null) {
            client = new ApiClient(GBApplication.getInstance());
        }
        return client;
    }
}
