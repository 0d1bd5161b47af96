// RenteNo's stand-in for the Paper server API.
package org.bukkit.configuration.file;

import java.io.*;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {
    // A missing or bad file gives an empty configuration.
    @SuppressWarnings("unchecked")
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        try (Reader r = Files.newBufferedReader(file.toPath())) {
            if (new Yaml().load(r) instanceof Map<?, ?> m) config.root = (Map<String, Object>) m;
        } catch (Exception e) {
            // empty
        }
        return config;
    }
}
