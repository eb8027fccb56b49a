/*
 * Starts the stub stream server as a separate Java process and blocks until its port accepts a
 * connection, failing if the process dies or a minute passes. Tests hold it in try-with-resources,
 * so close ends the process and waits for it to exit. url and get build and send plain HTTP
 * requests to it.
 */
package com.tellera.radio.guatemala;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

/**
 * Runs stubs/StreamServer.java as the README starts it, on the given port.
 */
final class StubServer implements AutoCloseable {
    /** The port of the station data in res/values/arrays.xml. */
    static final int DATA_PORT = 8777;

    final int port;
    private final Process process;

    StubServer(int port, String... filesDir) throws Exception {
        this.port = port;
        // The source file is run with the test JVM's own java launcher; any extra arguments become
        // the files directory.
        ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StreamServer.java", String.valueOf(port));
        for (String dir : filesDir) {
            builder.command().add(dir);
        }
        // Output and errors go to one log file under target, which must already exist.
        this.process = builder.redirectErrorStream(true).redirectOutput(new File("target/stub-server.log")).start();
        long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            try (Socket socket = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                // A dead process ends the wait at once rather than after the full minute.
                if (!this.process.isAlive() || System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("stub server did not start on " + port);
                }
                Thread.sleep(100);
            }
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String url(String path) {
        return "http://localhost:" + this.port + path;
    }

    String get(String path) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(this.url(path)).openConnection();
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes(), "UTF-8");
        }
    }

    @Override
    public void close() throws InterruptedException {
        this.process.destroy();
        this.process.waitFor();
    }
}
