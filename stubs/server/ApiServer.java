// Stand-in for the app's server: a small JDK HTTP server that answers the app's API paths from the JSON data files in its data folder.
package server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

/**
 * Answers every path the app's requests use. Each answer is computed from the request body and the
 * data files (settings, stations, bicycles, vehicles, tweets). Tips and photos it receives are kept
 * in {@link #tips} and {@link #photos}, logged to System.out, and photos are written to
 * {@link #getStoreDir()} (a temporary directory removed when the JVM exits).
 */
public final class ApiServer {
    public static final String DEFAULT_DATA_DIR = "stubs/server/data";
    /** The path a tip's photo is posted to is this prefix followed by the tip id. */
    public static final String PHOTO_PATH = "/TipPolitiet/api/v3/TipBillede/";
    /** The news images (tweet media and profile pictures) are served under this path. */
    public static final String IMAGE_PATH = "/MobileBridge/TwitterNews/Images/";

    /** A tip as received by CreateTipPolitiet. */
    public static final class StoredTip {
        public final int id;
        public final JsonObject tip;
        public final JsonObject deviceInfo;
        public final int expectedPhotos;
        public final List<StoredPhoto> photos = new CopyOnWriteArrayList<>();

        StoredTip(int id, JsonObject tip, JsonObject deviceInfo, int expectedPhotos) {
            this.id = id;
            this.tip = tip;
            this.deviceInfo = deviceInfo;
            this.expectedPhotos = expectedPhotos;
        }

        /** A top-level field of the tip as text (e.g. "Besked", "KredsNr", "TipType"), or null. */
        public String get(String field) {
            return text(tip, field);
        }
    }

    /** A photo as received on a tip's photo path. */
    public static final class StoredPhoto {
        public final int tipId;
        public final int number;
        public final File file;
        public final int size;

        StoredPhoto(int tipId, int number, File file, int size) {
            this.tipId = tipId;
            this.number = number;
            this.file = file;
            this.size = size;
        }
    }

    private interface Api {
        Reply answer(JsonObject body, String path, HttpExchange exchange) throws IOException;
    }

    private static final class Reply {
        final int code;
        final JsonObject body;

        Reply(int code, JsonObject body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final Pattern HASHTAG = Pattern.compile("#([\\p{L}\\p{N}_]+)");
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    public final List<StoredTip> tips = new CopyOnWriteArrayList<>();
    public final List<StoredPhoto> photos = new CopyOnWriteArrayList<>();

    private final int requestedPort;
    private final File storeDir;
    private final JsonObject settings;
    private final JsonArray stations;
    private final JsonArray bicycles;
    private final JsonArray vehicles;
    private final JsonArray tweets;
    private final Set<String> images = new HashSet<>();
    private final Map<String, Api> routes = new HashMap<>();
    private final AtomicInteger nextTipId = new AtomicInteger(1);
    private HttpServer server;
    private ExecutorService executor;

    /** Reads the data files from dataDir; port 0 picks a free port (see {@link #getPort()}). */
    public ApiServer(int port, File dataDir) {
        this.requestedPort = port;
        try {
            settings = read(dataDir, "settings.json");
            stations = read(dataDir, "stations.json").getAsJsonArray("Stationer");
            bicycles = read(dataDir, "bicycles.json").getAsJsonArray("EfterlysteCykler");
            vehicles = read(dataDir, "vehicles.json").getAsJsonArray("Koeretoejer");
            tweets = read(dataDir, "tweets.json").getAsJsonArray("Tweets");
            storeDir = Files.createTempDirectory("tipstore-").toFile();
            storeDir.deleteOnExit();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : tweets) {
            JsonObject t = e.getAsJsonObject();
            images.add(profileImage(text(t, "ScreenName")));
            if (t.has("Billeder")) {
                for (JsonElement name : t.getAsJsonArray("Billeder")) {
                    images.add(name.getAsString());
                }
            }
        }
        routes.put("/TipPolitiet/api/v2/GetForceUpdate", (b, p, x) -> forceUpdate(b));
        routes.put("/TipPolitiet/api/v2/GetAdresser", (b, p, x) -> addresses(b));
        routes.put("/TipPolitiet/api/v2/GetCykelEfterlysning", (b, p, x) -> bicycle(b));
        routes.put("/TipPolitiet/api/v3/GetBilEfterlysning", (b, p, x) -> vehicle(b));
        routes.put("/TipPolitiet/api/v2/GetGPS2Kreds", (b, p, x) -> nearestDistrict(b));
        routes.put("/TipPolitiet/api/v3/CreateTipPolitiet", (b, p, x) -> createTip(b));
        routes.put("/MobileBridge/TwitterNews/Api/v1/FetchNews", (b, p, x) -> news(b, x));
    }

    public ApiServer start() {
        try {
            // Bound to the loopback address only, so unlike the real server it answers just
            // callers on the same machine.
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), requestedPort), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "ApiServer");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    /** The port it listens on (the one chosen by the system when 0 was given). */
    public int getPort() {
        return server != null ? server.getAddress().getPort() : requestedPort;
    }

