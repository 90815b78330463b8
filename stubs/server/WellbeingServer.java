/*
 * Stand-in for the app's own server, which can't be had: a small working server on the JDK alone.
 * Run it with `java stubs/server/WellbeingServer.java <port> <data folder>`; it listens on loopback.
 *
 * - POST /auth/email/request {email}: makes a 6-digit code for that address, valid for 10 minutes.
 *   The mail is not sent: the code is logged and written to <data>/mail/<email>.
 * - POST /auth/email/verify {email, code}, POST /auth/google {id_token}: answer {token, email}.
 *   A Google ID token's payload is read for its email, issuer and expiry; its signature is not
 *   checked, as the Google sign-in here is itself a stand-in.
 * - GET and PUT /settings, POST /summary (Bearer token): each account's settings and daily
 *   summaries, kept under <data>/accounts/<email>/.
 * - GET /version: <data>/releases/version.properties (version_code, version_name, apk), and
 *   GET /apk/<name> serves that file from <data>/releases.
 * A refusal answers 4xx with {"error": message}.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class WellbeingServer {
    static final long CODE_LIFETIME_MS = 10 * 60 * 1000;
    static final SecureRandom random = new SecureRandom();
    static final Map<String, String[]> codes = new ConcurrentHashMap<>(); // email -> {code, expiry}
    static final Map<String, String> tokens = new ConcurrentHashMap<>(); // token -> email
    static Path data;

    static class Refused extends Exception {
        final int status;
        Refused(int status, String message) { super(message); this.status = status; }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8787;
        data = Path.of(args.length > 1 ? args[1] : "server-data");
        Files.createDirectories(data.resolve("releases"));
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", WellbeingServer::handle);
        server.start();
        System.out.println("Wellbeing stub server on http://localhost:" + port + ", data in " + data.toAbsolutePath());
    }

    static void handle(HttpExchange exchange) throws IOException {
        String route = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
        try {
            if (route.startsWith("GET /apk/")) {
                Path apk = release(route.substring("GET /apk/".length()));
                if (!Files.isRegularFile(apk)) throw new Refused(404, "No such file.");
                exchange.getResponseHeaders().set("Content-Type", "application/vnd.android.package-archive");
                send(exchange, 200, Files.readAllBytes(apk));
                return;
            }
            Map<String, Object> body = new LinkedHashMap<>();
            try (InputStream in = exchange.getRequestBody()) {
                String text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim();
                if (!text.isEmpty()) body = Json.object(text);
            } catch (RuntimeException e) {
                throw new Refused(400, "The request is not valid JSON.");
            }
            Object answer = switch (route) {
                case "POST /auth/email/request" -> requestCode(text(body, "email").toLowerCase());
                case "POST /auth/email/verify" -> verifyCode(text(body, "email").toLowerCase(), text(body, "code"));
                case "POST /auth/google" -> googleLogin(text(body, "id_token"));
                case "GET /version" -> version(exchange);
                case "GET /settings" -> Map.of("settings", Json.object(read(account(exchange).resolve("settings.json"), "{}")));
                case "PUT /settings" -> {
                    Object settings = body.get("settings");
                    if (!(settings instanceof Map)) throw new Refused(400, "No settings were sent.");
                    write(account(exchange).resolve("settings.json"), Json.write(settings));
                    yield Map.of("saved", true);
                }
                case "POST /summary" -> {
                    String day = text(body, "day");
                    if (!day.matches("\\d{4}-\\d{2}-\\d{2}")) throw new Refused(400, "The summary has no valid day.");
                    write(account(exchange).resolve("summaries").resolve(day + ".json"), Json.write(body));
                    yield Map.of("saved", true);
                }
                default -> throw new Refused(404, "Not found.");
            };
            reply(exchange, 200, answer);
        } catch (Refused refused) {
            reply(exchange, refused.status, Map.of("error", refused.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply(exchange, 500, Map.of("error", "Server error."));
        }
    }

    static Object requestCode(String email) throws IOException, Refused {
        if (!email.matches("[^@\\s/]+@[^@\\s/]+")) throw new Refused(400, "Enter a valid email address.");
        String code = String.format("%06d", random.nextInt(1_000_000));
        codes.put(email, new String[] {code, Long.toString(System.currentTimeMillis() + CODE_LIFETIME_MS)});
        write(data.resolve("mail").resolve(email), code + "\n");
        System.out.println("Mail to " + email + ": your meltaro wellbeing code is " + code);
        return Map.of("sent", true);
    }

    static Object verifyCode(String email, String code) throws Refused {
        String[] issued = codes.get(email);
        if (issued == null) throw new Refused(401, "No code was sent to this address. Ask for a new one.");
        if (System.currentTimeMillis() > Long.parseLong(issued[1])) {
            codes.remove(email);
            throw new Refused(401, "This code has expired. Ask for a new one.");
        }
        if (!issued[0].equals(code)) throw new Refused(401, "That code is not right.");
        codes.remove(email);
        return signIn(email);
    }

    static Object googleLogin(String idToken) throws Refused {
        Map<String, Object> claims;
        try {
            String[] parts = idToken.split("\\.");
            claims = Json.object(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        } catch (RuntimeException e) {
            throw new Refused(401, "The Google ID token can't be read.");
        }
        Object issuer = claims.get("iss");
        if (!"https://accounts.google.com".equals(issuer) && !"accounts.google.com".equals(issuer)) {
            throw new Refused(401, "The ID token is not from Google.");
        }
        if (!(claims.get("exp") instanceof Number exp) || exp.longValue() * 1000 < System.currentTimeMillis()) {
            throw new Refused(401, "The Google ID token has expired.");
        }
        if (!(claims.get("email") instanceof String email) || !email.contains("@")) {
            throw new Refused(401, "The Google account has no email address.");
        }
        return signIn(email.toLowerCase());
    }

    static Object signIn(String email) {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        String token = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
        tokens.put(token, email);
        return Map.of("token", token, "email", email);
    }

    static Path account(HttpExchange exchange) throws Refused {
        String header = exchange.getRequestHeaders().getFirst("Authorization");
        String email = header == null || !header.startsWith("Bearer ") ? null : tokens.get(header.substring(7));
        if (email == null) throw new Refused(401, "Unknown token. Sign in again.");
        return data.resolve("accounts").resolve(URLEncoder.encode(email, StandardCharsets.UTF_8));
    }

    static Object version(HttpExchange exchange) throws IOException, Refused {
        Path file = data.resolve("releases").resolve("version.properties");
        if (!Files.isRegularFile(file)) throw new Refused(404, "No version is published.");
        Properties published = new Properties();
        try (InputStream in = Files.newInputStream(file)) { published.load(in); }
        String host = exchange.getRequestHeaders().getFirst("Host");
        return Map.of(
            "version_code", Integer.parseInt(published.getProperty("version_code").trim()),
            "version_name", published.getProperty("version_name", ""),
            "apk_url", "http://" + host + "/apk/" + published.getProperty("apk", "").trim());
    }

    static Path release(String name) throws Refused {
        Path folder = data.resolve("releases").normalize();
        Path file = folder.resolve(name).normalize();
        if (!file.startsWith(folder)) throw new Refused(404, "No such file.");
        return file;
    }

    static String text(Map<String, Object> body, String key) throws Refused {
        if (!(body.get(key) instanceof String value) || value.isBlank()) throw new Refused(400, "Missing " + key + ".");
        return value.trim();
    }

    static String read(Path file, String fallback) throws IOException {
        return Files.exists(file) ? Files.readString(file) : fallback;
    }

    static void write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }

    static void reply(HttpExchange exchange, int status, Object json) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        send(exchange, status, Json.write(json).getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** The little JSON that the app sends: objects, arrays, strings, numbers, booleans and null. */
    static class Json {
        final String text;
        int at;

        Json(String text) { this.text = text; }

        @SuppressWarnings("unchecked")
        static Map<String, Object> object(String text) {
            Json json = new Json(text);
            Object value = json.value();
            json.skip();
            if (!(value instanceof Map) || json.at != text.length()) throw new IllegalArgumentException("Not a JSON object");
            return (Map<String, Object>) value;
        }

        void skip() { while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++; }

        char next() {
            skip();
            if (at >= text.length()) throw new IllegalArgumentException("Unexpected end");
            return text.charAt(at);
        }

        void expect(char c) {
            if (next() != c) throw new IllegalArgumentException("Expected " + c + " at " + at);
            at++;
        }

        Object value() {
            char c = next();
            if (c == '{') {
                Map<String, Object> map = new LinkedHashMap<>();
                at++;
                if (next() == '}') { at++; return map; }
                do {
                    String key = string();
                    expect(':');
                    map.put(key, value());
                } while (next() == ',' && at++ >= 0);
                expect('}');
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                at++;
                if (next() == ']') { at++; return list; }
                do list.add(value()); while (next() == ',' && at++ >= 0);
                expect(']');
                return list;
            }
            if (c == '"') return string();
            for (String word : new String[] {"true", "false", "null"}) {
                if (text.startsWith(word, at)) {
                    at += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            int start = at;
            while (at < text.length() && "+-.eE0123456789".indexOf(text.charAt(at)) >= 0) at++;
            String number = text.substring(start, at);
            if (number.isEmpty()) throw new IllegalArgumentException("Unexpected " + c + " at " + at);
            return number.matches("-?\\d+") ? (Object) Long.valueOf(number) : (Object) Double.valueOf(number);
        }

        String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            while (true) {
                char c = text.charAt(at++);
                if (c == '"') return out.toString();
                if (c != '\\') { out.append(c); continue; }
                char e = text.charAt(at++);
                switch (e) {
                    case 'n' -> out.append('\n');
                    case 't' -> out.append('\t');
                    case 'r' -> out.append('\r');
                    case 'b' -> out.append('\b');
                    case 'f' -> out.append('\f');
                    case 'u' -> { out.append((char) Integer.parseInt(text.substring(at, at + 4), 16)); at += 4; }
                    default -> out.append(e);
                }
            }
        }

        static String write(Object value) {
            if (value == null) return "null";
            if (value instanceof Boolean || value instanceof Number) return value.toString();
            if (value instanceof Map<?, ?> map) {
                StringBuilder out = new StringBuilder("{");
                for (Map.Entry<?, ?> entry : map.entrySet()) {
                    if (out.length() > 1) out.append(',');
                    out.append(write(entry.getKey().toString())).append(':').append(write(entry.getValue()));
                }
                return out.append('}').toString();
            }
            if (value instanceof List<?> list) {
                StringBuilder out = new StringBuilder("[");
                for (Object item : list) out.append(out.length() > 1 ? "," : "").append(write(item));
                return out.append(']').toString();
            }
            StringBuilder out = new StringBuilder("\"");
            for (char c : value.toString().toCharArray()) {
                if (c == '"' || c == '\\') out.append('\\').append(c);
                else if (c < 0x20) out.append(String.format("\\u%04x", (int) c));
                else out.append(c);
            }
            return out.append('"').toString();
        }
    }
}
