/*
 * Stand-in for the Bukkit API's exception for a settings file that is not valid YAML.
 */
package org.bukkit.configuration;

/** A settings file that could not be parsed. */
public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message) {
        super(message);
    }
}
