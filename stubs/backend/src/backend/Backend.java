// A stand-in for the app's PHP backend: the api_v2/*.php endpoints it calls and the uploads/ images,
// seeded from stubs/backend/seed.txt, state in memory. Alone: java stubs/backend/src/backend/Backend.java [port]
// In tests: Backend.start(0) returns the port; Backend.reset() reloads the seed.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.time.format.ResolverStyle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import static java.nio.charset.StandardCharsets.UTF_8;

public class Backend {
    static final int PAGE_SIZE = 50;
    static final DateTimeFormatter DMY = DateTimeFormatter.ofPattern("dd/MM/uuuu")
            .withResolverStyle(ResolverStyle.LENIENT);
    static final Set<String> POSTS = Set.of("login", "add_bill", "edit_bill", "delete_bill",
            "verify_cusmobile", "add_customer", "edit_customer");
    static final String[] BILL_FIELDS = {"quo_header", "quo_sr_no", "quo_date", "quo_delivery_date",
            "cli_id", "cli_name", "cli_email", "cli_phone_no", "cli_address", "cli_city", "cli_gym_area",
            "quo_note", "com_name", "com_tax_no", "com_add1", "com_add2", "com_phn_no", "com_mob_no",
            "com_email", "com_website", "com_cont_person", "account_name", "account_no", "bank_name",
            "ifsc_code", "micr_code", "branch", "quo_tax_1", "quo_tax_v_1", "quo_dis_type", "quo_dis_amt",
            "transport_charges", "tax_amount", "discount_amount", "pack_persent_1", "pack_amount_1",
            "ins_percent", "ins_amt", "quo_total", "multi_del_date"};
    // Bill field <- organisation field, for the seeded bills.
    static final String[][] FROM_ORG = {{"com_name", "name"}, {"com_tax_no", "gst"}, {"com_add1", "address"},
            {"com_add2", "address2"}, {"com_phn_no", "phone"}, {"com_mob_no", "phone2"}, {"com_email", "email"},
            {"com_website", "website"}, {"account_name", "account_name"}, {"account_no", "account_no"},
            {"bank_name", "bank_name"}, {"ifsc_code", "ifsc_code"}, {"micr_code", "micr_code"}, {"branch", "branch"},
            {"quo_tax_v_1", "tax_p"}, {"pack_persent_1", "packing_percentage"}, {"ins_percent", "insurance_percent"}};

    static HttpServer server;
    static final Path seedFile = Path.of("stubs/backend/seed.txt");
    static final Object lock = new Object();

    static List<Map<String, String>> orgs, users, customers, products, arrivals, bills;
    static Map<String, List<Map<String, String>>> lines;

