/* Stand-in for the platform's tools library (not available here): written from the runner's calls, over the MongoDB metadata store. */
package milerix.tools.config;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;

/**
 * The platform's settings: the file named by the system property iw.conf, else
 * conf/conf.properties, read once.
 */
public class IWConf {

    private static PropertiesConfiguration config;

    public static synchronized PropertiesConfiguration getConfig() {
        if (config == null) {
            try {
                config = new PropertiesConfiguration(System.getProperty("iw.conf", "conf/conf.properties"));
            } catch (ConfigurationException e) {
                throw new IllegalStateException("Cannot read the platform settings", e);
            }
        }
        return config;
    }
}