    /** The directory the received photos are written to. */
    public File getStoreDir() {
        return storeDir;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            // The app joins base URL and path, which may give "//TipPolitiet/..."; the raw URI text
            // is used because a leading "//" would otherwise be read as a host.
            String path = exchange.getRequestURI().toString().replaceAll("[?#].*$", "").replaceAll("/{2,}", "/");
            String method = exchange.getRequestMethod();
            if (path.startsWith(IMAGE_PATH)) {
                String name = path.substring(IMAGE_PATH.length());
                if (!method.equals("GET")) {
                    send(exchange, 405, "text/plain", "GET only".getBytes(StandardCharsets.UTF_8));
                } else if (!images.contains(name)) {
                    send(exchange, 404, "text/plain", ("no image " + name).getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "image/png", placeholderPng(name));
                }
                return;
            }
            Api api = path.startsWith(PHOTO_PATH) ? this::photo : routes.get(path);
            Reply reply;
            if (api == null) {
                reply = error(404, 1, "Ukendt sti: " + path);
            } else if (!method.equals("POST")) {
                reply = error(405, 1, "Kun POST");
            } else {
                JsonObject body = parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                reply = body == null ? error(400, 1, "Forespørgslen er ikke et JSON-objekt") : api.answer(body, path, exchange);
            }
            send(exchange, reply.code, "application/json; charset=utf-8", GSON.toJson(reply.body).getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "application/json; charset=utf-8", GSON.toJson(error(500, 1, String.valueOf(e)).body).getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    // {DeviceInfo, Version} -> {"Result": Version below the lowest version allowed}
    private Reply forceUpdate(JsonObject body) {
        String version = text(body, "Version");
        if (version == null || !version.matches(".*\\d.*")) {
            return error(400, 1, "Version mangler");
        }
        JsonObject out = new JsonObject();
        out.addProperty("Result", compareVersions(version, text(settings, "LavesteVersion")) < 0);
        return ok(out);
    }

    // {DeviceInfo, KredsNr} -> {"Stationer": [the district's stations]}
    private Reply addresses(JsonObject body) {
        Integer district = number(text(body, "KredsNr"));
        if (district == null) {
            return error(400, 1, "KredsNr mangler");
        }
        JsonArray list = new JsonArray();
        for (JsonElement e : stations) {
            JsonObject station = e.getAsJsonObject();
            if (district.equals(number(text(station, "KredsNr")))) {
                JsonObject copy = station.deepCopy();
                copy.remove("KredsNr");
                list.add(copy);
            }
        }
        JsonObject out = new JsonObject();
        out.add("Stationer", list);
        return ok(out);
    }

    // {DeviceInfo, Stelnummer} -> {"GetCykelEfterlysningStatusResponse": {CykelEfterlysningStatus | Fejl}}
    private Reply bicycle(JsonObject body) {
        String frame = normalize(text(body, "Stelnummer"));
        JsonObject status = new JsonObject();
        if (frame.isEmpty()) {
            status.add("Fejl", fejl(1, "Stelnummer mangler"));
        } else {
            JsonObject result = new JsonObject();
            result.addProperty("Stelnummer", frame);
            result.addProperty("EfterlysningFundet", find(bicycles, "Stelnummer", frame) != null);
            status.add("CykelEfterlysningStatus", result);
        }
        JsonObject out = new JsonObject();
        out.add("GetCykelEfterlysningStatusResponse", status);
        return ok(out);
    }

    // {DeviceInfo, Registreringsnummer, Stelnummer} -> {BilEfterlysningStatus} or {Fejl}
    private Reply vehicle(JsonObject body) {
        String plate = normalize(text(body, "Registreringsnummer"));
        String frame = normalize(text(body, "Stelnummer"));
        JsonObject out = new JsonObject();
        if (plate.isEmpty() && frame.isEmpty()) {
            out.add("Fejl", fejl(1, "Registreringsnummer eller stelnummer mangler"));
            return ok(out);
        }
        JsonObject known = plate.isEmpty() ? find(vehicles, "Stelnummer", frame) : find(vehicles, "Registreringsnummer", plate);
        if (known == null) {
            out.add("Fejl", fejl(2, "Køretøjet er ikke kendt: " + (plate.isEmpty() ? frame : plate)));
            return ok(out);
        }
        JsonObject status = new JsonObject();
        for (String field : new String[] {"Registreringsnummer", "Stelnummer", "Fabrikat", "Model", "Aargang", "Farve"}) {
            status.addProperty(field, text(known, field));
        }
        status.addProperty("EfterlysningFundet", known.has("Efterlyst") && known.get("Efterlyst").getAsBoolean());
        out.add("BilEfterlysningStatus", status);
        return ok(out);
    }

    // {DeviceInfo, GPSKoordinat {Latitude, Longitude}} -> {"KredsNr": district of the nearest station}
    private Reply nearestDistrict(JsonObject body) {
        JsonObject gps = object(body, "GPSKoordinat");
        if (gps == null || !gps.has("Latitude") || !gps.has("Longitude")) {
            return error(400, 1, "GPSKoordinat mangler");
        }
        double lat = gps.get("Latitude").getAsDouble();
        double lon = gps.get("Longitude").getAsDouble();
        Integer best = null;
        double bestDistance = Double.MAX_VALUE;
        for (JsonElement e : stations) {
            JsonObject station = e.getAsJsonObject();
            JsonObject pos = object(station, "GPSPosition");
            double d = distanceKm(lat, lon, pos.get("Latitude").getAsDouble(), pos.get("Longitude").getAsDouble());
            if (d < bestDistance) {
                bestDistance = d;
                best = number(text(station, "KredsNr"));
            }
        }
        if (best == null) {
            return error(404, 1, "Ingen stationer");
        }
        JsonObject out = new JsonObject();
        out.addProperty("KredsNr", best);
        return ok(out);
    }

    // {DeviceInfo, Tip} -> {"Resultat": true, "BilledUrl": photo path when AntalBilleder > 0}
    private Reply createTip(JsonObject body) {
        JsonObject tip = object(body, "Tip");
        JsonObject out = new JsonObject();
        String type = tip == null ? null : text(tip, "TipType");
        if (type == null || type.isEmpty() || number(text(tip, "KredsNr")) == null) {
            out.addProperty("Resultat", false);
            return new Reply(400, out);
        }
        int expected = tip.has("AntalBilleder") ? tip.get("AntalBilleder").getAsInt() : 0;
        StoredTip stored = new StoredTip(nextTipId.getAndIncrement(), tip, object(body, "DeviceInfo"), expected);
        tips.add(stored);
        System.out.println("ApiServer: stored tip " + stored.id + " (type " + type + ", district " + text(tip, "KredsNr")
                + ", photos announced " + expected + "): " + GSON.toJson(tip));
        out.addProperty("Resultat", true);
        if (expected > 0) {
            out.addProperty("BilledUrl", PHOTO_PATH + stored.id);
        }
        return ok(out);
    }

    // {DeviceInfo, Billed {Nummer, Data}} on PHOTO_PATH + tip id -> {"Resultat"} (+ "FejlTekst")
    private Reply photo(JsonObject body, String path, HttpExchange exchange) throws IOException {
        Integer tipId = number(path.substring(PHOTO_PATH.length()));
        StoredTip tip = null;
        for (StoredTip t : tips) {
            if (tipId != null && t.id == tipId) {
                tip = t;
            }
        }
        if (tip == null) {
            return new Reply(404, photoResult("Ukendt tip: " + path));
        }
        JsonObject image = object(body, "Billed");
        String data = image == null ? null : text(image, "Data");
        if (data == null) {
            return new Reply(400, photoResult("Billed mangler"));
        }
        int number = image.has("Nummer") && !image.get("Nummer").isJsonNull() ? image.get("Nummer").getAsInt() : 0;
        if (number < 0 || number >= tip.expectedPhotos) {
            return ok(photoResult("Billede " + number + " er ikke anmeldt for tip " + tip.id));
        }
        byte[] bytes;
        try {
            bytes = Base64.getDecoder().decode(data);
        } catch (IllegalArgumentException e) {
            return ok(photoResult("Data er ikke base64"));
        }
        String ext = startsWith(bytes, 0xFF, 0xD8, 0xFF) ? "jpg" : startsWith(bytes, 0x89, 'P', 'N', 'G') ? "png" : null;
        if (ext == null) {
            return ok(photoResult("Data er ikke et billede"));
        }
        File file = new File(storeDir, "tip-" + tip.id + "-" + number + "." + ext);
        Files.write(file.toPath(), bytes);
        file.deleteOnExit();
        StoredPhoto stored = new StoredPhoto(tip.id, number, file, bytes.length);
        tip.photos.add(stored);
        photos.add(stored);
        System.out.println("ApiServer: stored photo " + number + " of tip " + tip.id + " (" + bytes.length + " bytes) in " + file);
        return ok(photoResult(null));
    }

    // {DeviceInfo, TweetDistrict} -> {"Tweets": [that district's tweets, newest first]}
    private Reply news(JsonObject body, HttpExchange exchange) {
        Integer district = number(text(body, "TweetDistrict"));
        if (district == null) {
            return error(400, 1, "TweetDistrict mangler");
        }
        String host = exchange.getRequestHeaders().getFirst("Host");
        String imageBase = "http://" + (host != null ? host : "localhost:" + getPort()) + IMAGE_PATH;
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Europe/Copenhagen"));
        long now = System.currentTimeMillis();

        List<JsonObject> chosen = new ArrayList<>();
        for (JsonElement e : tweets) {
            if (district.equals(number(text(e.getAsJsonObject(), "TweetDistrict")))) {
                chosen.add(e.getAsJsonObject());
            }
        }
        chosen.sort(Comparator.comparingLong(t -> t.get("AlderMinutter").getAsLong()));
        JsonArray list = new JsonArray();
        for (JsonObject t : chosen) {
            JsonObject tweet = new JsonObject();
            tweet.addProperty("TweetId", t.get("TweetId").getAsLong());
            // Made from the current time less the file's AlderMinutter, so the same tweet gets a
            // new date on each request, where a real feed gives the fixed time it was posted.
            tweet.addProperty("CreatedDate", format.format(new Date(now - t.get("AlderMinutter").getAsLong() * 60000L)));
            tweet.addProperty("Text", text(t, "Text"));
            tweet.addProperty("ScreenName", text(t, "ScreenName"));
            tweet.addProperty("ProfileImageUrl", imageBase + profileImage(text(t, "ScreenName")));
            if (t.has("Billeder") && t.getAsJsonArray("Billeder").size() > 0) {
                JsonArray media = new JsonArray();
                for (JsonElement name : t.getAsJsonArray("Billeder")) {
                    JsonObject m = new JsonObject();
                    m.addProperty("MediaUrl", imageBase + name.getAsString());
                    media.add(m);
                }
                tweet.add("MediaList", media);
            }
            Set<String> tags = new LinkedHashSet<>();
            Matcher m = HASHTAG.matcher(text(t, "Text"));
            while (m.find()) {
                tags.add(m.group(1));
            }
            if (!tags.isEmpty()) {
                JsonArray hashtags = new JsonArray();
                for (String tag : tags) {
                    JsonObject h = new JsonObject();
                    h.addProperty("Hashtag", tag);
                    hashtags.add(h);
                }
                tweet.add("HashtagList", hashtags);
            }
            list.add(tweet);
        }
        JsonObject out = new JsonObject();
        out.add("Tweets", list);
        return ok(out);
    }

    // ---- helpers

    private static JsonObject read(File dir, String name) throws IOException {
        // Gson reads leniently here, so the files may start with a "//" comment line.
        return JsonParser.parseString(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static JsonObject parseObject(String text) {
        try {
            JsonElement e = JsonParser.parseString(text);
            return e.isJsonObject() ? e.getAsJsonObject() : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        exchange.getResponseBody().write(body);
    }

    private static Reply ok(JsonObject body) {
        return new Reply(200, body);
    }

    private static Reply error(int code, int id, String text) {
        JsonObject out = new JsonObject();
        out.add("Fejl", fejl(id, text));
        return new Reply(code, out);
    }

    private static JsonObject fejl(int id, String text) {
        JsonObject f = new JsonObject();
        f.addProperty("FejlId", id);
        f.addProperty("FejlBeskrivelse", text);
        return f;
    }

    private static JsonObject photoResult(String errorText) {
        JsonObject out = new JsonObject();
        out.addProperty("Resultat", errorText == null);
        if (errorText != null) {
            out.addProperty("FejlTekst", errorText);
        }
        return out;
    }

    static String text(JsonObject o, String field) {
        JsonElement e = o == null ? null : o.get(field);
        return e == null || !e.isJsonPrimitive() ? null : e.getAsString().trim();
    }

    private static JsonObject object(JsonObject o, String field) {
        JsonElement e = o.get(field);
        return e != null && e.isJsonObject() ? e.getAsJsonObject() : null;
    }

    private static Integer number(String s) {
        try {
            return s == null ? null : Integer.valueOf(s.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    // Frame numbers and plates are compared without case, spaces and dashes.
    private static String normalize(String s) {
        return s == null ? "" : s.replaceAll("[\\s-]", "").toUpperCase(Locale.ROOT);
    }

    private static JsonObject find(JsonArray list, String field, String normalizedValue) {
        for (JsonElement e : list) {
            if (normalize(text(e.getAsJsonObject(), field)).equals(normalizedValue)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    // Compares dotted versions part by part as numbers; missing parts count as 0.
    private static int compareVersions(String a, String b) {
        String[] x = a.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        String[] y = b.replaceAll("^\\D+|\\D+$", "").split("\\D+");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? Long.parseLong(x[i]) : 0;
            long q = i < y.length ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private static boolean startsWith(byte[] bytes, int... prefix) {
        if (bytes.length < prefix.length) {
            return false;
        }
        for (int i = 0; i < prefix.length; i++) {
            if ((bytes[i] & 0xFF) != prefix[i]) {
                return false;
            }
        }
        return true;
    }

    private static String profileImage(String screenName) {
        return "profil-" + screenName.toLowerCase(Locale.ROOT) + ".png";
    }

    // A plain one-colour PNG; profile pictures are 48x48, other images 320x180, the colour follows the name.
    static byte[] placeholderPng(String name) throws IOException {
        boolean profile = name.startsWith("profil-");
        int w = profile ? 48 : 320;
        int h = profile ? 48 : 180;
        int rgb = 0x303030 | (name.hashCode() & 0x8F8F8F);
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int y = 0; y < h; y++) {
            raw.write(0);
            for (int x = 0; x < w; x++) {
                raw.write(rgb >> 16);
                raw.write(rgb >> 8);
                raw.write(rgb);
            }
        }
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (DeflaterOutputStream z = new DeflaterOutputStream(zipped)) {
            raw.writeTo(z);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
        chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).array());
        chunk(png, "IDAT", zipped.toByteArray());
        chunk(png, "IEND", new byte[0]);
        return png.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
        out.writeBytes(t);
        out.writeBytes(data);
        out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }

    /** Runs the server alone: java server.ApiServer [port, default 8089] [data dir, default stubs/server/data]. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        File dataDir = new File(args.length > 1 ? args[1] : DEFAULT_DATA_DIR);
        ApiServer api = new ApiServer(port, dataDir).start();
        Runtime.getRuntime().addShutdownHook(new Thread(api::stop));
        System.out.println("ApiServer: listening on http://localhost:" + api.getPort() + "/ with data from "
                + dataDir.getAbsolutePath() + "; photos go to " + api.getStoreDir());
    }
}
