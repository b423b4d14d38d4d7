package com.welvedor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.nio.file.Files;
import java.util.Properties;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * HttpTelnet as web.xml declares it, in Jetty, with this test as the PAVI at the address that
 * httptelnet.properties names.
 */
public class HttpTelnetTest {

    // Shadows the main httptelnet.properties on the classpath, which is read on every POST.
    static final File OVERRIDE = new File("target/test-classes/httptelnet.properties");

    static Server server;
    static String url;
    static int paviPort;
    static String startLog;

    @BeforeClass
    public static void start() throws Exception {
        OVERRIDE.delete();
        Properties properties = new Properties();
        properties.load(HttpTelnetTest.class.getResourceAsStream("/httptelnet.properties"));
        paviPort = Integer.parseInt(properties.getProperty("pavi").split(":")[1]);

        server = new Server(0);
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        startLog = captureStdout(() -> {
            try {
                server.start();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        url = "http://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/pavi.tel";
    }

    @AfterClass
    public static void stop() throws Exception {
        server.stop();
    }

    @After
    public void dropOverride() {
        OVERRIDE.delete();
    }

    static String captureStdout(Runnable action) {
        PrintStream stdout = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        System.setOut(new PrintStream(out, true));
        try {
            action.run();
        } finally {
            System.setOut(stdout);
        }
        return out.toString();
    }

    static HttpURLConnection post(String cookie, int verb, String data) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setReadTimeout(5000);
        connection.setDoOutput(true);
        if (cookie != null) connection.setRequestProperty("Cookie", cookie);
        connection.getOutputStream().write(verb);
        connection.getOutputStream().write(data.getBytes());
        return connection;
    }

    static String read(InputStream in, int length) throws IOException {
        return new String(in.readNBytes(length));
    }

    static String body(HttpURLConnection connection) throws IOException {
        return new String(connection.getInputStream().readAllBytes());
    }

    @Test
    public void startLogsItsBannerWithTheBuildVersion() {
        assertTrue(startLog, startLog.contains("Build version : " + buildVer.number()));
        assertTrue(buildVer.number(), buildVer.number().matches("\\d+\\.\\d+.*"));
    }

    @Test
    public void getIsRefused() throws IOException {
        HttpURLConnection get = (HttpURLConnection) new URL(url).openConnection();
        assertTrue(body(get).contains("<h1>HttpTelnet error</h1>\n<p>The method GET is not allowed!"));
        assertEquals("text/html", get.getContentType());
    }

    @Test(timeout = 20000)
    public void relaysBothWaysInOneSessionUntilClosed() throws IOException {
        assertEquals("an unreachable PAVI", 502, post(null, 0x03, "").getResponseCode());
        try (ServerSocket pavi = new ServerSocket(paviPort, 1, InetAddress.getLoopbackAddress())) {
            HttpURLConnection session = post(null, 0x06, "");
            assertEquals("", body(session));
            String cookie = session.getHeaderField("Set-Cookie").split(";")[0];

            InputStream relay = post(cookie, 0x03, "").getInputStream();
            assertEquals("connecting ...", read(relay, 14));
            try (Socket peer = pavi.accept()) {
                String data = "hello".repeat(1000);
                assertEquals("", body(post(cookie, 0x02, data)));
                assertEquals(data, read(peer.getInputStream(), data.length()));
                peer.getOutputStream().write("world".getBytes());
                assertEquals("world", read(relay, 5));

                assertEquals(200, post(cookie, 0x04, "").getResponseCode());
                assertEquals(-1, peer.getInputStream().read());
                assertEquals(-1, relay.read());
            }
        }
    }

    @Test(timeout = 20000)
    public void aClientDisconnectClosesThePaviSocket() throws IOException {
        try (ServerSocket pavi = new ServerSocket(paviPort, 1, InetAddress.getLoopbackAddress())) {
            HttpURLConnection open = post(null, 0x03, "");
            assertEquals("connecting ...", read(open.getInputStream(), 14));
            try (Socket peer = pavi.accept()) {
                open.disconnect();
                peer.setSoTimeout(100);
                // Data from the PAVI lets the servlet see the client gone; then its socket ends.
                while (true) {
                    try {
                        peer.getOutputStream().write('x');
                        if (peer.getInputStream().read() == -1) break;
                    } catch (SocketTimeoutException e) {
                    } catch (IOException e) {
                        break;
                    }
                }
            }
        }
    }

    @Test(timeout = 20000)
    public void loadBalancingAddressIsAnsweredUnlessItHoldsAnInvalidChar() throws IOException {
        Files.write(OVERRIDE.toPath(), (new String(Files.readAllBytes(new File("target/classes/httptelnet.properties").toPath()))
                + "\nLoadBalancingAddress=gw2.localhost:8080\n").getBytes());
        HttpURLConnection address = post(null, 0x05, "");
        assertEquals("gw2.localhost:8080", body(address));
        assertEquals("gw2.localhost:8080", address.getHeaderField("LoadBalancingAddress"));

        try (ServerSocket pavi = new ServerSocket(paviPort, 1, InetAddress.getLoopbackAddress())) {
            HttpURLConnection open = post(null, 0x07, "");
            assertEquals("connecting ...", read(open.getInputStream(), 14));
            assertEquals("gw2.localhost:8080", open.getHeaderField("LoadBalancingAddress"));
            pavi.accept().close();
            assertEquals(-1, open.getInputStream().read());
        }

        Files.write(OVERRIDE.toPath(), "InvalidChars=@\nLoadBalancingAddress=user@gw2\n".getBytes());
        address = post(null, 0x05, "");
        assertEquals("", body(address));
        assertEquals("", address.getHeaderField("LoadBalancingAddress"));
    }

    @Test
    public void keepAliveAnswersEmptyAndUnknownVerbIsAnError() throws IOException {
        HttpURLConnection keepAlive = post(null, 0x08, "\u0001");
        assertEquals("", body(keepAlive));
        assertEquals("no-cache", keepAlive.getHeaderField("Cache-Control"));
        assertEquals("0", keepAlive.getHeaderField("Content-Length"));

        String log = captureStdout(() -> {
            try {
                assertEquals(200, post(null, 0x09, "").getResponseCode());
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        });
        assertTrue(log, log.contains("[ERROR]") && log.contains("Unknown Javelin request ('\t')"));
    }
}
