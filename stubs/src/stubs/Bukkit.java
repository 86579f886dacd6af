// Stand-in for a Bukkit server (none can be had here): loads each plugins/*.jar named by its plugin.yml and calls onLoad().
package stubs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Map;

import org.bukkit.plugin.java.JavaPlugin;
import org.yaml.snakeyaml.Yaml;

public class Bukkit {

    public static void main(String[] args) throws Exception {
        for (File jar : new File("plugins").listFiles((dir, name) -> name.endsWith(".jar"))) {
            // Each jar gets a plain URLClassLoader, not Bukkit's PluginClassLoader, and no
            // onEnable follows onLoad.
            URLClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, ClassLoader.getSystemClassLoader());
            Map<String, Object> description;
            try (InputStream in = loader.getResourceAsStream("plugin.yml")) {
                description = new Yaml().load(in);
            }
            JavaPlugin plugin = (JavaPlugin) loader.loadClass((String) description.get("main")).getDeclaredConstructor().newInstance();
            plugin.onLoad();
        }
        System.out.println("System class path: " + Arrays.toString(((URLClassLoader) ClassLoader.getSystemClassLoader()).getURLs()));
    }
}
