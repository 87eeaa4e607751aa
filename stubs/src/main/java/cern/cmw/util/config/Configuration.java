package cern.cmw.util.config;

import java.util.Properties;

/**
 * Stand-in for the CMW configuration, which is outside code: a set of named string properties, made by
 * {@link ConfigurationBuilder}.
 */
public class Configuration {

    private final Properties properties;

    Configuration(Properties properties) {
        this.properties = properties;
    }

    /**
     * @return the value of the named property, or null if it is not set
     */
    public String getProperty(String name) {
        return properties.getProperty(name);
    }

    Properties getProperties() {
        return properties;
    }
}
