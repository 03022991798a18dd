package standin;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;

import javax.imageio.ImageIO;

/**
 * Stand-in for the pay-at-pump SDK's mobile API server (GET /api/Mobile/..., the base URL is the
 * congo_mobile_api_url setting): GetCompanyInfo gives a company's info as JSON, GetMenuConfiguration
 * a site's menu as XML, GetContentManifest a company's content files as XML and GetContent one
 * file with its upload date as Last-Modified. It answers on 127.0.0.1:8089 from its data file,
 * congo-companies.json (companies by code, each with its company info, content and stores); an
 * unknown company, store or file gives 404. It speaks HTTP on a plain socket: the JDK's HttpServer
 * sends the header as "Last-modified", while the SDK, like the server's clients, reads
 * "Last-Modified".
 */
public class CongoMobileApiServer {

    static final int PORT = 8089;
    static final String DATA = "stubs/standin/congo-companies.json";
    private static final String PATH = "/api/Mobile/";

    private static CongoMobileApiServer running;

    private final JsonObject companies;
    private final ServerSocket socket;
    private final ExecutorService workers = Executors.newCachedThreadPool();

    private CongoMobileApiServer() throws IOException {
        companies = readData().getAsJsonObject("Companies");
        socket = new ServerSocket(PORT, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::accept, "congo-mobile-api");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    /**
     * Starts the server once per JVM; later calls return the running one.
     */
    public static synchronized CongoMobileApiServer start() {
        if (running == null) {
            try {
                running = new CongoMobileApiServer();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            try {
                running.socket.close();
            } catch (IOException e) {
                // already closed
            }
            running.workers.shutdownNow();
            running = null;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Congo mobile API on http://127.0.0.1:" + PORT + PATH);
        Thread.currentThread().join();
    }

    /**
     * The data file, from the repo root working directory or else from the class path.
     */
    static JsonObject readData() {
        Path file = Paths.get(DATA);
        try (Reader in = Files.exists(file) ? Files.newBufferedReader(file)
                : new InputStreamReader(CongoMobileApiServer.class.getResourceAsStream("congo-companies.json"), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(in).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The first store of the company (of any company when null) that passes the test.
     */
    static JsonObject findStore(JsonObject companies, String company, Predicate<JsonObject> test) {
        for (Map.Entry<String, JsonElement> entry : companies.entrySet()) {
            if (company == null || company.equals(entry.getKey())) {
                for (JsonElement store : entry.getValue().getAsJsonObject().getAsJsonArray("Stores")) {
                    if (test.test(store.getAsJsonObject())) {
                        return store.getAsJsonObject();
                    }
                }
            }
        }
        return null;
    }

    /**
     * The store with this StoreKey, of any company.
     */
    static JsonObject findStore(JsonObject companies, String storeKey) {
        return findStore(companies, null, store -> store.getAsJsonObject("StoreLookup").get("StoreKey").getAsString().equals(storeKey));
    }

    /**
     * The query parameters, form-decoded as UTF-8.
     */
    static Map<String, String> query(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        for (String pair : (rawQuery == null) ? new String[0] : rawQuery.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    /**
     * Writes a JSON object as the element tag: its plain members become attributes, its object
     * members child elements named by their key, and each item of an array member a child
     * element (with the item as text when the item is plain).
     */
    static String xml(String tag, JsonObject element) {
        StringBuilder attributes = new StringBuilder();
        StringBuilder children = new StringBuilder();
        for (Map.Entry<String, JsonElement> member : element.entrySet()) {
            String name = member.getKey();
            JsonElement value = member.getValue();
            if (value.isJsonPrimitive()) {
                attributes.append(' ').append(name).append("=\"").append(escape(value.getAsString())).append('"');
                continue;
            }
            Iterable<JsonElement> items = value.isJsonArray() ? value.getAsJsonArray() : Collections.singletonList(value);
            for (JsonElement item : items) {
                if (item.isJsonObject()) {
                    children.append(xml(name, item.getAsJsonObject()));
                } else {
                    children.append('<').append(name).append('>').append(escape(item.getAsString())).append("</").append(name).append('>');
                }
            }
        }
        return "<" + tag + attributes + ((children.length() == 0) ? "/>" : ">" + children + "</" + tag + ">");
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private void accept() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                workers.execute(() -> serve(client));
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    private void serve(Socket client) {
        try (Socket connection = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.ISO_8859_1));
            String[] requestLine = in.readLine().split(" ");
            for (String header = in.readLine(); header != null && !header.isEmpty(); header = in.readLine()) {
                // headers are not needed
            }
            Reply reply = requestLine[0].equals("GET") ? answer(URI.create(requestLine[1])) : new Reply(405, "Method Not Allowed", "text/plain", new byte[0], null);
            String head = "HTTP/1.1 " + reply.status() + " " + reply.reason() + "\r\n"
                    + "Content-Type: " + reply.type() + "\r\n"
                    + "Content-Length: " + reply.body().length + "\r\n"
                    + ((reply.lastModified() != null) ? "Last-Modified: " + reply.lastModified() + "\r\n" : "")
                    + "Connection: close\r\n\r\n";
            OutputStream out = connection.getOutputStream();
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(reply.body());
            out.flush();
        } catch (IOException e) {
            // the client went away
        }
    }

    private Reply answer(URI uri) throws IOException {
        Map<String, String> params = query(uri.getRawQuery());
        String method = uri.getPath().startsWith(PATH) ? uri.getPath().substring(PATH.length()) : "";
        JsonObject company = companies.getAsJsonObject(params.get("Company"));
        switch (method) {
            case "GetCompanyInfo":
                if (company == null) {
                    return notFound("company " + params.get("Company"));
                }
                JsonObject info = company.getAsJsonObject("CompanyInfo").deepCopy();
                info.addProperty("Code", params.get("Company"));
                return ok("application/json; charset=utf-8", info.toString());
            case "GetMenuConfiguration":
                JsonObject store = findStore(companies, params.get("StoreKey"));
                if (store == null) {
                    return notFound("store " + params.get("StoreKey"));
                }
                return ok("application/xml; charset=utf-8", xml("Menu", store.getAsJsonObject("Menu")));
            case "GetContentManifest":
                if (company == null) {
                    return notFound("company " + params.get("Company"));
                }
                JsonArray files = new JsonArray();
                for (Map.Entry<String, JsonElement> content : company.getAsJsonObject("Content").entrySet()) {
                    JsonObject file = new JsonObject();
                    file.addProperty("Name", content.getKey());
                    file.addProperty("UploadTime", Instant.parse(content.getValue().getAsJsonObject().get("Uploaded").getAsString()).toEpochMilli());
                    files.add(file);
                }
                JsonObject manifest = new JsonObject();
                manifest.add("File", files);
                return ok("application/xml; charset=utf-8", xml("Manifest", manifest));
            case "GetContent":
                String name = params.get("ContentKey");
                JsonObject content = (company == null || name == null) ? null : company.getAsJsonObject("Content").getAsJsonObject(name);
                if (content == null) {
                    return notFound("content " + name + " of company " + params.get("Company"));
                }
                String format = name.substring(name.lastIndexOf('.') + 1);
                Instant uploaded = Instant.parse(content.get("Uploaded").getAsString());
                return new Reply(200, "OK", format.equals("jpg") ? "image/jpeg" : "image/" + format, render(content, format),
                        DateTimeFormatter.RFC_1123_DATE_TIME.format(uploaded.atOffset(ZoneOffset.UTC)));
            default:
                return notFound(uri.getPath());
        }
    }

    /**
     * A content image: its Width x Height filled with its Color.
     */
    private static byte[] render(JsonObject content, String format) throws IOException {
        BufferedImage image = new BufferedImage(content.get("Width").getAsInt(), content.get("Height").getAsInt(), BufferedImage.TYPE_INT_RGB);
        Arrays.fill(((DataBufferInt) image.getRaster().getDataBuffer()).getData(), Integer.decode(content.get("Color").getAsString()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, format, out);
        return out.toByteArray();
    }

    private static Reply ok(String type, String body) {
        return new Reply(200, "OK", type, body.getBytes(StandardCharsets.UTF_8), null);
    }

    private static Reply notFound(String what) {
        return new Reply(404, "Not Found", "text/plain; charset=utf-8", ("Unknown " + what).getBytes(StandardCharsets.UTF_8), null);
    }

    private record Reply(int status, String reason, String type, byte[] body, String lastModified) {
    }
}
