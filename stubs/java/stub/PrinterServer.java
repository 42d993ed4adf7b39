/*
 * A plain stand-in for the receipt printer, a device that isn't rebuilt here. It listens on loopback; on each connection the
 * app writes a check's text and ends its output, and the printer answers one line: "ready" to no text (the app's search),
 * "done" once the check is printed (printed() lists them), "failed" while it has no paper (setPaper(false)).
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PrinterServer {
    private final ServerSocket listener;
    private final List<String> printed = new CopyOnWriteArrayList<>();
    private volatile boolean paper = true;

    public PrinterServer(int port) throws IOException {
        listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        final Thread t = new Thread(this::acceptLoop, "printer-stub");
        t.setDaemon(true);
        t.start();
    }

    public int port() {
        return listener.getLocalPort();
    }

    /** The checks printed, oldest first. */
    public List<String> printed() {
        return new ArrayList<>(printed);
    }

    public void setPaper(boolean paper) {
        this.paper = paper;
    }

    public void stop() {
        try {
            listener.close();
        } catch (IOException ignored) { }
    }

    private void acceptLoop() {
        while (!listener.isClosed()) {
            try (Socket s = listener.accept()) {
                final InputStream in = s.getInputStream();
                final ByteArrayOutputStream text = new ByteArrayOutputStream();
                final byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) text.write(buffer, 0, n);
                final String check = new String(text.toByteArray(), StandardCharsets.UTF_8);
                final String answer = check.isEmpty() ? "ready" : paper ? "done" : "failed";
                if (answer.equals("done")) printed.add(check);
                final OutputStream out = s.getOutputStream();
                out.write((answer + "\n").getBytes(StandardCharsets.UTF_8));
                out.flush();
            } catch (IOException e) {
                if (!listener.isClosed()) System.err.println("printer stub: " + e);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        final PrinterServer printer = new PrinterServer(args.length == 2 && args[0].equals("--port") ? Integer.parseInt(args[1]) : 0);
        System.out.println("PrinterServer listening on 127.0.0.1:" + printer.port());
        Thread.currentThread().join();
    }
}
