// Stand-in for the house-ad server (https://paste.example/raw/...), which is outside and cannot be
// reached here. A small HTTP server on this machine that serves the four replies the app's update
// check asks for, and the image the "image" reply points to:
//   /raw/version  the ad's version number (text)
//   /raw/flag     the flag reply (text; the app downloads when it does not read "true")
//   /raw/text     the ad's text
//   /raw/image    the URL of the ad's image (this server's /house-ad.png)
//   /house-ad.png the image (PNG bytes)
// The app is pointed here with NativeAdDetails.serverBase = server.getBaseUrl() (tests) or the
// system property -DhouseAd.server=http://127.0.0.1:PORT (runs); the URLs in the code stay as written.
// Run alone: java -cp target/classes houseads.HouseAdServer [port] [version] [flag] [text]
package houseads;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public final class HouseAdServer {
    private volatile String version;
    private volatile String flag;
    private volatile String text;
    private volatile byte[] image;
    private volatile boolean failing;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;

    public HouseAdServer(String version, String flag, String text, byte[] image) {
        this.version = version;
        this.flag = flag;
        this.text = text;
        this.image = image;
    }

    /** Starts on 127.0.0.1; port 0 picks a free port. Returns the base URL. */
    public synchronized String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setImage(byte[] image) {
        this.image = image;
    }

    /** While set, every request gets a 500 reply (a failed fetch). */
    public void setFailing(boolean failing) {
        this.failing = failing;
    }

    /** Number of requests answered so far. */
    public int getRequestCount() {
        return requests.get();
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.incrementAndGet();
        String path = exchange.getRequestURI().getPath();
        byte[] body = null;
        String type = "text/plain; charset=utf-8";
        if (!failing) {
            switch (path) {
                case "/raw/version": body = utf8(version); break;
                case "/raw/flag": body = utf8(flag); break;
                case "/raw/text": body = utf8(text); break;
                case "/raw/image": body = utf8(getBaseUrl() + "/house-ad.png"); break;
                case "/house-ad.png": body = image; type = "image/png"; break;
                default: break;
            }
        }
        int status = failing ? 500 : body == null ? 404 : 200;
        if (body == null) {
            body = new byte[0];
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] utf8(String s) {
        return s == null ? null : s.getBytes(StandardCharsets.UTF_8);
    }

    /** A size x size PNG of one opaque colour (0xRRGGBB). */
    public static byte[] solidPng(int size, int rgb) {
        try {
            ByteArrayOutputStream raw = new ByteArrayOutputStream();
            try (DeflaterOutputStream z = new DeflaterOutputStream(raw)) {
                for (int y = 0; y < size; y++) {
                    z.write(0);
                    for (int x = 0; x < size; x++) {
                        z.write(rgb >> 16 & 0xff);
                        z.write(rgb >> 8 & 0xff);
                        z.write(rgb & 0xff);
                    }
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            byte[] header = new byte[13];
            putInt(header, 0, size);
            putInt(header, 4, size);
            header[8] = 8; // bit depth
            header[9] = 2; // colour type: RGB
            chunk(png, "IHDR", header);
            chunk(png, "IDAT", raw.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        byte[] len = new byte[4];
        putInt(len, 0, data.length);
        out.write(len);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        out.write(t);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        byte[] c = new byte[4];
        putInt(c, 0, (int) crc.getValue());
        out.write(c);
    }

    private static void putInt(byte[] b, int off, int v) {
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        String version = args.length > 1 ? args[1] : "1";
        String flag = args.length > 2 ? args[2] : "false";
        String text = args.length > 3 ? args[3] : "Math Game: train your mental arithmetic";
        HouseAdServer s = new HouseAdServer(version, flag, text, solidPng(64, 0xE65100));
        String base = s.start(port);
        System.out.println("House-ad stand-in server at " + base + " (run the app with -D"
                + "houseAd.server=" + base + ")");
    }
}
