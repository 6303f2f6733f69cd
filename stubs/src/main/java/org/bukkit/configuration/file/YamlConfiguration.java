/*
 * Stand-in for the Bukkit API's YAML settings, over SnakeYAML: values are read by dotted paths
 * into nested sections, and a path that the file lacks is read from its defaults.
 */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Map;

import org.bukkit.configuration.InvalidConfigurationException;
import org.yaml.snakeyaml.Yaml;
import org.yaml.snakeyaml.error.YAMLException;

/** Settings read from YAML. */
public class YamlConfiguration {

    private Map<?, ?> values = Map.of();
    private YamlConfiguration defaults;

    /** Reads a file; a missing one throws IOException, broken YAML the parser's message. */
    public void load(File file) throws IOException, InvalidConfigurationException {
        parse(Files.readString(file.toPath()));
    }

    private void parse(String text) throws InvalidConfigurationException {
        try {
            Object read = new Yaml().load(text);
            values = read == null ? Map.of() : (Map<?, ?>) read;
        } catch (YAMLException | ClassCastException e) {
            throw new InvalidConfigurationException(e.getMessage());
        }
    }

    /** The settings in a file; empty when it cannot be read. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            config.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // Left empty, as the server only logs it.
        }
        return config;
    }

    /** The settings a reader gives; empty when they cannot be read. */
    public static YamlConfiguration loadConfiguration(Reader reader) {
        YamlConfiguration config = new YamlConfiguration();
        try {
            StringWriter text = new StringWriter();
            reader.transferTo(text);
            config.parse(text.toString());
        } catch (IOException | InvalidConfigurationException e) {
            // Left empty.
        }
        return config;
    }

    public void setDefaults(YamlConfiguration defaults) {
        this.defaults = defaults;
    }

    public String getString(String path) {
        return getString(path, null);
    }

    public String getString(String path, String def) {
        Object value = get(path);
        return value == null || value instanceof Map ? def : String.valueOf(value);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    private Object get(String path) {
        Object value = values;
        for (String key : path.split("\\.")) {
            value = value instanceof Map ? ((Map<?, ?>) value).get(key) : null;
        }
        return value == null && defaults != null ? defaults.get(path) : value;
    }
}
