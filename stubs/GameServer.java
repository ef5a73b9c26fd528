// Stand-in for the game's server and for the operator's gateway. It is not the real server: it
// answers each command the game sends with what a scenario file names for it, on 127.0.0.1:8099
// only. Start it from the project folder: java stubs/GameServer.java [scenario file]
// (stubs/scenario.txt by default). stubs/README.md describes the envelope and the scenario format.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GameServer {
    /** One "on" line of the scenario and the reply lines under it. */
    record Rule(Pattern pattern, List<String> replies) { }

    static final List<Rule> rules = new ArrayList<>();
    /** Replies held for the next request ("later" lines and lines typed on the console). */
    static final List<String> later = new ArrayList<>();

    public static void main(String[] args) throws Exception {
        String file = args.length > 0 ? args[0] : "stubs/scenario.txt";
        load(Path.of(file));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8099), 0);
        server.createContext("/g", GameServer::game);
        server.createContext("/gw", GameServer::gateway);
        server.start();
        System.out.println("game server stand-in on 127.0.0.1:8099, scenario " + file + ", " + rules.size() + " rules");
        // Each console line is a reply line, sent with the answer to the next request.
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = console.readLine()) != null)
            if (!line.isBlank())
                synchronized (later) { later.add(line.trim()); }
    }

    static void load(Path file) throws IOException {
        Rule rule = null;
        for (String raw : Files.readAllLines(file, StandardCharsets.UTF_8)) {
            String line = raw.strip();
            if (line.isEmpty() || line.startsWith("#"))
                continue;
            if (line.startsWith("on ")) {
                StringBuilder regex = new StringBuilder();
                for (String part : unescape(line.substring(3)).split("\\*", -1)) {
                    if (regex.length() > 0)
                        regex.append("(.*)");
                    regex.append(Pattern.quote(part));
                }
                rule = new Rule(Pattern.compile(regex.toString(), Pattern.DOTALL), new ArrayList<>());
                rules.add(rule);
            } else if (rule != null) {
                rule.replies().add(line);
            } else {
                System.out.println("ignored before the first rule: " + line);
            }
        }
    }

    /** POST /g?cid=..&ck=..: the body holds the commands, one a line; an empty body is a poll. */
    static void game(HttpExchange ex) throws IOException {
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        ByteArrayOutputStream reply = new ByteArrayOutputStream();
        List<String> held;
        synchronized (later) {
            held = new ArrayList<>(later);
            later.clear();
        }
        for (String r : held)
            send(reply, r, new String[0]);
        if (!body.isEmpty())
            System.out.println("<< " + ex.getRequestURI().getRawQuery() + " " + show(body));
        for (String command : body.isEmpty() ? new String[0] : body.split("\n")) {
            Rule hit = null;
            Matcher m = null;
            for (Rule rule : rules) {
                m = rule.pattern().matcher(command);
                if (m.matches()) {
                    hit = rule;
                    break;
                }
            }
            if (hit == null) {
                System.out.println("   no rule for: " + show(command));
                continue;
            }
            String[] groups = new String[m.groupCount()];
            for (int i = 0; i < groups.length; i++)
                groups[i] = m.group(i + 1);
            for (String r : hit.replies()) {
                if (r.startsWith("later ")) {
                    synchronized (later) { later.add(substitute(r.substring(6), groups)); }
                } else {
                    send(reply, r, groups);
                }
            }
        }
        byte[] out = reply.toByteArray();
        ex.sendResponseHeaders(200, out.length == 0 ? -1 : out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /** Appends the frame of one reply line: text, packet, map, sprite or page. */
    static void send(ByteArrayOutputStream reply, String line, String[] groups) {
        try {
            line = substitute(line, groups);
            int sp = line.indexOf(' ');
            String word = sp < 0 ? line : line.substring(0, sp);
            String rest = sp < 0 ? "" : line.substring(sp + 1);
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            switch (word) {
                case "text" -> {
                    f.write(0);
                    f.write(unescape(rest).getBytes(StandardCharsets.UTF_8));
                }
                case "packet" -> f.write(packet(rest));
                case "map", "sprite", "page" -> {
                    String[] a = rest.split(" ", 2);
                    byte[] name = a[0].getBytes(StandardCharsets.UTF_8);
                    byte[] data;
                    if (word.equals("map")) {
                        f.write(64);
                        data = a[1].endsWith(".hex") ? hex(Files.readString(Path.of(a[1])))
                                : Files.readAllBytes(Path.of(a[1]));
                    } else if (word.equals("sprite")) {
                        f.write(65);
                        data = Files.readAllBytes(Path.of("src/main/resources/c/" + (a.length > 1 ? a[1] : a[0]) + ".chj"));
                    } else {
                        f.write(66);
                        data = unescape(a.length > 1 ? a[1] : "").getBytes(StandardCharsets.UTF_8);
                    }
                    f.write(name.length);
                    f.write(name);
                    f.write(data);
                }
                default -> throw new IllegalArgumentException("unknown reply");
            }
            if (f.size() > 0xffff)
                throw new IllegalArgumentException("frame longer than 65535 bytes");
            reply.write(f.size() >> 8);
            reply.write(f.size() & 0xff);
            f.writeTo(reply);
            System.out.println(">> " + show(line));
        } catch (Exception e) {
            System.out.println("!! " + show(line) + ": " + e);
        }
    }

    /** Hex bytes, "text" as a string field and vN as a number field, the way the game reads them. */
    static byte[] packet(String s) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == ' ') {
                i++;
            } else if (c == '"') {
                int end = s.indexOf('"', i + 1);
                byte[] t = unescape(s.substring(i + 1, end)).getBytes(StandardCharsets.UTF_8);
                b.write(129 + t.length);
                b.writeBytes(t);
                b.write(0);
                i = end + 1;
            } else {
                int end = s.indexOf(' ', i);
                if (end < 0)
                    end = s.length();
                String token = s.substring(i, end);
                if (c == 'v') {
                    int v = Integer.parseInt(token.substring(1));
                    if (v < 127) {
                        b.write(v);
                    } else {
                        b.write(127);
                        b.write(v & 0xff);
                        b.write(v >> 8);
                    }
                } else {
                    b.writeBytes(hex(token));
                }
                i = end;
            }
        }
        return b.toByteArray();
    }

    /** Hex digits, ignoring white space and "#" comments to the end of a line. */
    static byte[] hex(String s) {
        String digits = s.replaceAll("#[^\n]*", "").replaceAll("\\s", "");
        byte[] b = new byte[digits.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte) Integer.parseInt(digits.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    /** \NNN (octal), \n, \r, \t, \\ and \\uXXXX. */
    static String unescape(String s) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\' || i + 1 >= s.length()) {
                b.append(c);
                continue;
            }
            char n = s.charAt(++i);
            if (n >= '0' && n <= '7') {
                b.append((char) Integer.parseInt(s.substring(i, i + 3), 8));
                i += 2;
            } else if (n == 'u') {
                b.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                b.append(n == 'n' ? '\n' : n == 'r' ? '\r' : n == 't' ? '\t' : n);
            }
        }
        return b.toString();
    }

    static String substitute(String s, String[] groups) {
        for (int i = groups.length; i >= 1; i--)
            s = s.replace("$" + i, groups[i - 1]);
        return s;
    }

    /** Control characters shown as \NNN so the log stays on one line. */
    static String show(String s) {
        StringBuilder b = new StringBuilder();
        for (char c : s.toCharArray())
            b.append(c < 32 ? String.format("\\%03o", (int) c) : String.valueOf(c));
        return b.toString();
    }

    /**
     * The operator's gateway: answers "hRet=..\rstatus=..\ruserId=..\rkey=..\r", by default the
     * unpaid answer hRet=1. A field named in the query (for example ?hRet=0) takes that value.
     */
    static void gateway(HttpExchange ex) throws IOException {
        ex.getRequestBody().readAllBytes();
        String[] keys = {"hRet", "status", "userId", "key"};
        String[] values = {"1", "unpaid", "13800000000", "k1"};
        String query = ex.getRequestURI().getRawQuery();
        if (query != null)
            for (String pair : query.split("&"))
                for (int i = 0; i < keys.length; i++)
                    if (pair.startsWith(keys[i] + "="))
                        values[i] = URLDecoder.decode(pair.substring(keys[i].length() + 1), StandardCharsets.UTF_8);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < keys.length; i++)
            b.append(keys[i]).append('=').append(values[i]).append('\r');
        byte[] out = b.toString().getBytes(StandardCharsets.UTF_8);
        System.out.println("gw " + ex.getRequestMethod() + " " + ex.getRequestURI() + " -> hRet=" + values[0]);
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }
}
