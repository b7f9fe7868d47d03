// Stand-in for the Bukkit server API (not a real server): the parts of plugin.yml that are read.
package org.bukkit.plugin;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

public class PluginDescriptionFile {
    private final Map<String, Object> yaml;

    public PluginDescriptionFile(InputStream stream) {
        yaml = new Yaml().load(stream);
    }

    public String getName() {
        return String.valueOf(yaml.get("name"));
    }

    public String getVersion() {
        return String.valueOf(yaml.get("version"));
    }

    public String getMain() {
        return String.valueOf(yaml.get("main"));
    }

    /** Each command's name with its aliases. */
    @SuppressWarnings("unchecked")
    public Map<String, List<String>> getCommands() {
        Map<String, List<String>> commands = new LinkedHashMap<>();
        ((Map<String, Map<String, Object>>) yaml.getOrDefault("commands", Map.of())).forEach((name, command) ->
                commands.put(name, command == null ? List.of() : (List<String>) command.getOrDefault("aliases", List.of())));
        return commands;
    }
}
