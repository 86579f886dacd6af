/*
 * Runs the built plug-in jar under each host stub in a temporary folder and checks the files, log
 * lines and system class path that one start leaves. Each test calls data() to lay out plugins/
 * and the data folder, may seed config.yml and jars there, then calls start(host) for the merged
 * output. Assertions then use count() for log lines and classPath() for the exact class-path line
 * that the host prints.
 */
package com.lanvara.kotlinloader;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/** Starts each host as README does, in a folder whose plugins/ holds the built jar, and reads what it leaves. */
class LoaderIT {

    private static final String DOWNLOAD_FAILED = "No contact was to be made with Maven Central to download the jar.";

    @TempDir
    Path dir;

    private Path data() throws Exception {
        Path data = this.dir.resolve("plugins/KotlinLoader");
        Files.createDirectories(data);
        // Takes the jar the build left under target/, so packaging must run before this test;
        // Files.copy throws if the jar is absent.
        Files.copy(Path.of("target/kotlinloader-1.0.jar"), this.dir.resolve("plugins/kotlinloader-1.0.jar"));
        return data;
    }

    private String start(String host) throws Exception {
        // The script path is made absolute because the working directory becomes the temp folder,
        // where a relative path would not resolve.
        Process process = new ProcessBuilder(new File("stubs/start").getAbsolutePath(), host)
                .directory(this.dir.toFile()).redirectErrorStream(true).start();
        // Reading all output before waitFor stops the child from blocking on a full pipe; stderr
        // is merged so log lines and traces land here too.
        String output = new String(process.getInputStream().readAllBytes());
        assertEquals(0, process.waitFor(), output);
        // Any line containing Exception fails the run even on exit code 0, so expected failures
        // must be logged without stack traces.
        assertFalse(output.contains("Exception"), output);
        return output;
    }

    private static String classPath(Path... jars) throws Exception {
        String[] urls = new String[jars.length];
        for (int i = 0; i < jars.length; i++) {
            urls[i] = jars[i].toUri().toURL().toString();
        }
        // The tests look for this whole bracketed list, so the host's URLs must be exactly these
        // jars, in this order, with no others.
        return "System class path: " + Arrays.toString(urls);
    }

    private static long count(String output, String message) {
        return output.lines().filter(line -> line.contains(message)).count();
    }

    @ParameterizedTest
    @ValueSource(strings = {"Bukkit", "Bungee"})
    void firstStartWritesTheDefaultConfigAndKeepsAPresentJar(String host) throws Exception {
        Path data = this.data();
        // One byte already in place: the start must keep it unchanged rather than download Kotlin
        // again.
        Path kotlin = Files.write(data.resolve("kotlin-stdlib.jar"), new byte[]{1});
        String output = this.start(host);
        // With no config.yml present, the bundled default must be copied byte for byte, and it
        // must enable Kotlin, since the jar is expected on the class path.
        assertEquals(Files.readString(Path.of("src/main/resources/config.yml")), Files.readString(data.resolve("config.yml")));
        assertEquals(0, count(output, "Downloaded the jar."), output);
        assertArrayEquals(new byte[]{1}, Files.readAllBytes(kotlin));
        assertTrue(output.contains(classPath(kotlin)), output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Bukkit", "Bungee"})
    void downloadsBothLibrariesAndAddsOnlyValidListedJars(String host) throws Exception {
        Path data = this.data();
        Path served = Files.createDirectories(this.dir.resolve("served"));
        Path kotlinServed = Files.write(served.resolve("kotlin.jar"), "kotlin bytes".getBytes());
        Path scalaServed = Files.write(served.resolve("scala.jar"), "scala bytes".getBytes());
        Path valid = Files.write(data.resolve("valid.jar"), new byte[]{2});
        // A directory whose name ends in .jar passes the suffix check, so it must be rejected by a
        // separate test.
        Files.createDirectories(data.resolve("folder.jar"));
        Files.write(data.resolve("notes.txt"), new byte[]{3});
        Files.writeString(data.resolve("config.yml"), "files: [valid.jar, missing.jar, folder.jar, notes.txt]\n"
                + "loadKotlin: true\nloadScala: true\nkotlinUrl: " + kotlinServed.toUri() + "\nscalaUrl: " + scalaServed.toUri() + "\n");
        String output = this.start(host);
        assertEquals("kotlin bytes", Files.readString(data.resolve("kotlin-stdlib.jar")));
        assertEquals("scala bytes", Files.readString(data.resolve("scala-stdlib.jar")));
        assertEquals(2, count(output, "Downloaded the jar."), output);
        assertEquals(1, count(output, "missing.jar doesn't exist in the data folder."), output);
        assertEquals(1, count(output, "folder.jar is a directory and not a jar file."), output);
        assertEquals(1, count(output, "notes.txt doesn't end with .jar."), output);
        // Both downloaded jars come before valid.jar, and the three rejected entries must not
        // appear.
        assertTrue(output.contains(classPath(data.resolve("kotlin-stdlib.jar"), data.resolve("scala-stdlib.jar"), valid)), output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Bukkit", "Bungee"})
    void aFailedDownloadIsReportedAndLoadingGoesOn(String host) throws Exception {
        Path data = this.data();
        Path valid = Files.write(data.resolve("valid.jar"), new byte[]{2});
        // Kotlin points at a file that is never created and Scala at text that is no URL, giving
        // two distinct failures.
        Files.writeString(data.resolve("config.yml"), "files: [valid.jar]\nloadKotlin: true\nloadScala: true\n"
                + "kotlinUrl: " + this.dir.resolve("absent.jar").toUri() + "\nscalaUrl: 'not a url'\n");
        String output = this.start(host);
        assertEquals(2, count(output, DOWNLOAD_FAILED), output);
        // A failed download must leave no jar, or a later start would keep it as present, as in
        // the first test.
        assertFalse(Files.exists(data.resolve("kotlin-stdlib.jar")));
        assertFalse(Files.exists(data.resolve("scala-stdlib.jar")));
        assertTrue(output.contains(classPath(valid)), output);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Bukkit", "Bungee"})
    void aDownloadCutOffPartwayLeavesNoJar(String host) throws Exception {
        Path data = this.data();
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                try (Socket socket = server.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    while (!request.readLine().isEmpty()) {
                    }
                    // Content-Length promises 16 bytes, but only the 6 bytes of kotlin are sent,
                    // so the body ends short.
                    socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 16\r\n\r\nkotlin".getBytes());
                    // Waiting until the target file exists makes the cut fall during the download
                    // rather than before it.
                    while (!Files.exists(data.resolve("kotlin-stdlib.jar"))) {
                        Thread.sleep(10);
                    }
                    // Linger 0 makes close send a reset, so the client gets an error instead of a
                    // normal end of stream.
                    socket.setSoLinger(true, 0);
                } catch (IOException | InterruptedException ignored) {
                }
            }).start();
            Files.writeString(data.resolve("config.yml"), "files: []\nloadKotlin: true\nkotlinUrl: http://localhost:" + server.getLocalPort() + "/kotlin.jar\n");
            String output = this.start(host);
            assertEquals(1, count(output, DOWNLOAD_FAILED), output);
            // The partly written kotlin-stdlib.jar must be removed after the failure.
            assertFalse(Files.exists(data.resolve("kotlin-stdlib.jar")), output);
        }
    }
}
