/*
 * Stand-in for the Bukkit API's JavaPlugin: the base of a plug-in's main class, with its name,
 * jar, data folder, logger, commands and the resources inside its jar. Its logger prints
 * "[LEVEL] [name] message".
 */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;

/** A plug-in written in Java. */
public abstract class JavaPlugin implements Plugin {

    private Server server;
    private File file;
    private File dataFolder;
    private Logger logger;

    /** Called by the server as it loads the plug-in. */
    public final void init(Server server, String name, File file, File dataFolder) {
        this.server = server;
        this.file = file;
        this.dataFolder = dataFolder;
        logger = Logger.getLogger(name);
        logger.setUseParentHandlers(false);
        if (logger.getHandlers().length == 0) {
            logger.addHandler(new Handler() {
                @Override
                public void publish(LogRecord record) {
                    Server.print("[" + record.getLevel() + "] [" + name + "] " + record.getMessage());
                }

                @Override
                public void flush() {
                }

                @Override
                public void close() {
                }
            });
        }
    }

    public void onEnable() {
    }

    public void onDisable() {
    }

    public Server getServer() {
        return server;
    }

    public Logger getLogger() {
        return logger;
    }

    public File getDataFolder() {
        return dataFolder;
    }

    protected File getFile() {
        return file;
    }

    public PluginCommand getCommand(String name) {
        return server.getCommand(name);
    }

    /** A file inside the plug-in's jar, or null. */
    public InputStream getResource(String name) {
        return getClass().getClassLoader().getResourceAsStream(name);
    }

    /** Copies a file of the jar into the data folder, unless it is there and {@code replace} is false. */
    public void saveResource(String name, boolean replace) {
        File to = new File(dataFolder, name);
        if (to.exists() && !replace) {
            return;
        }
        to.getParentFile().mkdirs();
        try (InputStream in = getResource(name)) {
            Files.copy(in, to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void saveDefaultConfig() {
        saveResource("config.yml", false);
    }
}
