package cern.cmw.util.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the CMW configuration builder, which is outside code. On this machine the default location is the
 * properties file {@value #DEFAULT_LOCATION} beside this class (shipped in stubs/), with the JVM's system properties
 * over it.
 */
public class ConfigurationBuilder {

    static final String DEFAULT_LOCATION = "default.properties";

    private final Properties properties = new Properties();

    private ConfigurationBuilder(Properties base) {
        properties.putAll(base);
    }

    /**
     * @return a builder that starts from the default location
     */
    public static ConfigurationBuilder newInstance() {
        Properties defaults = new Properties();
        try (InputStream in = ConfigurationBuilder.class.getResourceAsStream(DEFAULT_LOCATION)) {
            defaults.load(in);
        }
        catch (IOException e) {
            throw new UncheckedIOException("Cannot read the default configuration " + DEFAULT_LOCATION, e);
        }
        defaults.putAll(System.getProperties());
        return new ConfigurationBuilder(defaults);
    }

    /**
     * @return a builder that starts from the given configuration, without looking at the default location
     */
    public static ConfigurationBuilder newInstance(Configuration configuration) {
        return new ConfigurationBuilder(configuration.getProperties());
    }

    public ConfigurationBuilder setProperty(String name, String value) {
        properties.setProperty(name, value);
        return this;
    }

    public Configuration build() {
        Properties copy = new Properties();
        copy.putAll(properties);
        return new Configuration(copy);
    }
}