    public static void main(String[] args) {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + port);
    }

    /** Starts the server on the port (0 = a free one) with a fresh seed; returns the bound port. */
    public static synchronized int start(int port) {
        if (server != null) {
            return server.getAddress().getPort();
        }
        reset();
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.createContext("/", Backend::handle);
        server.setExecutor(Executors.newFixedThreadPool(8));
        server.start();
        return server.getAddress().getPort();
    }

    /** Drops every change and loads the seed file again. */
    public static void reset() {
        synchronized (lock) {
            load(readSeed(seedFile));
        }
    }

    // ---- HTTP, forms and JSON ----

    static void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String name = path.matches("/api_v2/\\w+\\.php") ? path.substring(8, path.length() - 4) : "";
            String method = POSTS.contains(name) ? "POST" : "GET";
            if (path.startsWith("/uploads/")) {
                serveImage(ex, path.substring("/uploads/".length()));
            } else if (!method.equals(ex.getRequestMethod())) {
                send(ex, 405, "text/plain", ("Use " + method).getBytes(UTF_8));
            } else {
                Map<String, String> p = params(ex);
                Object reply;
                synchronized (lock) {
                    reply = route(name, p);
                }
                if (reply == null) {
                    send(ex, 404, "text/plain", "Not found".getBytes(UTF_8));
                } else {
                    send(ex, 200, "application/json; charset=utf-8", json(reply).getBytes(UTF_8));
                }
            }
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", ("Error: " + e).getBytes(UTF_8));
        } finally {
            ex.close();
        }
    }

    static Object route(String name, Map<String, String> p) {
        switch (name) {
            case "login": return login(p);
            case "org_list": return orgList();
            case "organization_details": return orgDetails(p);
            case "product_by_date": return productByDate(p);
            case "product_sort": return productSort(p);
            case "product_bs_history": return productHistory(p);
            case "manage_bill": return manageBill(p);
            case "trash_bill": return trashBill(p);
            case "bill_product": return billProducts(p);
            case "add_bill": return saveBill(p, true);
            case "edit_bill": return saveBill(p, false);
            case "delete_bill": return deleteBill(p);
            case "manage_customer": return manageCustomer(p);
            case "verify_cusmobile": return verifyMobile(p);
            case "add_customer": return addCustomer(p);
            case "edit_customer": return editCustomer(p);
            default: return null;
        }
    }

    static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
    }

    /** Query string and form body together, URL-decoded. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), UTF_8);
        for (String s : new String[] {ex.getRequestURI().getRawQuery(), body}) {
            for (String pair : s == null || s.isEmpty() ? new String[0] : s.split("&")) {
                int i = pair.indexOf('=');
                p.put(decode(i < 0 ? pair : pair.substring(0, i)), decode(i < 0 ? "" : pair.substring(i + 1)));
            }
        }
        return p;
    }

    static String decode(String s) {
        try {
            return URLDecoder.decode(s, UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    /** A parameter, trimmed; "" when absent. */
    static String get(Map<String, String> p, String key) {
        return p.getOrDefault(key, "").trim();
    }

    /** A seeded logo name maps to logo.png, a seeded product image name to one of item-1..3.png. */
    static void serveImage(HttpExchange ex, String rest) throws IOException {
        String kind = rest.contains("/") ? rest.substring(0, rest.indexOf('/')) : "";
        String name = decode(rest.substring(rest.indexOf('/') + 1));
        String file = null;
        synchronized (lock) {
            if (kind.equals("logo") && !name.isEmpty() && find(orgs, "logo", name) != null) {
                file = "logo.png";
            } else if (kind.matches("thumbnail|product")
                    && products.stream().anyMatch(prod -> images(prod).contains(name))) {
                file = "item-" + (Math.floorMod(name.hashCode(), 3) + 1) + ".png";
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", "No such image".getBytes(UTF_8));
        } else {
            Path dir = seedFile.toAbsolutePath().getParent().resolve("uploads");
            send(ex, 200, "image/png", Files.readAllBytes(dir.resolve(file)));
        }
    }

    static String json(Object o) {
        if (o == null) {
            return "null";
        } else if (o instanceof Map) {
            return ((Map<?, ?>) o).entrySet().stream().map(e -> json(e.getKey()) + ":" + json(e.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        } else if (o instanceof List) {
            return ((List<?>) o).stream().map(Backend::json).collect(Collectors.joining(",", "[", "]"));
        }
        StringBuilder sb = new StringBuilder("\"");
        for (char c : o.toString().toCharArray()) {
            switch (c) {
                case '"': sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
            }
        }
        return sb.append('"').toString();
    }

    /** A map (a JSON object) from key, value pairs, in that order. */
    @SafeVarargs
    static <V> Map<String, V> obj(V... kv) {
        Map<String, V> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    /** The failure reply: login and bills read msg, the customer posts read error_msg. */
    static Map<String, Object> fail(String msg) {
        return obj("error", "true", "msg", msg, "error_msg", msg);
    }

    // ---- Seed ----

    /** "[name]" starts a table; other lines are rows of cells split on "|"; "#" lines are comments. */
    static Map<String, List<String[]>> readSeed(Path file) {
        Map<String, List<String[]>> tables = new HashMap<>();
        List<String[]> current = new ArrayList<>();
        try {
            for (String line : Files.readAllLines(file, UTF_8)) {
                String s = line.strip();
                if (s.startsWith("[") && s.endsWith("]")) {
                    current = new ArrayList<>();
                    tables.put(s.substring(1, s.length() - 1), current);
                } else if (!s.isEmpty() && !s.startsWith("#")) {
                    current.add(Arrays.stream(s.split("\\|", -1)).map(String::strip).toArray(String[]::new));
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read the seed " + file.toAbsolutePath(), e);
        }
        return tables;
    }

    /** Rows under a header row; with transposed, one record per column, named by the first cells. */
    static List<Map<String, String>> records(List<String[]> rows, boolean transposed) {
        int count = transposed ? rows.get(0).length - 1 : rows.size() - 1;
        int width = transposed ? rows.size() : rows.get(0).length;
        List<Map<String, String>> out = new ArrayList<>();
        for (int r = 1; r <= count; r++) {
            Map<String, String> m = new LinkedHashMap<>();
            for (int c = 0; c < width; c++) {
                String[] row = transposed ? rows.get(c) : rows.get(r);
                int at = transposed ? r : c;
                m.put(transposed ? rows.get(c)[0] : rows.get(0)[c], at < row.length ? row[at] : "");
            }
            out.add(m);
        }
        return out;
    }

    static void load(Map<String, List<String[]>> t) {
        orgs = records(t.get("orgs"), true);
        users = records(t.get("users"), false);
        customers = records(t.get("customers"), false);
        products = records(t.get("products"), false);
        arrivals = records(t.get("arrivals"), false);
        arrivals.forEach(a -> a.put("date", seedDate(a.get("date"))));
        bills = records(t.get("bills"), false);
        lines = new HashMap<>();
        for (Map<String, String> b : bills) {
            Map<String, String> org = find(orgs, "id", b.get("org_id"));
            Map<String, String> user = find(users, "id", b.get("u_id"));
            Map<String, String> cli = find(customers, "id", b.get("cli_id"));
            for (String[] f : FROM_ORG) {
                b.put(f[0], org.get(f[1]));
            }
            b.put("com_cont_person", user.get("name") + "(" + user.get("mobile_no") + ")");
            for (String f : List.of("name", "email", "address", "city")) {
                b.put("cli_" + f, cli.get(f));
            }
            b.put("cli_phone_no", cli.get("mobile"));
            b.put("quo_date", seedDate(b.get("quo_date")));
            b.put("quo_delivery_date", seedDate(b.get("quo_delivery_date")));
            b.put("quo_header", "QUOTATION");
            b.put("quo_sr_no", b.get("id"));
            b.put("multi_del_date", "0");
            lines.put(b.get("id"), new ArrayList<>());
        }
        for (Map<String, String> row : records(t.get("lines"), false)) {
            Map<String, String> b = find(bills, "id", row.get("bill_id"));
            Map<String, String> prod = find(products, "id", row.get("product_id"));
            String date = row.get("dl_date").isEmpty() ? b.get("quo_delivery_date") : seedDate(row.get("dl_date"));
            String price = row.get("price").isEmpty() ? prod.get("selling_price") : row.get("price");
            lines.get(b.get("id")).add(line(prod, price, row.get("qty"), prod.get("specification"), date));
            if (!date.equals(b.get("quo_delivery_date"))) {
                b.put("multi_del_date", "1");
            }
        }
        bills.forEach(Backend::computeTotals);
    }

    static Map<String, String> line(Map<String, String> prod, String price, String qty, String spec, String date) {
        return obj("quo_p_id", prod.get("id"), "quo_p_name", prod.get("product"),
                "quo_p_code", prod.get("product_code"), "quo_p_model", prod.get("model_no"),
                "quo_p_image", images(prod).isEmpty() ? "" : images(prod).get(0), "quo_p_description", spec,
                "quo_p_quty", qty, "quo_p_sell_price", price, "dl_date", date);
    }

    /** The app's own rule for the totals (EQuotation.recalculateTotals), for the seeded bills. */
    static void computeTotals(Map<String, String> b) {
        double sub = lines.get(b.get("id")).stream()
                .mapToDouble(l -> num(l.get("quo_p_sell_price")) * num(l.get("quo_p_quty"))).sum();
        String disType = b.get("quo_dis_type");
        double dis = disType.equals("included") ? num(b.get("quo_dis_amt"))
                : disType.equals("excluded") ? num(b.get("quo_dis_amt")) * sub / 100 : 0;
        double taxable = sub - dis;
        double pack = num(b.get("pack_persent_1")) * taxable / 100;
        double ins = num(b.get("ins_percent")) * taxable / 100;
        double base = taxable + pack;
        double rate = num(b.get("quo_tax_v_1"));
        double tax = b.get("quo_tax_1").equals("excluded") ? rate * base / 100
                : b.get("quo_tax_1").equals("included") ? rate * base / (100 + rate) : 0;
        base -= b.get("quo_tax_1").equals("included") ? tax : 0;
        b.put("discount_amount", "" + Math.round(dis));
        b.put("pack_amount_1", "" + Math.round(pack));
        b.put("ins_amt", "" + Math.round(ins));
        b.put("tax_amount", "" + Math.round(tax));
        b.put("quo_total", "" + Math.round(base + tax + ins + num(b.get("transport_charges"))));
    }

    // ---- Helpers ----

    static Map<String, String> find(List<Map<String, String>> rows, String key, String value) {
        return rows.stream().filter(r -> r.get(key).equals(value)).findFirst().orElse(null);
    }

    static Map<String, String> org(Map<String, String> p) {
        return find(orgs, "id", get(p, "org_id"));
    }

    static boolean member(String userId, String orgId) {
        Map<String, String> u = find(users, "id", userId);
        return u != null && Arrays.asList(u.get("org_ids").split(",")).contains(orgId);
    }

    static String userName(String id) {
        Map<String, String> u = find(users, "id", id);
        return u == null ? "" : u.get("name");
    }

    static Map<String, String> product(String id, String orgId) {
        Map<String, String> prod = find(products, "id", id.trim());
        return prod != null && prod.get("org_id").equals(orgId) ? prod : null;
    }

    static List<String> images(Map<String, String> prod) {
        return list(prod.get("images"));
    }

    static double num(String s) {
        try {
            return Double.parseDouble(s.replaceAll("[^.0-9-]", ""));
        } catch (RuntimeException e) {
            return 0;
        }
    }

    static int toInt(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    static String seedDate(String s) {
        return s.matches("[+-]\\d+") ? LocalDate.now().plusDays(Integer.parseInt(s)).toString() : s;
    }

    /** yyyy-MM-dd as it is, dd/MM/yyyy converted (leniently, as the app does); anything else is today. */
    static String apiDate(String s) {
        s = s == null ? "" : s.trim();
        if (s.matches("\\d{2}/\\d{2}/\\d{4}")) {
            return LocalDate.parse(s, DMY).toString();
        }
        return s.matches("\\d{4}-\\d{2}-\\d{2}") ? s : LocalDate.now().toString();
    }

    static List<String> list(String s) {
        return Arrays.stream((s == null ? "" : s).split(",")).map(String::trim).filter(v -> !v.isEmpty())
                .collect(Collectors.toList());
    }

    /** Page `page` (from 1) of 50 rows, each turned into a reply row. */
    static <T> List<Object> page(Stream<T> rows, Map<String, String> p, Function<T, Object> toRow) {
        int page = Math.max(1, toInt(get(p, "page"), 1));
        return rows.skip((long) (page - 1) * PAGE_SIZE).limit(PAGE_SIZE).map(toRow).collect(Collectors.toList());
    }

    static boolean matches(String keyword, String... fields) {
        return keyword.isEmpty() || Arrays.stream(fields).anyMatch(f -> f.toLowerCase().contains(keyword));
    }

    static Comparator<Map<String, String>> newestFirst() {
        return Comparator.comparing((Map<String, String> r) -> toInt(r.get("id"), 0)).reversed();
    }

    // ---- Stock ----

    static boolean booked(Map<String, String> b) {
        return b.get("status").equals("book") && b.get("deleted").equals("0");
    }

    /** Quantity of a product held by the booked bills, leaving out one bill. */
    static int held(String productId, String exceptBill) {
        return bills.stream().filter(b -> booked(b) && !b.get("id").equals(exceptBill))
                .flatMap(b -> lines.get(b.get("id")).stream()).filter(l -> l.get("quo_p_id").equals(productId))
                .mapToInt(l -> Math.max(0, toInt(l.get("quo_p_quty"), 0))).sum();
    }

    static Stream<Map<String, String>> arrivalsOf(Map<String, String> prod) {
        return arrivals.stream().filter(a -> a.get("product_id").equals(prod.get("id")));
    }

    /** Stock on hand, less what the booked bills hold, plus the arrivals due by that date. */
    static int stockAt(Map<String, String> prod, String date, String exceptBill) {
        return toInt(prod.get("stock"), 0) - held(prod.get("id"), exceptBill) + arrivalsOf(prod)
                .filter(a -> a.get("date").compareTo(date) <= 0).mapToInt(a -> toInt(a.get("qty"), 0)).sum();
    }

    /** stock_bal and its colour at the date; next_stock/next_avl(2): stock at the next two arrival dates. */
    static void putStock(Map<String, Object> row, Map<String, String> prod, String date, String exceptBill) {
        List<String> next = arrivalsOf(prod).map(a -> a.get("date")).filter(d -> d.compareTo(date) > 0)
                .distinct().sorted().collect(Collectors.toList());
        int bal = stockAt(prod, date, exceptBill);
        row.put("stock_bal", "" + bal);
        row.put("stock_color", bal > 0 ? "green" : next.isEmpty() ? "red" : "orange");
        for (int i = 0; i < 2; i++) {
            String d = i < next.size() ? next.get(i) : null;
            row.put(i == 0 ? "next_stock" : "next_stock2", d == null ? null : "" + stockAt(prod, d, exceptBill));
            row.put(i == 0 ? "next_avl" : "next_avl2", d);
        }
    }

    // ---- Login and organisations ----

    static Object login(Map<String, String> p) {
        Map<String, String> org = org(p);
        Map<String, String> u = find(users, "username", get(p, "username"));
        if (org == null) {
            return fail("Please select an organisation");
        } else if (u == null || !u.get("password").equals(get(p, "password"))) {
            return fail("Invalid username or password");
        } else if (!member(u.get("id"), org.get("id"))) {
            return fail("You are not a member of " + org.get("name"));
        }
        return obj("error", "false", "id", u.get("id"), "name", u.get("name"), "mobile_no", u.get("mobile_no"),
                "org_id", org.get("id"));
    }

    static Object orgList() {
        return orgs.stream().map(o -> obj("id", o.get("id"), "name", o.get("name"), "address", o.get("address"),
                "contact_person", o.get("contact_person"))).collect(Collectors.toList());
    }

    /** The org's record; bill_id is the last bill number given out, so the next is bill_id + 1. */
    static Object orgDetails(Map<String, String> p) {
        Map<String, String> org = org(p);
        if (org == null) {
            return List.of();
        }
        Map<String, Object> row = new LinkedHashMap<>(org);
        row.put("bill_id", "" + (nextBillId() - 1));
        return List.of(row);
    }

    // ---- Products ----

    static Map<String, Object> productRow(Map<String, String> prod, String date) {
        Map<String, Object> row = new LinkedHashMap<>();
        for (String f : List.of("id", "product_code", "model_no", "product", "specification", "selling_price",
                "price2", "price3", "price4", "price5")) {
            row.put(f, prod.get(f));
        }
        putStock(row, prod, date, "");
        List<String> imgs = images(prod);
        for (int i = 0; i < 6; i++) {
            row.put(i == 0 ? "p_image" : "p_image" + i, i < imgs.size() ? imgs.get(i) : "");
        }
        return row;
    }

    /**
     * product_date + product_id lists: each id's stock at its own date; product_id list + date:
     * at that date; otherwise the catalogue at `date`, filtered by keyword, 50 rows a page.
     */
    static Object productByDate(Map<String, String> p) {
        String orgId = get(p, "org_id");
        if (p.containsKey("product_id") || p.containsKey("product_date")) {
            List<String> ids = list(p.get("product_id"));
            List<String> dates = list(p.get("product_date"));
            List<Object> out = new ArrayList<>();
            for (int i = 0; i < ids.size(); i++) {
                Map<String, String> prod = product(ids.get(i), orgId);
                String date = !p.containsKey("product_date") ? p.get("date") : i < dates.size() ? dates.get(i) : "";
                if (prod != null) {
                    out.add(productRow(prod, apiDate(date)));
                }
            }
            return out;
        }
        String date = apiDate(p.get("date"));
        String kw = get(p, "keyword").toLowerCase();
        return page(products.stream().filter(prod -> prod.get("org_id").equals(orgId)
                && matches(kw, prod.get("product"), prod.get("model_no"), prod.get("product_code"))),
                p, prod -> productRow(prod, date));
    }

    /** The given ids, each once and unknown ones dropped, in catalogue order. */
    static Object productSort(Map<String, String> p) {
        Set<String> ids = new LinkedHashSet<>(list(p.get("product_id")));
        return products.stream().filter(prod -> prod.get("org_id").equals(get(p, "org_id"))
                && ids.contains(prod.get("id"))).map(prod -> obj("id", prod.get("id"))).collect(Collectors.toList());
    }

    /** One row per line holding the product in the org's bills (not in the trash), newest date first. */
    static Object productHistory(Map<String, String> p) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Map<String, String> b : bills) {
            if (!b.get("org_id").equals(get(p, "org_id")) || b.get("deleted").equals("1")) {
                continue;
            }
            for (Map<String, String> l : lines.get(b.get("id"))) {
                if (l.get("quo_p_id").equals(get(p, "pid")) && toInt(l.get("quo_p_quty"), 0) > 0) {
                    out.add(obj("qty", l.get("quo_p_quty"), "date", l.get("dl_date"), "client_name", b.get("cli_name"),
                            "orderby", userName(b.get("u_id")), "pi_id", b.get("id"), "pi_suffix", b.get("pi_suffix"),
                            "type", booked(b) ? "Booked" : "Unbooked"));
                }
            }
        }
        out.sort(Comparator.comparing((Map<String, Object> r) -> (String) r.get("date")).reversed());
        return out;
    }

    // ---- Bills ----

    static int nextBillId() {
        return bills.stream().mapToInt(b -> toInt(b.get("id"), 0)).max().orElse(0) + 1;
    }

    static Map<String, String> bill(String id, Map<String, String> p) {
        Map<String, String> b = find(bills, "id", id);
        return b != null && b.get("org_id").equals(get(p, "org_id")) ? b : null;
    }

    /** trash is null for a booked bill, "0" for an unbooked one and "1" in the trash. */
    static Map<String, Object> billRow(Map<String, String> b) {
        Map<String, Object> row = obj("id", b.get("id"), "u_id", b.get("u_id"), "org_id", b.get("org_id"));
        for (String f : BILL_FIELDS) {
            row.put(f, b.get(f));
        }
        row.put("pi_suffix", b.get("pi_suffix").isEmpty() ? null : b.get("pi_suffix"));
        row.put("trash", b.get("deleted").equals("1") ? "1" : booked(b) ? null : "0");
        row.put("logby_username", userName(b.get("u_id")));
        row.put("product_count", "" + lines.get(b.get("id")).size());
        return row;
    }

    static Object billList(Map<String, String> p, Predicate<Map<String, String>> filter) {
        return page(bills.stream().filter(b -> b.get("org_id").equals(get(p, "org_id")) && filter.test(b))
                .sorted(newestFirst()), p, Backend::billRow);
    }

    /** One bill by id; or the user's bills: booked (no type), type=unbook or type=deleted. */
    static Object manageBill(Map<String, String> p) {
        if (p.containsKey("id")) {
            Map<String, String> b = bill(get(p, "id"), p);
            return b == null ? List.of() : List.of(billRow(b));
        }
        String kw = get(p, "keyword").toLowerCase();
        return billList(p, b -> b.get("u_id").equals(get(p, "u_id"))
                && get(p, "type").equals(b.get("deleted").equals("1") ? "deleted" : booked(b) ? "" : "unbook")
                && (matches(kw, b.get("cli_name"), b.get("quo_sr_no")) || b.get("id").equals(kw)));
    }

    static Object trashBill(Map<String, String> p) {
        return billList(p, b -> b.get("deleted").equals("1"));
    }

    /** A bill's lines, with the stock left for this bill at `date` (or at each line's own date). */
    static Object billProducts(Map<String, String> p) {
        Map<String, String> b = bill(get(p, "quo_id"), p);
        List<Object> out = new ArrayList<>();
        for (Map<String, String> l : b == null ? List.<Map<String, String>>of() : lines.get(b.get("id"))) {
            Map<String, String> prod = find(products, "id", l.get("quo_p_id"));
            Map<String, Object> row = new LinkedHashMap<>(l);
            putStock(row, prod, p.containsKey("date") ? apiDate(p.get("date")) : l.get("dl_date"), b.get("id"));
            row.put("no_stock", toInt((String) row.get("stock_bal"), 0) < toInt(l.get("quo_p_quty"), 0) ? "1" : "0");
            row.put("specification", l.get("quo_p_description"));
            row.put("description", prod.get("description"));
            for (int i = 2; i <= 5; i++) {
                row.put("specification" + i, "");
                row.put("description" + i, "");
            }
            out.add(row);
        }
        return out;
    }

    /** prodDetails: records name~code~price~qty~price~spec~image~id~model~balance~date, each ending in "|". */
    static List<Map<String, String>> parseLines(String details, String orgId, String deliveryDate) {
        List<Map<String, String>> out = new ArrayList<>();
        for (String rec : details.split("\\|")) {
            String[] f = rec.split("~", -1);
            if (rec.isBlank()) {
                continue;
            } else if (f.length < 11) {
                throw new IllegalArgumentException("Bad product line: " + rec);
            } else if (product(f[7], orgId) == null) {
                throw new IllegalArgumentException("Unknown product id " + f[7]);
            } else if (toInt(f[3], Integer.MIN_VALUE) == Integer.MIN_VALUE) {
                throw new IllegalArgumentException("Bad quantity for " + f[0]);
            }
            String date = f[10].trim().matches("\\d{4}-\\d{2}-\\d{2}") ? f[10].trim() : deliveryDate;
            Map<String, String> l = line(product(f[7], orgId), f[2], "" + toInt(f[3], 0), f[5], date);
            l.put("quo_p_name", f[0]);
            l.put("quo_p_code", f[1]);
            l.put("quo_p_image", f[6]);
            l.put("quo_p_model", f[8]);
            out.add(l);
        }
        return out;
    }

    /**
     * add_bill makes a bill with the next number; edit_bill replaces the fields and lines of bill
     * `id`. status=book books it once each line fits the stock left at its date.
     */
    static Object saveBill(Map<String, String> p, boolean add) {
        Map<String, String> b = add ? new LinkedHashMap<>() : bill(get(p, "id"), p);
        if (org(p) == null) {
            return fail("Unknown organisation");
        } else if (add && !member(get(p, "u_id"), get(p, "org_id"))) {
            return fail("Unknown user");
        } else if (b == null) {
            return fail("Bill not found");
        } else if (!add && b.get("deleted").equals("1")) {
            return fail("PI #" + b.get("id") + " is in the trash");
        }
        if (add) {
            b.put("id", "" + nextBillId());
            b.put("org_id", get(p, "org_id"));
            b.put("u_id", get(p, "u_id"));
            b.put("deleted", "0");
            b.put("pi_suffix", "");
            for (String f : BILL_FIELDS) {
                b.put(f, f.matches("pack_.*|ins_.*|multi_del_date") ? "0" : "");
            }
        }
        String delivery = apiDate(p.getOrDefault("quo_delivery_date", b.get("quo_delivery_date")));
        String status = !p.containsKey("status") ? b.getOrDefault("status", "unbook")
                : get(p, "status").equals("book") ? "book" : "unbook";
        List<Map<String, String>> newLines;
        try {
            newLines = p.containsKey("prodDetails") ? parseLines(p.get("prodDetails"), get(p, "org_id"), delivery)
                    : lines.getOrDefault(b.get("id"), List.of());
        } catch (IllegalArgumentException e) {
            return fail(e.getMessage());
        }
        Map<String, Integer> need = new HashMap<>();
        for (Map<String, String> l : newLines) {
            Map<String, String> prod = find(products, "id", l.get("quo_p_id"));
            int qty = need.merge(prod.get("id"), Math.max(0, toInt(l.get("quo_p_quty"), 0)), Integer::sum);
            if (status.equals("book") && qty > 0 && qty > stockAt(prod, l.get("dl_date"), b.get("id"))) {
                return fail("Not enough stock of " + prod.get("product") + " on " + l.get("dl_date"));
            }
        }
        for (String f : BILL_FIELDS) {
            b.put(f, p.getOrDefault(f, b.get(f)));
        }
        b.put("quo_date", apiDate(b.get("quo_date")));
        b.put("quo_delivery_date", delivery);
        b.put("quo_sr_no", b.get("quo_sr_no").isEmpty() ? b.get("id") : b.get("quo_sr_no"));
        b.put("status", status);
        lines.put(b.get("id"), new ArrayList<>(newLines));
        if (add) {
            bills.add(b);
        }
        return obj("error", "false", "msg", "PI #" + b.get("id") + " has been " + (add ? "created" : "updated")
                + " successfully.", "id", b.get("id"));
    }

    static Object deleteBill(Map<String, String> p) {
        Map<String, String> b = bill(get(p, "delete"), p);
        if (b == null || b.get("deleted").equals("1")) {
            return fail("Bill not found");
        }
        b.put("deleted", "1");
        return obj("error", "false", "msg", "PI #" + b.get("id") + " moved to trash", "id", b.get("id"));
    }

    // ---- Customers ----

    static Map<String, Object> customerRow(Map<String, String> c) {
        Map<String, Object> row = new LinkedHashMap<>(c);
        row.remove("org_id");
        row.put("log_by", userName(c.get("log_by")));
        return row;
    }

    /** The org's customers, newest first, 50 a page; keyword matches the name or a mobile number. */
    static Object manageCustomer(Map<String, String> p) {
        String kw = get(p, "keyword").toLowerCase();
        return page(customers.stream().filter(c -> member(get(p, "u_id"), get(p, "org_id"))
                && c.get("org_id").equals(get(p, "org_id"))
                && matches(kw, c.get("name"), c.get("mobile"), c.get("mobile2"), c.get("mobile3")))
                .sorted(newestFirst()), p, Backend::customerRow);
    }

    static String digits(String s) {
        return s == null ? "" : s.replaceAll("[^0-9]", "");
    }

    /** The org's customer, other than exceptId, that holds one of the numbers; or null. */
    static Map<String, String> holder(String orgId, List<String> numbers, String exceptId) {
        Set<String> wanted = numbers.stream().map(Backend::digits).filter(d -> !d.isEmpty())
                .collect(Collectors.toSet());
        return customers.stream().filter(c -> c.get("org_id").equals(orgId) && !c.get("id").equals(exceptId)
                && Stream.of("mobile", "mobile2", "mobile3").anyMatch(f -> wanted.contains(digits(c.get(f)))))
                .findFirst().orElse(null);
    }

    static List<String> mobiles(Map<String, String> p) {
        return List.of(get(p, "mobile"), get(p, "mobile2"), get(p, "mobile3"));
    }

    static Object verifyMobile(Map<String, String> p) {
        Map<String, String> c = holder(get(p, "org_id"), mobiles(p), "");
        if (c != null) {
            return obj("error", "true", "msg", "Number already exists", "cli_name", c.get("name"),
                    "log_by", userName(c.get("log_by")));
        }
        return obj("error", "false", "msg", "Number is available");
    }

    static Object addCustomer(Map<String, String> p) {
        Map<String, String> dup = holder(get(p, "org_id"), mobiles(p), "");
        if (org(p) == null || !member(get(p, "log_by"), get(p, "org_id"))) {
            return fail("Unknown user or organisation");
        } else if (get(p, "name").isEmpty() || mobiles(p).stream().allMatch(m -> digits(m).isEmpty())) {
            return fail("Name and a mobile number are required");
        } else if (dup != null) {
            return fail("This No. exist with name of " + dup.get("name"));
        }
        Map<String, String> c = new LinkedHashMap<>();
        c.put("id", "" + (customers.stream().mapToInt(r -> toInt(r.get("id"), 0)).max().orElse(0) + 1));
        c.put("org_id", get(p, "org_id"));
        for (String f : List.of("name", "mobile", "mobile2", "mobile3", "email", "city", "address", "log_by")) {
            c.put(f, get(p, f));
        }
        customers.add(c);
        Map<String, Object> reply = obj("error", "false", "msg", "Customer added successfully");
        reply.putAll(customerRow(c));
        return reply;
    }

    static Object editCustomer(Map<String, String> p) {
        Map<String, String> c = find(customers, "id", get(p, "edit"));
        Map<String, String> dup = holder(get(p, "org_id"), List.of(get(p, "mobile")), get(p, "edit"));
        if (c == null || !c.get("org_id").equals(get(p, "org_id"))) {
            return fail("Customer not found");
        } else if (get(p, "name").isEmpty()) {
            return fail("Name is required");
        } else if (dup != null) {
            return fail("This No. exist with name of " + dup.get("name"));
        }
        for (String f : List.of("name", "mobile", "email", "city", "address")) {
            c.put(f, p.containsKey(f) ? get(p, f) : c.get(f));
        }
        return obj("error", "false", "msg", "Customer updated successfully", "id", c.get("id"));
    }
}
