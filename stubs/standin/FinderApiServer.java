/*
 * Routes every request of one loopback HttpServer through handle. The directions path is answered
 * directly, and any other path has its JSON body parsed and passed to answer, whose switch on the
 * service path builds a Reply that gson writes in upper camel case. An exception while parsing or
 * answering becomes a failed Reply. Paths under /images/ have their own context, which draws a PNG
 * in a single colour. State for each device lives in a Device created the first time its DeviceId
 * is seen, and the static registrationId and received methods read that state from the running
 * instance.
 */
package standin;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.imageio.ImageIO;

/**
 * Stand-in for the finder API server, the app's back end (JSON POSTs under /Services/MobileApp/...
 * and /SDServices/...), which cannot be had. A small working replacement on the JDK's HttpServer,
 * bound to 127.0.0.1 on the port of the app's finder_server_url setting. Its records (stations,
 * messages, deals, web views, configuration...) come from finder-api.json beside this file, and
 * each answer is computed from the request's JSON body and what the server keeps per device id
 * (inbox, favourites, sign-ins). Answers use the app's envelope: ResponseCode (1 success, 2
 * failure), ErrorCode, Message and Payload, in upper camel case. The games endpoints stand in for
 * a game's server: they answer with the game's prizes and credits, or an empty payload. The
 * directions endpoint (GET /maps/api/directions/json, the app's directions_url setting) stands in
 * for the directions service: it answers in that service's format with a route through the
 * request's points. Images (GET /images/NAME) are the files of images/ beside the data file.
 */
public class FinderApiServer {
    /**
     * The port of the app's finder_server_url, http://127.0.0.1:8088.
     */
    public static final int PORT = 8088;
    private static final String DATA_FILE = "stubs/standin/finder-api.json";
    private static final String SERVICES = "/Services/MobileApp";
    // The app's directions_url setting: the directions service, which answers in its own format
    private static final String DIRECTIONS = "/maps/api/directions/json";
    // Under the ImageBaseUrl setting: the image files of images/ beside the data file
    private static final String IMAGES = "/images/";
    // Message statuses: 1 unopened, 3 opened
    private static final int UNOPENED = 1;
    private static final int OPENED = 3;
    // BaseResponse.ErrorCodes.SOCIAL_MEDIA_NOT_GRANTED in the app
    private static final int SOCIAL_MEDIA_NOT_GRANTED = 2;
    private static final String[] SECTIONS = {"Strings", "Styles", "Settings", "ExternalSettings", "Fonts", "SlideStyles"};

    private static FinderApiServer running;

