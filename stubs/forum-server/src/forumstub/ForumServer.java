// Stand-in for the forum's servers (not part of the app), written for the tests and the start command:
// an HTTPS server on 127.0.0.1:443 that serves each host's files from data/<host>/, the forum API of
// www.board.example (ForumApi) and DNS-over-HTTPS on dns.alidns.com/dns-query.
package forumstub;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.xbill.DNS.ARecord;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Rcode;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

public final class ForumServer {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    private static final Map<String, String> TYPES = Map.ofEntries(
            Map.entry("html", "text/html; charset=utf-8"), Map.entry("json", "application/json; charset=utf-8"),
            Map.entry("png", "image/png"), Map.entry("jpg", "image/jpeg"), Map.entry("webp", "image/webp"),
            Map.entry("gif", "image/gif"), Map.entry("css", "text/css"), Map.entry("js", "application/javascript"),
            Map.entry("txt", "text/plain; charset=utf-8"), Map.entry("zip", "application/zip"),
            Map.entry("apk", "application/vnd.android.package-archive"));

    private final Path dataDir;
    private final Map<String, String> knownHosts = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private final HttpsServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();

    private ForumServer(Path dataDir) throws IOException, GeneralSecurityException {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("forum.hosts", "stubs/forum-server/hosts")))) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) knownHosts.put(words[i].toLowerCase(), words[0]);
        }
        char[] password = System.getProperty("forum.keystore.password", "changeit").toCharArray();
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(Paths.get(System.getProperty("forum.keystore", "target/stub-certs/server.p12")))) {
            ks.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        // listens on the hosts file's address (127.0.0.1 there), so a copy of it may move the stand-in
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(knownHosts.get("localhost")), 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    /** Starts the stand-in on 127.0.0.1:443, serving dataDir. */
    public static ForumServer start(Path dataDir) throws IOException {
        try {
            ForumServer s = new ForumServer(dataDir);
            s.server.start();
            return s;
        } catch (GeneralSecurityException e) {
            throw new IOException("keystore: " + e, e);
        }
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** Requests seen so far, oldest first, as "METHOD host /path?query" (and "DNS name TYPE" for DoH questions). */
    public List<String> requests() {
        synchronized (log) { return new ArrayList<>(log); }
    }

    public void clearRequests() {
        synchronized (log) { log.clear(); }
    }

    private void record(String entry) {
        synchronized (log) { log.add(entry); }
    }

    public static void main(String[] args) throws Exception {
        Path data = Paths.get(args.length > 0 ? args[0] : "stubs/forum-server/data");
        ForumServer s = start(data);
        Runtime.getRuntime().addShutdownHook(new java.lang.Thread(s::stop));
        System.out.println("forum stand-in serving " + data.toAbsolutePath() + " on https://127.0.0.1:443");
        java.lang.Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String hostHeader = ex.getRequestHeaders().getFirst("Host");
            String host = hostHeader == null ? "" : hostHeader.replaceAll(":\\d+$", "").toLowerCase();
            String method = ex.getRequestMethod();
            record(method + " " + host + " " + ex.getRequestURI());
            String path = ex.getRequestURI().getPath();
            if (host.equals("dns.alidns.com") && path.equals("/dns-query")) {
                doh(ex);
            } else if (host.equals("www.board.example") && path.startsWith("/api/")) {
                Object[] r = method.equals("GET")
                        ? new ForumApi(dataDir.resolve(host), dataDir.resolve("static.cdn.example")).answer(path, ex.getRequestURI().getQuery())
                        : ForumApi.notFound();
                send(ex, (Integer) r[0], "application/json; charset=utf-8", ((String) r[1]).getBytes(StandardCharsets.UTF_8));
            } else if (method.equals("GET") || method.equals("HEAD")) {
                file(ex, host, path);
            } else {
                send(ex, 405, "text/plain", "method not allowed\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            ex.sendResponseHeaders(500, -1);
        } finally {
            ex.close();
        }
    }

    private void file(HttpExchange ex, String host, String path) throws IOException {
        Path root = dataDir.resolve(host).normalize();
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (host.isEmpty() || !root.getParent().equals(dataDir) || !file.startsWith(root)) {
            notFound(ex);
            return;
        }
        String rel = "/" + root.relativize(file).toString().replace('\\', '/');
        Path forbidden = root.resolve(".forbidden");
        if (Files.isRegularFile(forbidden)) {
            for (String line : Files.readAllLines(forbidden)) {
                String p = line.trim();
                if (!p.isEmpty() && (rel.equals(p) || rel.equals(p.replaceFirst("/$", "")) || (p.endsWith("/") && rel.startsWith(p)))) {
                    send(ex, 403, "text/plain", "forbidden\n".getBytes(StandardCharsets.UTF_8));
                    return;
                }
            }
        }
        if (Files.isDirectory(file)) file = file.resolve("index.html");
        if (!Files.isRegularFile(file) || file.getFileName().toString().startsWith(".")) {
            notFound(ex);
            return;
        }
        String name = file.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1).toLowerCase(), "application/octet-stream");
        byte[] body = Files.readAllBytes(file);
        Headers h = ex.getResponseHeaders();
        h.set("Accept-Ranges", "bytes");
        int size = body.length;
        String range = ex.getRequestHeaders().getFirst("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || (m.group(1).isEmpty() && m.group(2).isEmpty())) {
            send(ex, 200, type, body);
            return;
        }
        long start, end;
        if (m.group(1).isEmpty()) { // bytes=-K: the last K bytes
            start = Math.max(0, size - Long.parseLong(m.group(2)));
            end = size - 1;
        } else {
            start = Long.parseLong(m.group(1));
            end = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2)));
        }
        if (start >= size || end < start) {
            h.set("Content-Range", "bytes */" + size);
            ex.sendResponseHeaders(416, -1);
            return;
        }
        h.set("Content-Range", "bytes " + start + "-" + end + "/" + size);
        byte[] part = new byte[(int) (end - start + 1)];
        System.arraycopy(body, (int) start, part, 0, part.length);
        send(ex, 206, type, part);
    }

    private void notFound(HttpExchange ex) throws IOException {
        send(ex, 404, "text/html; charset=utf-8", "<html><body><h1>404 Not Found</h1></body></html>\n".getBytes(StandardCharsets.UTF_8));
    }

    /** Sends a whole body; a HEAD request gets the same headers and no body. */
    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            ex.getResponseBody().write(body);
        }
    }

    /** RFC 8484: the hosts file's address for its names, NXDOMAIN for any other name. */
    private void doh(HttpExchange ex) throws IOException {
        byte[] wire;
        String query = ex.getRequestURI().getRawQuery();
        if (ex.getRequestMethod().equals("POST")) {
            wire = ex.getRequestBody().readAllBytes();
        } else {
            Matcher m = Pattern.compile("(?:^|&)dns=([A-Za-z0-9_-]+)").matcher(query == null ? "" : query);
            wire = m.find() ? Base64.getUrlDecoder().decode(m.group(1)) : new byte[0];
        }
        Message q;
        try {
            q = new Message(wire);
        } catch (IOException | RuntimeException e) {
            send(ex, 400, "text/plain", "bad DNS message\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Record question = q.getQuestion();
        Message a = new Message(q.getHeader().getID());
        a.getHeader().setFlag(Flags.QR);
        a.getHeader().setFlag(Flags.RA);
        if (q.getHeader().getFlag(Flags.RD)) a.getHeader().setFlag(Flags.RD);
        if (question == null) {
            a.getHeader().setRcode(Rcode.FORMERR);
        } else {
            a.addRecord(question, Section.QUESTION);
            String name = question.getName().toString(true).toLowerCase();
            record("DNS " + name + " " + Type.string(question.getType()));
            // Only names in the hosts file get an address here. Any other name gets NXDOMAIN, and
            // a listed name asked for a type other than A gets an empty answer. The public
            // resolver at dns.alidns.com, by contrast, answers from the real DNS.
            if (!knownHosts.containsKey(name)) {
                a.getHeader().setRcode(Rcode.NXDOMAIN);
            } else if (question.getType() == Type.A) {
                a.addRecord(new ARecord(question.getName(), DClass.IN, 60, InetAddress.getByName(knownHosts.get(name))), Section.ANSWER);
            }
        }
        send(ex, 200, "application/dns-message", a.toWire());
    }
}
