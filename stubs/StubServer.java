/*
 * Stand-in for the MIC Mobile server, which can't be had here. Not the real server: it answers
 * every form that the screens post to AppConstants.RootURL, over HTTPS on localhost:8443, with
 * answers computed from the small data files in stubs/data. Carts are kept in memory while it runs.
 *
 * Start it from the project's root, once `mvn -q generate-sources` has made target/tls:
 *   java stubs/StubServer.java
 * The tests start it themselves, in a process of its own (ServerTest).
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServer {

    private static final int PORT = 8443;

    /** username to (part number to quantity) */
    private static final Map<String, Map<String, Integer>> carts = new HashMap<>();

    private static List<String[]> users, vehicles, products, parts, fitments, specs, cross, catalogs;

    public static void main(String[] args) throws Exception {
        String data = System.getProperty("stub.data", "stubs/data");
        users = table(data, "users");
        vehicles = table(data, "vehicles");
        products = table(data, "products");
        parts = table(data, "parts");
        fitments = table(data, "fitments");
        specs = table(data, "specs");
        cross = table(data, "cross");
        catalogs = table(data, "catalogs");

        KeyStore keyStore = KeyStore.getInstance("JKS");
        try (FileInputStream in = new FileInputStream(System.getProperty("stub.keystore", "target/tls/server.jks"))) {
            keyStore.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", StubServer::handle);
        server.start();
        System.out.println("Stand-in server on https://localhost:" + PORT + "/");
    }

    private static List<String[]> table(String dir, String name) throws IOException {
        return Files.readAllLines(Paths.get(dir, name + ".tsv"), StandardCharsets.UTF_8).stream()
                .filter(line -> !line.isEmpty() && !line.startsWith("#"))
                .map(line -> line.split("\t", -1)).collect(Collectors.toList());
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String base = "https://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                if (path.startsWith("/images/")) {
                    // application/octet-stream: the JVM's URL.getContent() turns image types into
                    // an ImageProducer, and the app reads an InputStream.
                    String part = path.substring("/images/".length()).replace(".png", "");
                    reply(exchange, 200, "application/octet-stream", image(row(parts, 0, part)));
                } else {
                    // The documents that the menu and MIC Plus open: a page that names what was asked for.
                    String page = "<html><body><h1>" + exchange.getRequestURI() + "</h1><p>A page of the stand-in server.</p></body></html>";
                    reply(exchange, 200, "text/html", page.getBytes(StandardCharsets.UTF_8));
                }
                return;
            }
            Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String[] user = row(users, 0, form.getOrDefault("username", ""));
            if (user == null || !user[1].equals(form.get("password"))) {
                reply(exchange, 401, "text/plain", "Unauthorized".getBytes(StandardCharsets.UTF_8));
                return;
            }
            Map<String, String> query = form.containsKey("params") ? query(form.get("params")) : new HashMap<>();
            String action = form.containsKey("action") ? form.get("action") : query.getOrDefault("action", "");
            String answer = answer(action, query, form, user, base);
            if (answer == null) {
                reply(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
            } else {
                reply(exchange, 200, "application/json", answer.getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply(exchange, 500, "text/plain", "Internal Server Error".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void reply(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one posted form, or null for an unknown action or part. */
    private static String answer(String action, Map<String, String> q, Map<String, String> form, String[] user, String base) {
        String year = q.get("year"), make = q.get("make"), model = q.get("model");
        String vehicle = "year:" + year + ",make:" + make + ",model:" + model;
        String partNumber = form.getOrDefault("partNumber", "");
        switch (action) {
            case "login":
                return "{\"icas_id\":" + str(user[2]) + ",\"show_stock_level\":" + str(user[3])
                        + ",\"show_price_from_file\":" + str(user[4]) + ",\"state\":" + str(user[5]) + "}";
            case "getYears":
                return items(distinct(vehicles, v -> true, 0), y -> "{action:getMakes,year:" + y + "}");
            case "getMakes":
                return items(distinct(vehicles, v -> v[0].equals(year), 1), m -> "{action:getModels,year:" + year + ",make:" + m + "}");
            case "getModels":
                return items(distinct(vehicles, v -> v[0].equals(year) && v[1].equals(make), 2),
                        m -> "{action:getProducts,year:" + year + ",make:" + make + ",model:" + m + "}");
            case "getProducts": {
                List<String> rows = new ArrayList<>();
                for (String[] p : productsFor(year, make, model)) {
                    rows.add(item("{action:checkEngineRequirement," + vehicle + ",productCode:" + p[0] + "}", p[1], null, false));
                }
                return items(rows);
            }
            case "checkEngineRequirement": {
                String code = q.get("productCode");
                String[] product = row(products, 0, code);
                String next = "{action:%s," + vehicle + ",productCode:" + code + ",application:%s}";
                List<String> rows = new ArrayList<>();
                if (product[2].equals("-")) {
                    // No engine needed: the positions on the vehicle that the product's parts fit.
                    for (String position : distinct(fitments, f -> fits(f, year, make, model, code), 4)) {
                        rows.add(item(String.format(next, "getOtherPartsFromModel", position), position, null, false));
                    }
                } else {
                    int key = product[2].equals("appno") ? 4 : 5;
                    for (String[] v : vehicles) {
                        if (v[0].equals(year) && v[1].equals(make) && v[2].equals(model)) {
                            rows.add(item(String.format(next, "getPartsFromEngine", v[key]), v[3], null, false));
                        }
                    }
                }
                return items(rows);
            }
            case "getEngineApps":
            case "getPartsFromEngine":
            case "getOtherPartsFromModel": {
                List<String> rows = new ArrayList<>();
                for (String[] f : fitments) {
                    if (fits(f, year, make, model, q.get("productCode")) && f[4].equals(q.get("application"))) {
                        rows.add(item("{part:" + f[0] + "}", f[0], f[6], true));
                    }
                }
                return items(rows);
            }
            case "getVehicleByVin":
            case "getVehicleByLicense_Plate": {
                String[] v = null;
                for (String[] candidate : vehicles) {
                    if (action.equals("getVehicleByVin") ? candidate[6].equalsIgnoreCase(q.get("vinnum"))
                            : candidate[7].equalsIgnoreCase(q.get("license_plate")) && candidate[8].equalsIgnoreCase(q.get("state"))) {
                        v = candidate;
                    }
                }
                if (v == null) return "[{\"year\":\"NA\"}]";
                return "[{\"year\":" + str(v[0]) + ",\"make\":" + str(v[1]) + ",\"model\":" + str(v[2])
                        + ",\"appno\":" + str(v[4]) + ",\"engineid\":" + str(v[5]) + "}]";
            }
            case "mic_plus_check_user_allow":
                return "{\"motor_access_status\":" + str(user[6]) + "}";
            case "mic_plus_get_engines": {
                List<String> rows = new ArrayList<>();
                for (String[] v : vehicles) {
                    if (v[0].equals(year) && v[1].equals(make) && v[2].equals(model)) {
                        rows.add(item("{action:mic_plus_get_applications," + vehicle + ",engine:" + v[5] + "}", v[3], null, false));
                    }
                }
                return items(rows);
            }
            case "mic_plus_get_applications": {
                List<String> rows = new ArrayList<>();
                for (String[] p : productsFor(year, make, model)) {
                    rows.add(item("{action:prepare_url_for_mic_plus," + vehicle + ",engine:" + q.get("engine")
                            + ",productCode:" + p[0] + "}", p[1], null, false));
                }
                return items(rows);
            }
            case "prepare_url_for_mic_plus":
                return base + "docs/mic_plus?year=" + url(year) + "&make=" + url(make) + "&model=" + url(model)
                        + "&engine=" + url(q.get("engine")) + "&productCode=" + url(q.get("productCode"));
            case "getMighty_Catalog_URL":
            case "getTSA_Catalog_URL":
            case "getBattery_Catalog_URL":
            case "getATF_Catalog_URL":
                return base + row(catalogs, 0, action)[1];
            case "getPrice":
                return price(q.get("parts"), user);
            case "getPart": {
                String[] part = row(parts, 0, partNumber);
                return part == null ? "[]" : "[{\"part_no\":" + str(part[0]) + ",\"prodcode\":" + str(part[1]) + "}]";
            }
            case "getPartImage": {
                String[] part = row(parts, 0, partNumber);
                return part == null || part[6].equals("n") ? "FileNotFound"
                        : "{\"images\":[" + str(base + "images/" + part[0] + ".png") + "]}";
            }
            case "getPartInfo":
                return "{\"specs\":[" + specs.stream().filter(s -> s[0].equals(partNumber))
                        .map(s -> "{\"n\":" + str(s[1]) + ",\"d\":" + str(s[2]) + "}").collect(Collectors.joining(",")) + "]}";
            case "getApplications": {
                // Sorted by make, model, quantity and year, so that runs of one vehicle and
                // quantity come together and the screen can group them into year ranges.
                Set<List<String>> applications = new TreeSet<>(Comparator.comparing((List<String> a) -> a.get(0))
                        .thenComparing(a -> a.get(1)).thenComparing(a -> a.get(2)).thenComparing(a -> a.get(3)));
                for (String[] f : fitments) {
                    if (f[0].equals(partNumber)) applications.add(List.of(f[2], f[3], f[5], f[1]));
                }
                return "{\"applications\":[" + applications.stream().map(a -> "{\"mk\":" + str(a.get(0)) + ",\"ml\":"
                        + str(a.get(1)) + ",\"pq\":" + str(a.get(2)) + ",\"yr\":" + str(a.get(3)) + "}")
                        .collect(Collectors.joining(",")) + "]}";
            }
            case "getCrossReference": {
                String number = form.getOrDefault("competitorPartNumber", "");
                return "{\"parts\":[" + cross.stream().filter(c -> c[0].equalsIgnoreCase(number))
                        .map(c -> "{\"c\":" + str(c[0]) + ",\"p\":" + str(c[2]) + ",\"n\":" + str(c[1]) + "}")
                        .collect(Collectors.joining(",")) + "]}";
            }
            case "addToCart":
                if (row(parts, 0, partNumber) == null) return null;
                synchronized (carts) {
                    carts.computeIfAbsent(user[0], u -> new LinkedHashMap<>()).merge(partNumber, 1, Integer::sum);
                }
                // falls through: the answer is the cart as it now stands
            case "getCart":
                synchronized (carts) {
                    return "{\"items\":[" + carts.getOrDefault(user[0], Map.of()).entrySet().stream()
                            .map(e -> "{\"part\":" + str(e.getKey()) + ",\"qty\":" + str(e.getValue().toString()) + "}")
                            .collect(Collectors.joining(",")) + "]}";
                }
            default:
                return null;
        }
    }

    /**
     * [{"PART":[{"Price","List_Price","Available", and stock_qty for a user shown stock levels,
     * costprice and listprice for a user shown prices from file}], ...}], or [] when no part has one.
     */
    private static String price(String partList, String[] user) {
        List<String> priced = new ArrayList<>();
        for (String number : partList.split(",")) {
            String[] p = row(parts, 0, number.trim());
            if (p == null) continue;
            String prices = "\"Price\":" + str(p[2]) + ",\"List_Price\":" + str(p[3])
                    + ",\"Available\":" + str(Integer.parseInt(p[5]) > 0 ? "Yes" : "No");
            if (user[3].equals("t")) prices += ",\"stock_qty\":" + str(p[5]);
            if (user[4].equals("t")) prices += ",\"costprice\":" + str(p[4]) + ",\"listprice\":" + str(p[3]);
            priced.add(str(p[0]) + ":[{" + prices + "}]");
        }
        return priced.isEmpty() ? "[]" : "[{" + String.join(",", priced) + "}]";
    }

    /** The products that have a part fitting the vehicle, in the order of products.tsv. */
    private static List<String[]> productsFor(String year, String make, String model) {
        return products.stream().filter(p -> fitments.stream().anyMatch(f -> fits(f, year, make, model, p[0])))
                .collect(Collectors.toList());
    }

    private static boolean fits(String[] fitment, String year, String make, String model, String productCode) {
        String[] part = row(parts, 0, fitment[0]);
        return fitment[1].equals(year) && fitment[2].equals(make) && fitment[3].equals(model) && part[1].equals(productCode);
    }

    /** A plain placeholder: one solid square, its colour taken from the part number. */
    private static byte[] image(String[] part) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((part[0].hashCode() & 0xff) / 255f, 0.6f, 0.8f);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) image.setRGB(x, y, rgb);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    private static String[] row(List<String[]> table, int column, String value) {
        for (String[] row : table) {
            if (row[column].equals(value)) return row;
        }
        return null;
    }

    private static List<String> distinct(List<String[]> table, java.util.function.Predicate<String[]> filter, int column) {
        Set<String> values = new LinkedHashSet<>();
        for (String[] row : table) {
            if (filter.test(row)) values.add(row[column]);
        }
        return new ArrayList<>(values);
    }

    /** {"items":[...]} of the labels, each one's id made by next. */
    private static String items(List<String> labels, java.util.function.Function<String, String> next) {
        return items(labels.stream().map(label -> item(next.apply(label), label, null, false)).collect(Collectors.toList()));
    }

    private static String items(List<String> rows) {
        return "{\"items\":[" + String.join(",", rows) + "]}";
    }

    /** One row: its id, written here with keys and values unquoted, goes out as quoted JSON. */
    private static String item(String id, String text, String desc, boolean leaf) {
        String json = query(id).entrySet().stream().map(e -> str(e.getKey()) + ":" + str(e.getValue()))
                .collect(Collectors.joining(",", "{", "}"));
        return "{\"id\":" + str(json) + ",\"text\":" + str(text) + (desc == null ? "" : ",\"desc\":" + str(desc))
                + (leaf ? ",\"leaf\":\"1\"" : "") + "}";
    }

    private static String str(String value) {
        return "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static String url(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    /**
     * The screens' queries: {action:getMakes,year:2010}, with keys and values quoted or not, and
     * commas inside quotes kept, as in {"parts":"A,B"}.
     */
    private static Map<String, String> query(String params) {
        Map<String, String> fields = new LinkedHashMap<>();
        String inner = params.trim().replaceAll("^\\{|\\}$", "");
        StringBuilder token = new StringBuilder();
        String key = null;
        boolean quoted = false;
        for (char c : (inner + ",").toCharArray()) {
            if (c == '"') {
                quoted = !quoted;
            } else if (!quoted && c == ':' && key == null) {
                key = token.toString().trim();
                token.setLength(0);
            } else if (!quoted && c == ',') {
                if (key != null) fields.put(key, token.toString().trim());
                key = null;
                token.setLength(0);
            } else {
                token.append(c);
            }
        }
        return fields;
    }
}