    private final Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.UPPER_CAMEL_CASE).create();
    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, Device> devices = new HashMap<>();

    private FinderApiServer(JsonObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // No executor: one thread answers every request in turn, so the device state needs no locks.
        server.createContext("/", this::handle);
        server.createContext("/images/", this::image);
        server.start();
    }

    /**
     * Starts the server once per JVM; later calls return the running one (null in a sandbox whose
     * class copy did not start it).
     */
    public static synchronized FinderApiServer start() {
        if (running == null) {
            try {
                running = new FinderApiServer(loadData());
            } catch (BindException e) {
                // Robolectric loads this class once per sandbox: the server another sandbox of
                // this JVM started answers (null here).
                return null;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return running;
    }

    public static synchronized void stop() {
        if (running != null) {
            running.server.stop(0);
            running = null;
        }
    }

    /**
     * The GCM registration id the server keeps for the device, or null.
     */
    public static synchronized String registrationId(String deviceId) {
        Device device = running != null ? running.devices.get(deviceId) : null;
        return device != null ? device.registrationId : null;
    }

    /**
     * The requests the server recorded for the device (tracked actions, detections, feedback...),
     * each with its Service path.
     */
    public static synchronized JsonArray received(String deviceId) {
        Device device = running != null ? running.devices.get(deviceId) : null;
        return device != null ? device.received.deepCopy() : new JsonArray();
    }

    public static void main(String[] args) {
        start();
        System.out.println("Finder API stand-in on http://127.0.0.1:" + PORT);
    }

    /**
     * The data file from the working directory (the repo root), else from the class path.
     */
    private static JsonObject loadData() throws IOException {
        File file = new File(DATA_FILE);
        InputStream in = file.isFile() ? new FileInputStream(file) : FinderApiServer.class.getResourceAsStream("finder-api.json");
        try (Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().equals(DIRECTIONS)) {
            send(exchange, gson.toJson(directions(exchange.getRequestURI().getRawQuery())));
            return;
        }
        if (exchange.getRequestURI().getPath().startsWith(IMAGES)) {
            image(exchange, exchange.getRequestURI().getPath().substring(IMAGES.length()));
            return;
        }
        Reply reply;
        try (Reader reader = new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)) {
            JsonElement body = JsonParser.parseReader(reader);
            reply = answer(exchange.getRequestURI().getPath(), body.isJsonObject() ? body.getAsJsonObject() : new JsonObject());
        } catch (Exception e) {
            reply = fail(e.toString());
        }
        send(exchange, gson.toJson(reply));
    }

    /**
     * The image file of that name from the images folder beside the data file, or 404.
     */
    private static void image(HttpExchange exchange, String name) throws IOException {
        File file = new File(new File(DATA_FILE).getParentFile(), "images/" + new File(name).getName());
        if (!file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] bytes = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void send(HttpExchange exchange, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /**
     * The images under ImageBaseUrl: a PNG of the width and height asked for in the query (64
     * pixels by default), in a colour taken from the image's name.
     */
    private void image(HttpExchange exchange) throws IOException {
        Map<String, Integer> size = new HashMap<>();
        String query = exchange.getRequestURI().getQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] parts = pair.split("=");
            if (parts.length == 2 && parts[1].matches("\\d+")) {
                size.put(parts[0], Integer.parseInt(parts[1]));
            }
        }
        BufferedImage image = new BufferedImage(Math.max(size.getOrDefault("width", 64), 1),
                Math.max(size.getOrDefault("height", 64), 1), BufferedImage.TYPE_INT_RGB);
        int colour = exchange.getRequestURI().getPath().hashCode() & 0xFFFFFF;
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                image.setRGB(x, y, colour);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        exchange.getResponseHeaders().set("Content-Type", "image/png");
        exchange.sendResponseHeaders(200, png.size());
        try (OutputStream out = exchange.getResponseBody()) {
            png.writeTo(out);
        }
    }

    private Reply answer(String path, JsonObject req) throws Exception {
        String service = path.startsWith(SERVICES) ? path.substring(SERVICES.length()) : path;
        String deviceId = str(req, "DeviceId");
        // Init registers a device that comes without an id.
        if (service.equals("/Init") && deviceId.isEmpty()) {
            deviceId = UUID.randomUUID().toString();
        }
        Device device = devices.computeIfAbsent(deviceId, id -> new Device(devices.size() + 1));
        if (service.startsWith("/Games/")) {
            return game(service.substring("/Games/".length()), device);
        }
        switch (service) {
            case "/Init":
                return ok(init(req, deviceId, device));
            case "/Configurations/GetAll":
                return ok(configurations(req));
            case "/Configurations/Strings":
                return ok(object("Strings", strings(language(req))));
            case "/Messages/Count":
                return ok(object("MessageCount", messageCount(device)));
            case "/Messages/ListAndCount":
                JsonObject list = object("Messages", device.messages);
                list.add("MessageCount", messageCount(device));
                return ok(list);
            case "/Messages/Delete":
                List<Integer> deleted = ids(req, "MessageIds");
                device.messages.asList().removeIf(m -> deleted.contains(num(m, "Id")));
                return ok(object("MessageCount", messageCount(device)));
            case "/Messages/MarkAsOpened":
                for (JsonElement m : device.messages) {
                    if (ids(req, "MessageIds").contains(num(m, "Id"))) {
                        m.getAsJsonObject().addProperty("Status", OPENED);
                    }
                }
                return ok(object("MessageCount", messageCount(device)));
            case "/Promotions/MarkAsOpened":
                for (JsonElement m : device.messages) {
                    if (num(m, "Id") == num(req, "MessageId")) {
                        m.getAsJsonObject().addProperty("Status", OPENED);
                    }
                }
                return ok(object("MessageCount", messageCount(device)));
            case "/Messages/Details":
                return found(find(device.messages, "CampaignGuid", req.get("CampaignGuid")), "There is no such message.");
            case "/Stores/List":
                return ok(stationList(req, device));
            case "/Stores/CheckInCandidates":
                return ok(object("Stations", nearest(stations(), dbl(req, "DeviceLatitude"), dbl(req, "DeviceLongitude"),
                        data.get("CheckInRadiusMiles").getAsDouble())));
            case "/Stores/Detail":
                return found(find(data.getAsJsonArray("Stations"), "Id", req.get("StationId")), "There is no such station.");
            case "/Stores/FoodMenu":
                JsonObject station = find(data.getAsJsonArray("Stations"), "Id", req.get("StationId"));
                return station == null ? fail("There is no such station.") : ok(object("Menu", station.has("FoodMenu") ? station.get("FoodMenu") : new JsonArray()));
            case "/Stores/Favourite":
                device.favourites.clear();
                device.favourites.addAll(ids(req, "StationIds"));
                return ok(new JsonObject());
            case "/Stores/CheckIn":
                return checkIn(req, device);
            case "/WebViews/GetDetailsById":
                JsonObject webView = find(data.getAsJsonArray("WebViews"), "Id", req.get("WebViewId"));
                return webView == null ? fail("There is no such page.") : ok(object("WebView", webView));
            case "/Slides/Home":
                return ok(object("Slides", data.get("Slides")));
            case "/Slides/ScheduleIds":
                return ok(object("Slides", slides("Id", ids(req, "SlideScheduleIds"))));
            case "/Slides/Screen":
                return ok(object("Slides", slides("ScreenId", List.of(num(req, "ScreenId")))));
            case "/SDServices/MobileAppSubmitCustomerFeedback.ashx":
                if (str(req, "Comment").trim().isEmpty()) {
                    return fail("Please enter a comment.");
                }
                if (num(req, "DepartmentId") > 0 && find(data.getAsJsonObject("Init").getAsJsonArray("FeedbackDepartments"), "Id", req.get("DepartmentId")) == null) {
                    return fail("There is no such department.");
                }
                return received(device, service, req);
            case "/SDServices/MobileAppUpdateMode.ashx":
                if (find(data.getAsJsonObject("Init").getAsJsonArray("Modes"), "ModeId", req.get("ModeId")) == null) {
                    return fail("There is no such mode.");
                }
                return received(device, service, req);
            case "/TrackAction":
            case "/Beacons/SubmitDetection":
                return received(device, service, req);
            case "/Notifications/AndroidRegistrationIdSet":
                if (str(req, "RegistrationId").isEmpty()) {
                    return fail("No registration id.");
                }
                device.registrationId = str(req, "RegistrationId");
                return ok(new JsonObject());
            case "/Notifications/AndroidRegistrationIdClear":
                device.registrationId = null;
                return ok(new JsonObject());
            case "/ProcessScannedBarcode":
                JsonObject barcode = find(data.getAsJsonArray("Barcodes"), "Code", req.get("ScannedBarcodeCode"));
                if (barcode == null) {
                    return fail("This code is not recognised.");
                }
                Reply scanned = ok(new JsonObject());
                scanned.message = str(barcode, "Message");
                return scanned;
            case "/Promotions/SearchResults":
                JsonObject results = object("Coupons", page(deals(true), req.getAsJsonObject("CouponsPaging")));
                results.add("Deals", page(deals(false), req.getAsJsonObject("DealsPaging")));
                return ok(results);
            case "/Promotions/GetByCampaignGuidOrPromoId":
                JsonObject deal = find(data.getAsJsonArray("Deals"), "CampaignGuid", req.get("CampaignGuid"));
                deal = deal != null ? deal : find(data.getAsJsonArray("Deals"), "Id", req.get("PromoId"));
                return deal == null ? fail("There is no such promotion.") : ok(object("Deal", deal));
            case "/Promotions/RedeemCouponGetBarcode":
                JsonObject coupon = find(deals(true), "Id", req.get("CouponId"));
                if (coupon == null) {
                    return fail("There is no such coupon.");
                }
                device.received.add(req);
                // A coupon without a UPC is read out by its lookup code: redeemed, with no image
                return ok(str(coupon, "UpcCode").isEmpty() ? new JsonObject() : barcodeImage(str(coupon, "UpcCode"), req));
            case "/Loyalty/Init":
                return ok(new JsonObject());
            case "/Loyalty/Login":
                for (JsonElement account : data.getAsJsonArray("LoyaltyAccounts")) {
                    if (str(account.getAsJsonObject(), "AccountNumber").equals(str(req, "AccountNumber"))
                            && str(account.getAsJsonObject(), "Password").equals(str(req, "Password"))) {
                        device.loyaltyAccount = account.getAsJsonObject();
                        return ok(accountDetails(device));
                    }
                }
                return fail("The card number or password is not correct.");
            case "/Loyalty/Logout":
                device.loyaltyAccount = null;
                return ok(new JsonObject());
            case "/Loyalty/AccountDetails":
                return device.loyaltyAccount == null ? fail("You are not signed in.") : ok(accountDetails(device));
            case "/Loyalty/Barcode":
                String number = !str(req, "LoyaltyNumber").isEmpty() ? str(req, "LoyaltyNumber")
                        : device.loyaltyAccount != null ? str(device.loyaltyAccount, "AccountNumber") : "";
                return number.isEmpty() ? fail("You are not signed in.") : ok(barcodeImage(number, req));
            case "/SocialMedia/Status":
                return ok(object("SocialMedias", socialMedia(device)));
            case "/SocialMedia/SignOut":
                device.socialSignedIn.clear();
                return received(device, service, req);
            case "/SubmitSupportRequest":
                return received(device, service, req);
            case "/Geography/AutoComplete":
                return ok(object("Cities", cities(req)));
            default:
                return fail("Unknown service " + path);
        }
    }

    /**
     * A directions answer in the directions service's own format: one route through the origin,
     * the "|"-separated waypoints and the destination, straight from point to point. A point is
     * "latitude,longitude" or the name of a city or station of the data file (the middle of that
     * city's stations); with a point that is neither, no route (NOT_FOUND).
     */
    private JsonObject directions(String query) {
        Map<String, String> params = new HashMap<>();
        for (String pair : (query == null ? "" : query).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        List<String> places = new ArrayList<>();
        places.add(params.getOrDefault("origin", ""));
        if (params.containsKey("waypoints")) {
            places.addAll(Arrays.asList(params.get("waypoints").split("\\|")));
        }
        places.add(params.getOrDefault("destination", ""));
        List<double[]> points = new ArrayList<>();
        for (String place : places) {
            double[] point = place(place.trim());
            if (point == null) {
                JsonObject none = object("routes", new JsonArray());
                none.addProperty("status", "NOT_FOUND");
                return none;
            }
            points.add(point);
        }
        // Each leg holds only its two end points and a straight-line great-circle distance, unlike
        // the directions service, whose legs follow roads and also give a duration and steps.
        JsonArray legs = new JsonArray();
        for (int i = 1; i < points.size(); i++) {
            JsonObject leg = object("start_location", latLng(points.get(i - 1)));
            leg.add("end_location", latLng(points.get(i)));
            double metres = miles(points.get(i - 1)[0], points.get(i - 1)[1], points.get(i)[0], points.get(i)[1]) * 1609.344;
            JsonObject distance = new JsonObject();
            distance.addProperty("value", Math.round(metres));
            distance.addProperty("text", String.format(Locale.ROOT, "%.1f km", metres / 1000));
            leg.add("distance", distance);
            legs.add(leg);
        }
        double[] southwest = {Double.MAX_VALUE, Double.MAX_VALUE};
        double[] northeast = {-Double.MAX_VALUE, -Double.MAX_VALUE};
        StringBuilder polyline = new StringBuilder();
        long lastLat = 0;
        long lastLng = 0;
        for (double[] point : points) {
            southwest = new double[]{Math.min(southwest[0], point[0]), Math.min(southwest[1], point[1])};
            northeast = new double[]{Math.max(northeast[0], point[0]), Math.max(northeast[1], point[1])};
            long lat = Math.round(point[0] * 1e5);
            long lng = Math.round(point[1] * 1e5);
            encode(lat - lastLat, polyline);
            encode(lng - lastLng, polyline);
            lastLat = lat;
            lastLng = lng;
        }
        JsonObject bounds = object("northeast", latLng(northeast));
        bounds.add("southwest", latLng(southwest));
        JsonObject route = object("bounds", bounds);
        route.add("legs", legs);
        route.add("overview_polyline", object("points", new JsonPrimitive(polyline.toString())));
        JsonArray routes = new JsonArray();
        routes.add(route);
        JsonObject answer = object("routes", routes);
        answer.addProperty("status", "OK");
        return answer;
    }

    private double[] place(String place) {
        String[] parts = place.split(",");
        if (parts.length == 2) {
            try {
                return new double[]{Double.parseDouble(parts[0].trim()), Double.parseDouble(parts[1].trim())};
            } catch (NumberFormatException e) {
                // a name with a comma
            }
        }
        double lat = 0;
        double lng = 0;
        int found = 0;
        for (JsonObject station : stations()) {
            if (!place.isEmpty() && (str(station, "City").equalsIgnoreCase(place) || str(station, "Name").equalsIgnoreCase(place))) {
                lat += dbl(station, "Latitude");
                lng += dbl(station, "Longitude");
                found++;
            }
        }
        return found == 0 ? null : new double[]{lat / found, lng / found};
    }

    private static JsonObject latLng(double[] point) {
        JsonObject latLng = new JsonObject();
        latLng.addProperty("lat", point[0]);
        latLng.addProperty("lng", point[1]);
        return latLng;
    }

    /**
     * One value of the encoded polyline format: the signed value shifted left one bit (inverted
     * when negative), in 5-bit chunks from the lowest, each plus 63, 0x20 marking that more
     * follow.
     */
    private static void encode(long value, StringBuilder out) {
        long rest = value < 0 ? ~(value << 1) : value << 1;
        while (rest >= 0x20) {
            out.append((char) ((0x20 | (rest & 0x1f)) + 63));
            rest >>= 5;
        }
        out.append((char) (rest + 63));
    }

    private JsonObject init(JsonObject req, String deviceId, Device device) {
        JsonObject payload = data.getAsJsonObject("Init").deepCopy();
        payload.addProperty("DeviceId", deviceId);
        payload.addProperty("RequestToken", UUID.randomUUID().toString());
        payload.addProperty("AppliedLanguageCode", language(req));
        payload.add("MobileAppConfigurations", configurations(req));
        if (obj(req, "AppConfigCacheVersions").has("IncludeSlides") && obj(req, "AppConfigCacheVersions").get("IncludeSlides").getAsBoolean()) {
            payload.add("Slides", data.get("Slides"));
        }
        payload.add("MessageCount", messageCount(device));
        payload.add("SocialMedia", socialMedia(device));
        payload.add("WebViews", data.get("WebViews"));
        return payload;
    }

    /**
     * The requested configuration types (1 strings, 2 styles, fonts and slide styles, 3 settings
     * and external settings) in versions newer than those the app has cached, strings in the
     * applied language only.
     */
    private JsonObject configurations(JsonObject req) {
        JsonObject cached = obj(req, "AppConfigCacheVersions");
        JsonArray types = cached.has("ConfigurationTypesList") ? cached.getAsJsonArray("ConfigurationTypesList") : new JsonArray();
        String language = language(req);
        JsonObject result = new JsonObject();
        for (String section : SECTIONS) {
            result.add(section, new JsonArray());
        }
        for (JsonElement element : data.getAsJsonArray("Configurations")) {
            JsonObject config = element.getAsJsonObject();
            String section = str(config, "Section");
            boolean newer = !cached.has(section) || cached.get(section).isJsonNull() || num(config, "Version") > cached.get(section).getAsInt();
            if (types.contains(config.get("Type")) && newer && (!config.has("LanguageCode") || str(config, "LanguageCode").equals(language))) {
                result.getAsJsonArray(section).add(config);
            }
        }
        result.add("SlideTemplateIds", data.get("SlideTemplateIds"));
        return result;
    }

    private JsonArray strings(String language) {
        JsonArray strings = new JsonArray();
        for (JsonElement config : data.getAsJsonArray("Configurations")) {
            if (str(config.getAsJsonObject(), "Section").equals("Strings") && str(config.getAsJsonObject(), "LanguageCode").equals(language)) {
                strings.add(config);
            }
        }
        return strings;
    }

    /**
     * The request's language when there are strings in it, else the default language.
     */
    private String language(JsonObject req) {
        return strings(str(req, "LanguageCode")).size() > 0 ? str(req, "LanguageCode") : data.get("DefaultLanguageCode").getAsString();
    }

    /**
     * The slides of the slide schedules whose Id or ScreenId (the key) is one of the ids, in the
     * data file's order.
     */
    private JsonObject slides(String key, List<Integer> ids) {
        JsonArray items = new JsonArray();
        for (JsonElement schedule : data.getAsJsonArray("SlideSchedules")) {
            if (ids.contains(num(schedule, key))) {
                items.addAll(schedule.getAsJsonObject().getAsJsonArray("Items"));
            }
        }
        return object("Items", items);
    }

    private JsonObject messageCount(Device device) {
        int unopened = 0;
        for (JsonElement message : device.messages) {
            if (num(message, "Status") == UNOPENED) {
                unopened++;
            }
        }
        JsonObject count = new JsonObject();
        count.addProperty("Unopened", unopened);
        return count;
    }

    /**
     * List type 1 gives the stations in the map box, 4 the given ids (or the device's favourites),
     * any other the nearest within the radius of the point; types 1 and 3 apply the brand, fuel
     * and amenity filters. One page of PageSize is returned.
     */
    private JsonObject stationList(JsonObject req, Device device) {
        int type = num(req, "RequestListType");
        List<Integer> favourites = ids(req, "StationList").isEmpty() ? new ArrayList<>(device.favourites) : ids(req, "StationList");
        List<JsonObject> matching = new ArrayList<>();
        for (JsonObject station : stations()) {
            double lat = dbl(station, "Latitude");
            double lng = dbl(station, "Longitude");
            if (type == 4 ? favourites.contains(num(station, "Id"))
                    : passesFilters(station, req) && (type != 1 || lat >= dbl(req, "MinLat") && lat <= dbl(req, "MaxLat")
                    && lng >= dbl(req, "MinLong") && lng <= dbl(req, "MaxLong"))) {
                matching.add(station);
            }
        }
        JsonArray stations = type == 1 || type == 4 ? gson.toJsonTree(matching).getAsJsonArray()
                : nearest(matching, dbl(req, "Latitude"), dbl(req, "Longitude"), num(req, "MilesRadius"));
        JsonObject paging = new JsonObject();
        paging.addProperty("PageNumber", Math.max(num(req, "PageNumber"), 1));
        JsonObject payload = object("Stations", page(stations, paging, num(req, "PageSize")));
        payload.add("ImageFeatureGroup", data.get("ImageFeatureGroup"));
        return payload;
    }

    /**
     * The cities of the stations that pass the filters whose names start with the SearchText
     * (any case), each at the centre of those stations.
     */
    private JsonArray cities(JsonObject req) {
        String prefix = str(req, "SearchText").trim().toLowerCase();
        Map<String, List<JsonObject>> byCity = new LinkedHashMap<>();
        for (JsonObject station : stations()) {
            if (passesFilters(station, req) && str(station, "City").toLowerCase().startsWith(prefix)) {
                byCity.computeIfAbsent(str(station, "City"), c -> new ArrayList<>()).add(station);
            }
        }
        JsonArray cities = new JsonArray();
        for (Map.Entry<String, List<JsonObject>> city : byCity.entrySet()) {
            JsonObject entry = new JsonObject();
            entry.addProperty("Name", city.getKey());
            entry.addProperty("Latitude", city.getValue().stream().mapToDouble(s -> dbl(s, "Latitude")).average().orElse(0));
            entry.addProperty("Longitude", city.getValue().stream().mapToDouble(s -> dbl(s, "Longitude")).average().orElse(0));
            cities.add(entry);
        }
        return cities;
    }

    private boolean passesFilters(JsonObject station, JsonObject req) {
        return (num(req, "BrandId") <= 0 || num(station, "BrandId") == num(req, "BrandId"))
                && (num(req, "AmenityFuelFilter") <= 0 || ids(station, "FuelTypeIds").contains(num(req, "AmenityFuelFilter")))
                && ids(station, "FeatureIds").containsAll(ids(req, "AmenityFilter"));
    }

    /**
     * The stations within the radius of the point, nearest first.
     */
    private JsonArray nearest(List<JsonObject> stations, double lat, double lng, double radiusMiles) {
        List<JsonObject> near = new ArrayList<>();
        for (JsonObject station : stations) {
            if (miles(lat, lng, dbl(station, "Latitude"), dbl(station, "Longitude")) <= radiusMiles) {
                near.add(station);
            }
        }
        near.sort(Comparator.comparingDouble(s -> miles(lat, lng, dbl(s, "Latitude"), dbl(s, "Longitude"))));
        return gson.toJsonTree(near).getAsJsonArray();
    }

    private static double miles(double lat1, double lng1, double lat2, double lng2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
        return 3958.8 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /**
     * Records the check-in and echoes it. Networks the device is not signed in to are listed in
     * ErrorSocialMedias, with the not-granted error code.
     */
    private Reply checkIn(JsonObject req, Device device) {
        if (find(data.getAsJsonArray("Stations"), "Id", req.get("StationID")) == null) {
            return fail("There is no such station.");
        }
        JsonArray errors = new JsonArray();
        for (Integer network : ids(req, "SocialMediaNetworks")) {
            if (!device.socialSignedIn.contains(network)) {
                errors.add(network);
            }
        }
        received(device, "/Stores/CheckIn", req);
        JsonObject payload = object("ErrorSocialMedias", errors);
        payload.addProperty("StationId", num(req, "StationID"));
        payload.addProperty("Comment", str(req, "Comment"));
        Reply reply = ok(payload);
        reply.errorCode = errors.size() > 0 ? SOCIAL_MEDIA_NOT_GRANTED : 0;
        return reply;
    }

    private JsonArray socialMedia(Device device) {
        JsonArray networks = data.getAsJsonArray("SocialMedia").deepCopy();
        for (JsonElement network : networks) {
            network.getAsJsonObject().addProperty("LoggedIn", device.socialSignedIn.contains(num(network, "Id")));
        }
        return networks;
    }

    private JsonObject accountDetails(Device device) {
        JsonObject details = new JsonObject();
        details.add("PerGallonDiscountValue", device.loyaltyAccount.get("PerGallonDiscountValue"));
        details.add("PointsBalanceValue", device.loyaltyAccount.get("PointsBalanceValue"));
        return object("AccountDetails", details);
    }

    /**
     * The code as a Code 128 barcode PNG of the requested Width and Height (at least the code's
     * own size), as the ImageBytes payload.
     */
    private JsonObject barcodeImage(String code, JsonObject req) throws Exception {
        BitMatrix matrix = new MultiFormatWriter().encode(code, BarcodeFormat.CODE_128,
                Math.max(num(req, "Width"), 1), Math.max(num(req, "Height"), 1));
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return object("ImageBytes", gson.toJsonTree(png.toByteArray()));
    }

    /**
     * Coupons (EnumType 1) or the other deals.
     */
    private JsonArray deals(boolean coupons) {
        JsonArray deals = new JsonArray();
        for (JsonElement deal : data.getAsJsonArray("Deals")) {
            if ((num(deal, "EnumType") == 1) == coupons) {
                deals.add(deal);
            }
        }
        return deals;
    }

    private JsonArray page(JsonArray items, JsonObject paging) {
        return page(items, paging, data.get("PromotionsPageSize").getAsInt());
    }

    /**
     * The paging's page (from 1) of the items, pageSize items a page (all of them when it is 0).
     */
    private JsonArray page(JsonArray items, JsonObject paging, int pageSize) {
        pageSize = pageSize > 0 ? pageSize : items.size();
        int start = (Math.max(num(paging, "PageNumber"), 1) - 1) * pageSize;
        JsonArray page = new JsonArray();
        for (int i = start; i < Math.min(start + pageSize, items.size()); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    /**
     * A game's answer: the prizes and credits of the game named first in the path, every game's
     * prizes for ActivePrizes, a game user id for Authenticate, otherwise an empty payload.
     */
    private Reply game(String action, Device device) {
        JsonObject games = data.getAsJsonObject("Games");
        String name = action.contains("/") ? action.substring(0, action.indexOf('/')) : "";
        JsonObject game = games.has(name) ? games.getAsJsonObject(name) : new JsonObject();
        switch (action) {
            case "Authenticate":
                return ok(object("GameUserId", gson.toJsonTree(device.number)));
            case "ActivePrizes":
                JsonArray prizes = new JsonArray();
                for (String each : games.keySet()) {
                    prizes.addAll(games.getAsJsonObject(each).getAsJsonArray("Prizes"));
                }
                JsonObject active = object("Prizes", prizes);
                active.add("Credits", new JsonArray());
                return ok(active);
            case "PopBubble/Init":
                return ok(object("Prizes", game.get("Prizes")));
            default:
                return ok(action.endsWith("/PrizeAndCreditLegend") ? game : new JsonObject());
        }
    }

    private Reply received(Device device, String service, JsonObject req) {
        req.addProperty("Service", service);
        device.received.add(req);
        return ok(new JsonObject());
    }

    private List<JsonObject> stations() {
        List<JsonObject> stations = new ArrayList<>();
        for (JsonElement station : data.getAsJsonArray("Stations")) {
            stations.add(station.getAsJsonObject());
        }
        return stations;
    }

    /**
     * The first record whose key has the value, or null.
     */
    private static JsonObject find(JsonArray records, String key, JsonElement value) {
        for (JsonElement record : records) {
            if (value != null && value.equals(record.getAsJsonObject().get(key))) {
                return record.getAsJsonObject();
            }
        }
        return null;
    }

    private Reply found(JsonObject record, String missing) {
        return record == null ? fail(missing) : ok(record);
    }

    private static JsonObject object(String key, JsonElement value) {
        JsonObject object = new JsonObject();
        object.add(key, value);
        return object;
    }

    private static JsonObject obj(JsonObject object, String key) {
        return object.has(key) && object.get(key).isJsonObject() ? object.getAsJsonObject(key) : new JsonObject();
    }

    private static String str(JsonObject object, String key) {
        return object != null && object.has(key) && !object.get(key).isJsonNull() ? object.get(key).getAsString() : "";
    }

    private static int num(JsonElement object, String key) {
        return (int) dbl(object, key);
    }

    private static double dbl(JsonElement object, String key) {
        JsonElement value = object != null && object.isJsonObject() ? object.getAsJsonObject().get(key) : null;
        return value != null && value.isJsonPrimitive() ? value.getAsDouble() : 0;
    }

    private static List<Integer> ids(JsonObject object, String key) {
        List<Integer> ids = new ArrayList<>();
        if (object.has(key) && object.get(key).isJsonArray()) {
            for (JsonElement id : object.getAsJsonArray(key)) {
                ids.add(id.getAsInt());
            }
        }
        return ids;
    }

    private static Reply ok(JsonElement payload) {
        Reply reply = new Reply();
        reply.responseCode = 1;
        reply.payload = payload;
        return reply;
    }

    private static Reply fail(String message) {
        Reply reply = new Reply();
        reply.responseCode = 2;
        reply.message = message;
        return reply;
    }

    /**
     * The envelope of every answer.
     */
    private static class Reply {
        int responseCode;
        int errorCode;
        String message = "";
        JsonElement payload;
    }

    /**
     * What the server keeps for one device id: its inbox, favourites, sign-ins and what it sent.
     */
    private class Device {
        final int number;
        final JsonArray messages = data.getAsJsonArray("Messages").deepCopy();
        final Set<Integer> favourites = new LinkedHashSet<>();
        final Set<Integer> socialSignedIn = new HashSet<>();
        final JsonArray received = new JsonArray();
        JsonObject loyaltyAccount;
        String registrationId;

        Device(int number) {
            this.number = number;
            for (JsonElement network : data.getAsJsonArray("SocialMedia")) {
                if (network.getAsJsonObject().get("LoggedIn").getAsBoolean()) {
                    socialSignedIn.add(num(network, "Id"));
                }
            }
        }
    }
}
