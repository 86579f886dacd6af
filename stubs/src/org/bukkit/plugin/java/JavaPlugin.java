// Stand-in for the Bukkit API's JavaPlugin (no Bukkit artifact is served here): only the members the plug-in calls.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Map;
import java.util.logging.Logger;

import org.bukkit.configuration.file.FileConfiguration;
import org.yaml.snakeyaml.Yaml;

public abstract class JavaPlugin {

    private final String name;
    private FileConfiguration config;

    public JavaPlugin() {
        try (InputStream in = this.getClass().getResourceAsStream("/plugin.yml")) {
            this.name = (String) new Yaml().<Map<String, Object>>load(in).get("name");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void onLoad() {
    }

    public Logger getLogger() {
        return Logger.getLogger(this.name);
    }

    public File getDataFolder() {
        return new File("plugins", this.name);
    }

    public void saveDefaultConfig() {
        File file = new File(this.getDataFolder(), "config.yml");
        if (file.exists()) {
            return;
        }
        try (InputStream in = this.getClass().getResourceAsStream("/config.yml")) {
            // Bukkit's saveResource creates a missing data folder first; this copy does not.
            Files.copy(in, file.toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileConfiguration getConfig() {
        if (this.config == null) {
            this.config = new FileConfiguration(new File(this.getDataFolder(), "config.yml"));
        }
        return this.config;
    }

    /**
     * Empty here, whereas Bukkit's setEnabled calls onEnable or onDisable.
     */
    public void setEnabled(boolean enabled) {
    }
}
