// Stand-in for the Paper API (not a Minecraft server): only the members IxviVia calls. Written in
// Java so that loadConfiguration is a static method, as the plug-in's jar calls it on Paper.
package org.bukkit.configuration.file;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.util.Map;
import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

public class YamlConfiguration extends FileConfiguration {

    @Override
    public void save(File file) throws IOException {
        DumperOptions options = new DumperOptions();
        options.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
        Files.writeString(file.toPath(), new Yaml(options).dump(getRoot()));
    }

    /** A missing or empty file gives an empty configuration. */
    public static YamlConfiguration loadConfiguration(File file) {
        YamlConfiguration config = new YamlConfiguration();
        if (!file.exists()) return config;
        try (Reader reader = Files.newBufferedReader(file.toPath())) {
            Map<String, Object> root = new Yaml().load(reader);
            if (root != null) config.setRoot(root);
        } catch (IOException ex) {
            // Throws here; Bukkit's version logs read errors and returns an empty configuration.
            throw new IllegalStateException("Cannot load " + file, ex);
        }
        return config;
    }
}
