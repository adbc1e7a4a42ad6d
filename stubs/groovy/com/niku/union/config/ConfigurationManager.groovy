/*
 * Stand-in for the host's configuration manager: version and install directory from system properties.
 */
package com.niku.union.config

class ConfigurationManager {
    static final ConfigurationManager instance = new ConfigurationManager()
    Map resourceLocator = [installDir: System.getProperty('niku.home')]

    String getVersionProperty(String name) {
        return System.getProperty("ppm.${name}")
    }
}
