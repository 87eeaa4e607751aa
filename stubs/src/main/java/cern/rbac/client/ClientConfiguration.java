package cern.rbac.client;

import cern.cmw.util.config.Configuration;

/**
 * Stand-in for the RBAC client configuration, which is outside code. It reads the application name and the token
 * lifetime from a Configuration under the names that LoginServiceBuilder writes, and keeps that Configuration,
 * which holds the accounts of the stand-in sign-in server.
 */
public class ClientConfiguration {

    private final Configuration configuration;

    private ClientConfiguration(Configuration configuration) {
        this.configuration = configuration;
    }

    public static ClientConfiguration create(Configuration configuration) {
        return new ClientConfiguration(configuration);
    }

    public String getApplicationName() {
        return configuration.getProperty("rbac.application.name");
    }

    public int getTokenLifetimeMins() {
        return Integer.parseInt(configuration.getProperty("rbac.token.lifetime.mins"));
    }

    public Configuration getConfiguration() {
        return configuration;
    }
}
