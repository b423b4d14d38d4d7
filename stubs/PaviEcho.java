/*
 * Stand-in for a PAVI, the network service HttpTelnet relays to; not the real service.
 * Listens on localhost and sends back every byte it receives on each connection, until the
 * peer closes. Run: java stubs/PaviEcho.java [port]   (default 2323, as httptelnet.properties)
 */
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class PaviEcho {
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 2323;
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("PAVI stand-in echoing on localhost:" + port);
            while (true) {
                Socket socket = server.accept();
                new Thread(() -> echo(socket)).start();
            }
        }
    }

    static void echo(Socket socket) {
        try (Socket s = socket; InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream()) {
            byte[] buffer = new byte[4096];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
                out.flush();
            }
        } catch (Exception e) {
            System.out.println("connection ended: " + e);
        }
    }
}
