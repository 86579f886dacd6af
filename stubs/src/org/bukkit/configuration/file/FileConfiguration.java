// Stand-in for the Bukkit API's FileConfiguration (no Bukkit artifact is served here): top-level keys of a YAML file.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {

    private final Map<String, Object> values = new HashMap<>();

    public FileConfiguration(File file) {
        if (!file.exists()) {
            return;
        }
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> loaded = new Yaml().load(reader);
            if (loaded != null) {
                this.values.putAll(loaded);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public List<String> getStringList(String path) {
        List<String> list = new ArrayList<>();
        Object value = this.values.get(path);
        if (value instanceof List) {
            // Every item, null included, becomes text here; Bukkit's getStringList keeps only
            // strings and primitive wrappers.
            for (Object item : (List<?>) value) {
                list.add(String.valueOf(item));
            }
        }
        return list;
    }

    public void set(String path, Object value) {
        this.values.put(path, value);
    }

    public boolean getBoolean(String path, boolean def) {
        Object value = this.values.get(path);
        return value instanceof Boolean ? (Boolean) value : def;
    }

    public String getString(String path, String def) {
        Object value = this.values.get(path);
        return value != null ? String.valueOf(value) : def;
    }
}
