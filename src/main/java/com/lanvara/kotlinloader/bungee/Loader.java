/*
 * Proxy-side counterpart of the loader: it appends the Kotlin, optionally the Scala, and
 * user-listed jars to the system class loader through a reflected addURL. The constructor resolves
 * that method and records failure in the enabled flag, which onLoad checks first. onLoad copies
 * the bundled config.yml into the data folder when none exists and parses it as YAML. It then
 * filters the "files" list to existing regular .jar files, downloads missing standard libraries,
 * and loads them followed by the user jars. A config parse error stops onLoad before any jar is
 * added.
 */
package com.lanvara.kotlinloader.bungee;

import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.ArrayList;
import java.util.List;

import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;

public class Loader extends Plugin {

    /**
     * User jars that passed the checks, loaded last in config order.
     */
    private List<File> files = new ArrayList<>();
    private File kotlinJar, scalaJar;
    /**
     * Jars added to this loader become visible to all classes resolved through the system class
     * loader.
     */
    private URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
    private Method method;
    /**
     * Set to false by the constructor when addURL cannot be found. Only onLoad reads it.
     */
    private boolean enabled = true;

    public Loader() {
        try {
            // addURL is protected, so reflection plus setAccessible is needed to call it from
            // outside the class.
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            this.enabled = false;
        }
    }

    @Override
    public void onLoad() {
        if (!this.enabled) {
            this.getLogger().warning("Something went wrong. Disabling..");
            return;
        }

        if (!this.getDataFolder().exists()) {
            this.getDataFolder().mkdirs();
        }

        // The proxy API has no default-config helper, so the bundled file is copied by hand when
        // absent.
        final File configFile = new File(this.getDataFolder(), "config.yml");
        if (!configFile.exists()) {
            this.ExportResource("/config.yml");
        }

        final Configuration configuration;
        try {
            // If this read fails, nothing is loaded, not even the standard libraries.
            configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(configFile);
        } catch (IOException e) {
            this.getLogger().severe("Couldn't load config!");
            e.printStackTrace();
            return;
        }
        List<String> toSet = new ArrayList<>();
        // For example, an entry "x.jar" that does not exist is skipped at the first check, and
        // "Y.Jar" passes the suffix check because the name is lowercased.
        for (String f : configuration.getStringList("files")) {
            File file = new File(this.getDataFolder(), f);
            if (!file.exists()) {
                this.getLogger().info(f + " doesn't exist in the data folder. Did you actually download it and put it there?");
                continue;
            }
            if (!file.isFile()) {
                this.getLogger().info(f + " is a directory and not a jar file.");
                continue;
            }
            if (!f.toLowerCase().endsWith(".jar")) {
                this.getLogger().info(f + " doesn't end with .jar. Did you unzip the file or is it purely not a file for this?");
                continue;
            }
            toSet.add(f);
            this.files.add(file);
        }
        // The change is made only to the parsed Configuration object.
        configuration.set("files", toSet);
        boolean loadKotlin = configuration.getBoolean("loadKotlin", true);
        boolean loadScala = configuration.getBoolean("loadScala", false);

        // The defaults give Kotlin on and Scala off. The address keys "kotlinUrl" and "scalaUrl"
        // override the built-in download locations.
        if (loadKotlin) {
            this.kotlinJar = new File(this.getDataFolder(), "kotlin-stdlib.jar");
            this.load(this.kotlinJar, configuration.getString("kotlinUrl", "https://central.maven.org/maven2/org/jetbrains/kotlin/kotlin-stdlib/1.1.1/kotlin-stdlib-1.1.1.jar"));
        }
        if (loadScala) {
            this.scalaJar = new File(this.getDataFolder(), "scala-stdlib.jar");
            this.load(this.scalaJar, configuration.getString("scalaUrl", "https://central.maven.org/maven2/org/scala-lang/scala-library/2.12.1/scala-library-2.12.1.jar"));
        }

        for (File file : this.files) {
            this.load(file);
        }
    }

    /**
     * Downloads only when the target is absent, then adds the jar. A malformed address or an I/O
     * error returns early, and a partial file is deleted so a later start retries.
     */
    private void load(File file, String download) {
        if (!file.exists()) {
            final URL url;
            try {
                url = new URL(download);
            } catch (MalformedURLException ex) {
                getLogger().severe("No contact was to be made with Maven Central to download the jar.");
                return;
            }
            try (InputStream stream = url.openStream(); ReadableByteChannel channel = Channels.newChannel(stream); FileOutputStream out = new FileOutputStream(file)) {
                ByteStreams.copy(channel, out.getChannel());
            } catch (IOException e) {
                file.delete();
                this.getLogger().severe("No contact was to be made with Maven Central to download the jar.");
                return;
            }
            this.getLogger().info("Downloaded the jar.");
        }
        this.load(file);
    }

    /**
     * Appends the jar's URL through the reflected method. Errors are logged, and the caller moves
     * on to the next jar.
     */
    private void load(File file) {
        try {
            this.method.invoke(this.classLoader, file.toURI().toURL());
        } catch (IllegalAccessException | InvocationTargetException | MalformedURLException e) {
            this.getLogger().severe("Couldn't load " + file.getName() + "!");
            e.printStackTrace();
        }
    }

    /**
     * Copies a classpath resource to the same relative path inside the data folder, 4096 bytes at
     * a time, until read returns zero or less. Any exception, including a missing resource, ends
     * the copy silently.
     */
    private void ExportResource(String resourceName) {
        final File folder = getDataFolder();
        try (// Reads the resource packaged with this class
             InputStream resStreamIn = this.getClass().getResourceAsStream(resourceName); // Where to save the resource
             OutputStream resStreamOut = new FileOutputStream(new File(folder, resourceName))) {
            if (resStreamIn == null) {
                throw new Exception("Cannot get resource \"" + resourceName + "\" from Jar file.");
            }
            int readBytes;
            byte[] buffer = new byte[4096];
            // Copy the resource into the data folder
            while ((readBytes = resStreamIn.read(buffer)) > 0) {
                resStreamOut.write(buffer, 0, readBytes);
            }
        } catch (Exception ex) {
        }
    }


}
