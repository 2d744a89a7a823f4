/*
 * Stand-ins for the three hosts the app calls (ServerRequests), none of which can be had here.
 * JDK only; from the checkout's top:
 *
 *     java stubs/servers/StubServers.java STORE_DIR
 *
 * - FIO backend, https://127.0.0.1:8443/ with the self-signed certificate of backend.p12 (its
 *   public part is the app's res/raw/fio_backend.pem): register_mobile, web_url, image_upload,
 *   video_upload, voice_upload under api/mobile/, callback and feedback under api/user/. Each
 *   request is stored in STORE_DIR/ENDPOINT/N/: fields.properties holds its fields, and each
 *   uploaded file lies beside it under its own name. The answer is {"status":"success"}, or
 *   {"status":"failed"} for a request with no phone number or an upload with no file or URL.
 * - Page-metadata service, http://127.0.0.1:8081/metaDataService?url=U: fetches U and answers
 *   [{"url","title","description","keywords"}] from the page's title and meta tags; [] when U
 *   can't be fetched.
 * - SMS gateway, http://127.0.0.1:8082/api/msgSend2.php: prints each message and appends
 *   "NUMBERS<TAB>MESSAGE" to STORE_DIR/outbox.txt.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    static final String HOST = "127.0.0.1";
    static Path store;
    static final AtomicLong sequence = new AtomicLong(System.currentTimeMillis());

    public static void main(String[] args) throws Exception {
        store = Paths.get(args.length > 0 ? args[0] : "target/stub-servers").toAbsolutePath();
        Files.createDirectories(store);

        HttpsServer backend = HttpsServer.create(new InetSocketAddress(HOST, 8443), 0);
        backend.setHttpsConfigurator(new HttpsConfigurator(sslContext(Paths.get("stubs/servers/backend.p12"), "standin")));
        for (String endpoint : new String[]{"register_mobile", "web_url", "image_upload", "video_upload", "voice_upload"}) {
            backend.createContext("/api/mobile/" + endpoint, handler(StubServers::backendRequest));
        }
        backend.createContext("/api/user/callback", handler(StubServers::backendRequest));
        backend.createContext("/api/user/feedback", handler(StubServers::backendRequest));

        HttpServer meta = HttpServer.create(new InetSocketAddress(HOST, 8081), 0);
        meta.createContext("/metaDataService", handler(StubServers::pageMetadata));

        HttpServer sms = HttpServer.create(new InetSocketAddress(HOST, 8082), 0);
        sms.createContext("/api/msgSend2.php", handler(StubServers::sendSms));

        for (HttpServer server : new HttpServer[]{backend, meta, sms}) {
            server.setExecutor(Executors.newCachedThreadPool());
            server.start();
        }
        System.out.println("Stand-in servers on " + HOST + ": backend https 8443, metadata 8081, SMS 8082; storing in " + store);
    }

    interface Answer {
        String answer(HttpExchange exchange) throws Exception;
    }

    static HttpHandler handler(Answer answer) {
        return exchange -> {
            String body;
            try {
                body = answer.answer(exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
                exchange.close();
                return;
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", body.startsWith("[") || body.startsWith("{")
                    ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        };
    }

    static SSLContext sslContext(Path keyStoreFile, String password) throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, password.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, password.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    // ---- FIO backend

    static String backendRequest(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        String contentType = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        byte[] body = exchange.getRequestBody().readAllBytes();

        Path record = store.resolve(endpoint).resolve(String.valueOf(sequence.incrementAndGet()));
        Files.createDirectories(record);
        Map<String, String> fields = new LinkedHashMap<>();
        int files = 0;
        if (contentType.startsWith("multipart/form-data")) {
            for (Part part : multipart(body, contentType.replaceAll(".*boundary=\"?([^\";]+)\"?.*", "$1"))) {
                if (part.filename != null) {
                    Files.write(record.resolve(Paths.get(part.filename).getFileName()), part.content);
                    files++;
                } else {
                    String value = new String(part.content, StandardCharsets.UTF_8);
                    // Retrofit's Gson converter sends String and boolean parts JSON-encoded.
                    fields.put(part.name, part.contentType.startsWith("application/json") ? jsonValue(value) : value);
                }
            }
        } else if (contentType.startsWith("application/x-www-form-urlencoded")) {
            fields.putAll(query(new String(body, StandardCharsets.UTF_8)));
        } else {
            fields.putAll(jsonObject(new String(body, StandardCharsets.UTF_8)));
        }
        Properties properties = new Properties();
        properties.putAll(fields);
        try (Writer out = Files.newBufferedWriter(record.resolve("fields.properties"))) {
            properties.store(out, exchange.getRequestMethod() + " " + path);
        }

        boolean upload = endpoint.endsWith("_upload");
        boolean complete = !fields.getOrDefault("phone_number", "").isEmpty()
                && (!upload || files > 0)
                && (!endpoint.equals("web_url") || !fields.getOrDefault("url", "").isEmpty());
        System.out.println(endpoint + " " + fields + (upload ? " with " + files + " file(s)" : ""));
        return "{\"status\":\"" + (complete ? "success" : "failed") + "\"}";
    }

    static class Part {
        String name, filename, contentType = "text/plain";
        byte[] content;
    }

    static java.util.List<Part> multipart(byte[] body, String boundary) {
        java.util.List<Part> parts = new java.util.ArrayList<>();
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            Part part = new Part();
            for (String header : new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8).split("\r\n")) {
                String lower = header.toLowerCase();
                if (lower.startsWith("content-disposition:")) {
                    part.name = attribute(header, "name");
                    part.filename = attribute(header, "filename");
                } else if (lower.startsWith("content-type:")) {
                    part.contentType = header.substring(header.indexOf(':') + 1).trim();
                }
            }
            part.content = java.util.Arrays.copyOfRange(body, headersEnd + 4, next - 2);
            parts.add(part);
            start = next;
        }
        return parts;
    }

    static String attribute(String header, String name) {
        Matcher matcher = Pattern.compile("[; ]" + name + "=\"([^\"]*)\"").matcher(header);
        return matcher.find() ? matcher.group(1) : null;
    }

    static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    static Map<String, String> query(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded == null) {
            return fields;
        }
        for (String pair : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                fields.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    // A flat JSON object (the app's request bodies), and single JSON values.
    static final Pattern JSON_MEMBER = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|[^,}\\s]+)");

    static Map<String, String> jsonObject(String json) {
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher member = JSON_MEMBER.matcher(json);
        while (member.find()) {
            fields.put(unescape(member.group(1)), jsonValue(member.group(2)));
        }
        return fields;
    }

    static String jsonValue(String value) {
        value = value.trim();
        return value.startsWith("\"") ? unescape(value.substring(1, value.length() - 1)) : value;
    }

    static String unescape(String s) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
                continue;
            }
            char e = s.charAt(++i);
            switch (e) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(e);
            }
        }
        return out.toString();
    }

    static String quote(String s) {
        StringBuilder out = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') {
                out.append('\\').append(c);
            } else if (c < 0x20) {
                out.append(String.format("\\u%04x", (int) c));
            } else {
                out.append(c);
            }
        }
        return out.append('"').toString();
    }

    // ---- Page-metadata service

    static String pageMetadata(HttpExchange exchange) {
        String url = query(exchange.getRequestURI().getRawQuery()).get("url");
        String page;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(5000);
            try (InputStream in = connection.getInputStream()) {
                page = new String(in.readNBytes(1 << 20), StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            System.out.println("metaDataService: " + url + " can't be fetched: " + e);
            return "[]";
        }
        Matcher title = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(page);
        String result = "[{\"url\":" + quote(url)
                + ",\"title\":" + quote(title.find() ? entities(title.group(1).trim()) : "")
                + ",\"description\":" + quote(meta(page, "description"))
                + ",\"keywords\":" + quote(meta(page, "keywords")) + "}]";
        System.out.println("metaDataService: " + result);
        return result;
    }

    static String meta(String page, String name) {
        Matcher tag = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE).matcher(page);
        while (tag.find()) {
            String found = tag.group();
            Matcher nameAttribute = Pattern.compile("name\\s*=\\s*[\"']" + name + "[\"']", Pattern.CASE_INSENSITIVE).matcher(found);
            Matcher content = Pattern.compile("content\\s*=\\s*(\"([^\"]*)\"|'([^']*)')", Pattern.CASE_INSENSITIVE).matcher(found);
            if (nameAttribute.find() && content.find()) {
                return entities(content.group(2) != null ? content.group(2) : content.group(3));
            }
        }
        return "";
    }

    static String entities(String text) {
        return text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    // ---- SMS gateway

    static String sendSms(HttpExchange exchange) throws IOException {
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String numbers = query.getOrDefault("numbers", "");
        String message = query.getOrDefault("msg", "");
        System.out.println("SMS to " + numbers + ": " + message);
        Files.write(store.resolve("outbox.txt"), (numbers + "\t" + message + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        return numbers.isEmpty() || message.isEmpty() ? "ERROR" : "OK";
    }
}
