package com.raldetia.portal;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * Starts and stops the portal stand-in as its own JVM process for the host and the tests. The
 * build's surefire settings hand in portal.classpath, portal.keystore and portal.password. The pid
 * is kept in a system property, so a start from another Robolectric sandbox still replaces it.
 */
public final class Portal {
    private Portal() {}

    /** Replaces any running stand-in with a fresh one, so each caller starts from the seed. */
    public static synchronized void start() throws Exception {
        stop();
        Process process = new ProcessBuilder(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("portal.classpath"), PortalStandIn.class.getName(),
                System.getProperty("portal.keystore"), System.getProperty("portal.password"))
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.INHERIT).start();
        System.setProperty("portal.pid", String.valueOf(process.pid()));
        Runtime.getRuntime().addShutdownHook(new Thread(process::destroyForcibly));
        for (long until = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < until; Thread.sleep(100)) {
            if (!process.isAlive()) throw new IllegalStateException("The portal stand-in could not start (is port 443 taken?).");
            try (Socket probe = new Socket()) {
                probe.connect(new InetSocketAddress("127.0.0.1", 443), 200);
                return;
            } catch (Exception notYet) {
                // Still starting.
            }
        }
        throw new IllegalStateException("The portal stand-in did not answer on 127.0.0.1:443.");
    }

    public static synchronized void stop() throws Exception {
        String pid = System.getProperty("portal.pid");
        if (pid == null) return;
        System.clearProperty("portal.pid");
        ProcessHandle handle = ProcessHandle.of(Long.parseLong(pid)).orElse(null);
        if (handle == null) return;
        handle.destroy();
        handle.onExit().get();
    }

    /** The mail and pushes the portal would have sent, as ../shared/API.md's outbox gives them. */
    public static JSONObject outbox() throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(PortalStandIn.HOST + "stub-outbox").openConnection();
        try (InputStream input = connection.getInputStream()) {
            return new JSONObject(new String(input.readAllBytes(), StandardCharsets.UTF_8));
        } finally {
            connection.disconnect();
        }
    }

    /** The newest link mailed to that address. */
    public static String lastLink(String email) throws Exception {
        String link = null;
        org.json.JSONArray mail = outbox().getJSONArray("mail");
        for (int i = 0; i < mail.length(); i++)
            if (mail.getJSONObject(i).getString("to").equals(email)) link = mail.getJSONObject(i).getString("link");
        if (link == null) throw new IllegalStateException("No mail for " + email);
        return link;
    }
}
