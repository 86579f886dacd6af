/*
 * Makes extra jars usable by other code on the server by appending them to the system class
 * loader, through its addURL method looked up by reflection. The constructor looks up that method
 * and opens it for use. onLoad then reads the configured jar names and drops any that are missing,
 * are not regular files or lack a .jar suffix. It fetches the Kotlin and, if asked, Scala standard
 * libraries into the data folder when they are absent, and passes them and then each accepted jar
 * to the single-argument load. Both load overloads rely on the method field set by the
 * constructor.
 */
package com.lanvara.kotlinloader.bukkit;

import com.google.common.collect.Lists;
import com.google.common.io.ByteStreams;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class Loader extends JavaPlugin {

    /**
     * Jars from the "files" setting that passed every check in onLoad, kept in config order and
     * loaded after the standard libraries.
     */
    private List<File> files = Lists.newArrayList();
    private File kotlinJar, scalaJar;
    /**
     * A URL added to this loader is visible to every class resolved through the system class
     * loader, not only to this plugin.
     */
    private URLClassLoader classLoader = (URLClassLoader) ClassLoader.getSystemClassLoader();
    private Method method;

    public Loader() {
        try {
            // addURL is protected on URLClassLoader, so it is fetched reflectively and made
            // accessible. If the lookup fails, method stays null, and onLoad treats that as the
            // failure signal.
            method = URLClassLoader.class.getDeclaredMethod("addURL", URL.class);
            method.setAccessible(true);
        } catch (NoSuchMethodException e) {
            this.setEnabled(false);
        }
    }

    @Override
    public void onLoad() {
        // The plugin is never enabled yet during onLoad, so check the reflected method instead
        if (this.method == null) {
            this.getLogger().warning("Something went wrong. Disabling..");
            return;
        }

        if (!this.getDataFolder().exists()) {
            this.getDataFolder().mkdirs();
        }

        // Writes the bundled config only when none exists yet, so the reads below see the server
        // owner's edits.
        this.saveDefaultConfig();
        List<String> toSet = Lists.newArrayList();
        // Checks run in order existence, regular file, suffix. For example, an existing file
        // "lib/a.zip" passes the first two and is dropped by the third, while "A.JAR" passes
        // because the name is lowercased first.
        for (String f : this.getConfig().getStringList("files")) {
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
        // The in-memory "files" list now holds only the accepted names for the rest of this run.
        this.getConfig().set("files", toSet);
        boolean loadKotlin = this.getConfig().getBoolean("loadKotlin", true);
        boolean loadScala = this.getConfig().getBoolean("loadScala", false);

        // Standard libraries are added before the user jars, Kotlin first. With no keys set, only
        // Kotlin is loaded.
        if (loadKotlin) {
            this.kotlinJar = new File(this.getDataFolder(), "kotlin-stdlib.jar");
            // A "kotlinUrl" setting replaces the built-in download address.
            this.load(this.kotlinJar, this.getConfig().getString("kotlinUrl", "https://central.maven.org/maven2/org/jetbrains/kotlin/kotlin-stdlib/1.1.1/kotlin-stdlib-1.1.1.jar"));
        }
        if (loadScala) {
            this.scalaJar = new File(this.getDataFolder(), "scala-stdlib.jar");
            this.load(this.scalaJar, this.getConfig().getString("scalaUrl", "https://central.maven.org/maven2/org/scala-lang/scala-library/2.12.1/scala-library-2.12.1.jar"));
        }

        for (File file : this.files) {
            this.load(file);
        }
    }

    /**
     * Downloads only when the target file is absent, so an existing jar is reused as is. If the
     * address is malformed or the transfer fails, it returns without loading anything.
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
                // Deletes the partly written file so that a later start downloads it again instead
                // of loading a truncated jar.
                file.delete();
                this.getLogger().severe("No contact was to be made with Maven Central to download the jar.");
                return;
            }
            this.getLogger().info("Downloaded the jar.");
        }
        this.load(file);
    }

    /**
     * Adds the jar's file URL to the class loader's search path. A failure is logged and only this
     * jar is skipped, so the callers' loops carry on.
     */
    private void load(File file) {
        try {
            this.method.invoke(this.classLoader, file.toURI().toURL());
        } catch (IllegalAccessException | InvocationTargetException | MalformedURLException e) {
            this.getLogger().severe("Couldn't load " + file.getName() + "!");
            e.printStackTrace();
        }
    }


}
