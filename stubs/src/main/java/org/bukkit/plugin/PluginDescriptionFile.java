// RenteNo's stand-in for the Paper server API.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.Map;
import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<?, ?> yaml;

    public PluginDescriptionFile(InputStream in) { yaml = new Yaml().load(in) instanceof Map<?, ?> m ? m : Map.of(); }

    /**
     * Missing keys give "null" here; Bukkit rejects such files.
     */
    public String getName() { return String.valueOf(yaml.get("name")); }
    public String getMain() { return String.valueOf(yaml.get("main")); }
    public String getVersion() { return String.valueOf(yaml.get("version")); }
    public Map<?, ?> getCommands() { return yaml.get("commands") instanceof Map<?, ?> m ? m : Map.of(); }
}
