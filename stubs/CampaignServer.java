/*
 * STAND-IN for the ad campaign server that Pearl Lagoon's campaign client (CampaignClient, DataLoader,
 * AppState) talks to; the real one cannot be had here. It listens on this machine only, on the host of
 * the first URL in src/main/resources/Strings.txt: plain HTTP on that URL's port (80), and the same
 * requests as raw HTTP/1.1 on one kept-alive socket on port 82 (connection mode 1), where each answer's
 * head and body are sent apart. It answers from stubs/campaign.properties and the PNGs in stubs/, keeps
 * the reports it receives, and logs every request with its answer.
 *
 * Start: java stubs/CampaignServer.java
 */
import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class CampaignServer {
    static final Path DIR = Paths.get("stubs");

    /** The campaign; tests may change it before the client asks. */
    public final Properties campaign = new Properties();
    /** Every request with its answer, in order. */
    public final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private final List<String> strings;
    private final List<java.io.Closeable> sockets = Collections.synchronizedList(new ArrayList<>());
    private final String path;
    private int nextClientId = 1000;

    public static void main(String[] args) throws Exception {
        new CampaignServer().start();
        Thread.currentThread().join();
    }

    public CampaignServer() throws IOException {
        try (Reader r = Files.newBufferedReader(DIR.resolve("campaign.properties"))) {
            campaign.load(r);
        }
        strings = Files.readAllLines(Paths.get("src/main/resources/Strings.txt"));
        String first = strings.get(24);
        path = first.substring(0, first.lastIndexOf('/') + 1).replaceFirst("^http://[^/]*", "");
    }

    public CampaignServer start() throws IOException {
        URI first = URI.create(strings.get(24));
        InetAddress host = InetAddress.getByName(first.getHost());
        listen(new ServerSocket(first.getPort() == -1 ? 80 : first.getPort(), 50, host), false);
        listen(new ServerSocket(82, 50, host), true);
        System.out.println("campaign stand-in on " + host + " port " + ((ServerSocket) sockets.get(0)).getLocalPort() + " (HTTP) and 82 (socket)");
        return this;
    }

    /** Closes the server and the connections it has open. */
    public void stop() throws IOException {
        synchronized (sockets) {
            for (java.io.Closeable s : sockets) {
                s.close();
            }
        }
    }

    private void listen(ServerSocket server, boolean split) {
        sockets.add(server);
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    sockets.add(s);
                    Thread c = new Thread(() -> serve(s, split));
                    c.setDaemon(true);
                    c.start();
                } catch (IOException e) {
                    return;
                }
            }
        });
        t.setDaemon(true);
        t.start();
    }

    /** Answers the requests of one connection until the client closes it. */
    private void serve(Socket socket, boolean split) {
        try (Socket s = socket) {
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = s.getOutputStream();
            for (String line; (line = readLine(in)) != null && !line.isEmpty(); ) {
                int length = 0;
                for (String h; !(h = readLine(in)).isEmpty(); ) {
                    if (h.toLowerCase().startsWith("content-length:")) {
                        length = Integer.parseInt(h.substring(15).trim());
                    }
                }
                String body = new String(in.readNBytes(length), StandardCharsets.UTF_8);
                String target = line.split(" ")[1];
                byte[] answer = answer(target, body);
                String head = "HTTP/1.1 " + (answer == null ? "404 Not Found" : "200 OK") + "\r\nContent-Length: "
                        + (answer == null ? 0 : answer.length) + "\r\n\r\n";
                out.write(head.getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                if (split) {
                    Thread.sleep(300);
                }
                if (answer != null) {
                    out.write(answer);
                    out.flush();
                }
                String shown = answer == null ? "404" : target.contains(page(38)) ? answer.length + " bytes" : new String(answer, StandardCharsets.UTF_8);
                shown = shown.contains("\n") ? shown.split("\n").length + " lines" : shown;
                log.add((split ? "socket " : "http ") + line.split(" ")[0] + " " + target + (body.isEmpty() ? "" : " [" + body + "]") + " -> " + shown);
                System.out.println(log.get(log.size() - 1));
            }
            if (split) {
                log.add("socket closed");
            }
        } catch (IOException | InterruptedException e) {
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int c; (c = in.read()) != '\n'; ) {
            if (c == -1) {
                return null;
            }
            if (c != '\r') {
                b.write(c);
            }
        }
        return b.toString("ISO-8859-1");
    }

    private String page(int line) {
        return strings.get(line).trim();
    }

    /** The answer to a request, or null for 404. */
    private byte[] answer(String target, String body) throws IOException {
        int q = target.indexOf('?');
        String page = target.substring(target.startsWith(path) ? path.length() : 0, q == -1 ? target.length() : q);
        Map<String, String> p = new HashMap<>();
        for (String pair : (q == -1 ? "" : target.substring(q + 1)).split("[&/]")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                p.put(pair.substring(0, eq), pair.substring(eq + 1));
            }
        }
        String text;
        if (page.equals("ClientStart")) {
            text = header(p);
        } else if (page.equals(page(37))) {
            text = offering(p);
        } else if (page.equals(page(38))) {
            String id = p.getOrDefault("in", p.getOrDefault("ii", p.getOrDefault("ai", "")));
            Path file = DIR.resolve(id);
            return id.matches("[\\w-]+\\.png") && Files.exists(file) ? Files.readAllBytes(file) : null;
        } else if (page.equals(page(40))) {
            text = language(p);
        } else if (page.equals(page(39))) {
            text = "OK";
        } else if (page.equals(page(36))) {
            text = "offlineReportOK";
        } else {
            return null;
        }
        return text.getBytes(StandardCharsets.UTF_8);
    }

    /** ClientStart: campaign, client id, code flag, language, key, has-campaign, start offering valid, offline limit. */
    private synchronized String header(Map<String, String> p) {
        String clientId = p.get("ci");
        if (clientId == null || clientId.equals("-1")) {
            clientId = String.valueOf(nextClientId++);
        }
        boolean known = !Boolean.parseBoolean(campaign.getProperty("askAge")) || p.containsKey("ni") && p.containsKey("a") && p.containsKey("g");
        return campaign.getProperty("campaign") + "|" + clientId + "|" + campaign.getProperty("code") + "|"
                + campaign.getProperty("language") + "|" + campaign.getProperty("key") + "|" + (known ? "1" : "0") + "|"
                + campaign.getProperty("startValid") + "|" + campaign.getProperty("offlineLimit") + "|";
    }

    /** The start offering (ca 0), the first (oi 0), the game-over (oi -1) or the last one. */
    private String offering(Map<String, String> p) {
        String oi = p.getOrDefault("oi", "0");
        String name = "0".equals(p.get("ca")) ? "start" : oi.equals("0") ? "first" : oi.equals("-1") ? "gameover" : "last";
        String offering = campaign.getProperty("offering." + name);
        return offering == null ? "NoMoreOfferings" : offering.replace("{ca}", campaign.getProperty("campaign"));
    }

    /** The 42 lines of the language pack asked for, from Strings.txt with the campaign's own texts. */
    private String language(Map<String, String> p) {
        if (!campaign.getProperty("language").equals(p.get("la"))) {
            return "FileNotFound";
        }
        if (!campaign.getProperty("key").equals(p.get("sv"))) {
            return "InvalidParameters";
        }
        List<String> lines = new ArrayList<>(strings);
        for (int i = 0; i < lines.size(); i++) {
            lines.set(i, campaign.getProperty("language." + i, lines.get(i)));
        }
        return String.join("\n", lines);
    }
}
