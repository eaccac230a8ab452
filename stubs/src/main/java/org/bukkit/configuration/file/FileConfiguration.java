// Stand-in for the Bukkit API: only the members AdminBuddy calls.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class FileConfiguration {
    private Object root;

    public FileConfiguration(File file) {
        if (!file.isFile()) {
            return;
        }
        try (InputStream in = new FileInputStream(file)) {
            root = new Yaml().load(in);
        } catch (IOException e) {
            // A read error throws here; Bukkit's YamlConfiguration.loadConfiguration logs it and
            // returns an empty configuration.
            throw new UncheckedIOException(e);
        }
    }

    public int getInt(String path, int def) {
        Object node = root;
        for (String key : path.split("\\.")) {
            if (!(node instanceof Map)) {
                return def;
            }
            node = ((Map<?, ?>) node).get(key);
        }
        return node instanceof Number ? ((Number) node).intValue() : def;
    }
}
