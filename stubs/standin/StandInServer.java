/*
 * Stand-in for the city's servers (content database.xml, services, booking, editor/marketplace, MPLA,
 * ratings, feelings, SMS registration, weather): none can be reached here, so this small server answers
 * them on loopback. It is reached through the JVM's proxy settings (http.proxyHost / https.proxyHost, see
 * the README), so the hosts written in the code stay as they are; HTTPS is tunnelled (CONNECT) and
 * answered with a certificate from a keystore it makes with the JDK's keytool, which the JVM trusts
 * through javax.net.ssl.trustStore. The content it ships lives in stubs/standin/data.
 */
package standin;

import java.io.*;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.security.KeyStore;
import java.util.*;
import java.util.concurrent.*;
import javax.net.ssl.*;

public class StandInServer implements Closeable {

    /** One parsed request: host, method, path without query, decoded query and form fields, raw body. */
    public static class Request {
        public String host, method, path;
        public final Map<String, String> query = new LinkedHashMap<>();
        public final Map<String, String> headers = new LinkedHashMap<>();
        public byte[] body = new byte[0];

        public String bodyText() { return new String(body, StandardCharsets.UTF_8); }
        public String param(String name) { return query.get(name); }
    }

    /** One answer. */
    public static class Response {
        public final int code; public final String type; public final byte[] body;
        public Response(int code, String type, byte[] body) { this.code = code; this.type = type; this.body = body; }
        public Response(int code, String type, String body) { this(code, type, body.getBytes(StandardCharsets.UTF_8)); }
    }

    public interface Handler { Response handle(Request r) throws Exception; }

    private final ServerSocket socket;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "standin"); t.setDaemon(true); return t; });
    public final Handler handler;
    private final SSLSocketFactory tls;
    /** Every request answered, oldest first. */
    public final List<Request> requests = new CopyOnWriteArrayList<>();

    public StandInServer(int port, Handler handler) throws Exception {
        this.handler = handler;
        this.tls = serverTls();
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        pool.execute(this::acceptLoop);
    }

    public int port() { return socket.getLocalPort(); }

    private void acceptLoop() {
        while (!socket.isClosed()) {
            try {
                Socket s = socket.accept();
                pool.execute(() -> serve(s, null));
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Serves one connection; a CONNECT turns it into a TLS tunnel to the named host. */
    private void serve(Socket s, String tunnelHost) {
        try (Socket c = s) {
            InputStream in = new BufferedInputStream(c.getInputStream());
            OutputStream out = c.getOutputStream();
            while (true) {
                String line = readLine(in);
                if (line == null || line.isEmpty()) return;
                String[] parts = line.split(" ");
                Map<String, String> headers = new LinkedHashMap<>();
                for (String h; (h = readLine(in)) != null && !h.isEmpty(); ) {
                    int i = h.indexOf(':');
                    if (i > 0) headers.put(h.substring(0, i).trim().toLowerCase(Locale.ROOT), h.substring(i + 1).trim());
                }
                if (parts[0].equals("CONNECT")) {
                    String host = parts[1].split(":")[0];
                    out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                    out.flush();
                    // The tunnel ends here, with TLS from this server's own keystore for whatever
                    // host was named, where a real HTTP proxy would relay the tunnel's bytes to
                    // that host unread.
                    SSLSocket ssl = (SSLSocket) tls.createSocket(c, host, c.getPort(), false);
                    ssl.setUseClientMode(false);
                    serve(ssl, host);
                    return;
                }
                Request r = new Request();
                r.method = parts[0];
                r.headers.putAll(headers);
                URI uri = URI.create(parts[1].startsWith("/") ? "http://" + (tunnelHost != null ? tunnelHost : headers.getOrDefault("host", "localhost")) + parts[1] : parts[1]);
                r.host = uri.getHost();
                r.path = uri.getRawPath();
                parseForm(uri.getRawQuery(), r.query);
                r.body = readBody(in, headers);
                String type = headers.getOrDefault("content-type", "");
                if (type.startsWith("application/x-www-form-urlencoded")) parseForm(r.bodyText(), r.query);
                if (type.startsWith("multipart/form-data")) parseMultipart(r, type);
                requests.add(r);
                Response res;
                try {
                    res = handler.handle(r);
                } catch (Exception e) {
                    res = new Response(500, "text/plain", String.valueOf(e));
                }
                if (res == null) res = new Response(404, "text/plain", "not found: " + r.path);
                // Every answer says keep-alive and the loop goes on reading until the client
                // closes, whatever Connection header the request sent, where HTTP/1.1 has a server
                // close after answering a request marked Connection: close.
                out.write(("HTTP/1.1 " + res.code + " X\r\nContent-Type: " + res.type + "\r\nContent-Length: " + res.body.length
                        + "\r\nConnection: keep-alive\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
                out.write(res.body);
                out.flush();
            }
        } catch (IOException ignored) {
            // the client closed the connection
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int ch; (ch = in.read()) != -1; ) {
            if (ch == '\n') return b.toString("UTF-8").replace("\r", "");
            b.write(ch);
        }
        return b.size() == 0 ? null : b.toString("UTF-8");
    }

    private static byte[] readBody(InputStream in, Map<String, String> headers) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(headers.get("transfer-encoding"))) {
            for (int size; (size = Integer.parseInt(readLine(in).split(";")[0].trim(), 16)) > 0; readLine(in)) {
                b.write(in.readNBytes(size));
            }
            readLine(in);
        } else if (headers.containsKey("content-length")) {
            b.write(in.readNBytes(Integer.parseInt(headers.get("content-length"))));
        }
        return b.toByteArray();
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            String k = URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), StandardCharsets.UTF_8);
            into.put(k, i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
        }
    }

    /** Text parts become fields; a file part keeps its file name under its field name. */
    private static void parseMultipart(Request r, String type) {
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "");
        String all = new String(r.body, StandardCharsets.ISO_8859_1);
        for (String part : all.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            if (split < 0) continue;
            String head = part.substring(0, split);
            String value = part.substring(split + 4).replaceAll("\r\n$", "");
            java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(head);
            java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            if (!name.find()) continue;
            String v = file.find() ? file.group(1) : new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8);
            r.query.merge(name.group(1), v, (a, b) -> a + "," + b);
        }
    }

    /** The keystore the server answers TLS with; the JVM's javax.net.ssl.trustStore names the same file. */
    private static SSLSocketFactory serverTls() throws Exception {
        String path = System.getProperty("javax.net.ssl.trustStore", "target/standin.p12");
        String pass = System.getProperty("javax.net.ssl.trustStorePassword", "standin");
        File store = new File(path);
        synchronized (StandInServer.class) {
            if (!store.exists()) {
                store.getAbsoluteFile().getParentFile().mkdirs();
                Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
                        "-genkeypair", "-alias", "standin", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                        "-dname", "CN=standin", "-ext", "SAN=dns:app.city.example,dns:preparator.vendor.example,dns:www.city.example,dns:api.paylibo.com,dns:api.openweathermap.org,dns:localhost",
                        "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", pass, "-keypass", pass)
                        .redirectErrorStream(true).start();
                p.getInputStream().readAllBytes();
                if (p.waitFor() != 0) throw new IOException("keytool failed");
            }
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) { ks.load(in, pass.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx.getSocketFactory();
    }

    @Override
    public void close() throws IOException {
        socket.close();
        pool.shutdownNow();
    }
}
