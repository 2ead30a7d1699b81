// Stand-in for the warehouse server that the app talks to; not part of the app.
// Serves /login, /article, /add, /undoBooking and /bookings over plain HTTP from in-memory
// state, loaded at start from a data file (employees and articles, see stubs/lager.csv).
// Start from the project folder: java stubs/LagerServer.java [PORT [DATAFILE]]

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses each semicolon-separated line of the data file into employees keyed by PIN and articles
 * keyed by both barcode and ID, then routes every request through one synchronized handler that
 * decodes the query string and dispatches on the path, answering 400 when a number fails to parse.
 * Stock changes go through add, which adds the quantity or, for a correction, sets the stock to
 * it, and records the resulting change as a numbered booking. Undo subtracts that change again and
 * drops the booking only when ID and employee both match, and the bookings listing returns one
 * employee's bookings newest first. Construct, then call start; stop halts without delay.
 */
public class LagerServer {

    record Employee(int id, String firstname, String lastname) {}

    static class Article {
        int id;
        String barcode;
        String name;
        int stock;
        double price;
    }

    record Booking(int id, int employee, Article article, int change, LocalDateTime time) {}

    private static final DateTimeFormatter DATETIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final Map<String, Employee> employeesByPin = new HashMap<>();
    private final Map<String, Article> articlesByBarcode = new HashMap<>();
    private final Map<Integer, Article> articlesById = new HashMap<>();
    private final List<Booking> bookings = new ArrayList<>();
    private int nextBookingId = 1;
    private final HttpServer server;

    public LagerServer(InetSocketAddress address, Path data) throws IOException {
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            String[] f = line.split(";");
            if (f[0].equals("employee")) {
                employeesByPin.put(f[1], new Employee(Integer.parseInt(f[2]), f[3], f[4]));
            } else if (f[0].equals("article")) {
                Article a = new Article();
                a.id = Integer.parseInt(f[1]);
                a.barcode = f[2];
                a.name = f[3];
                a.stock = Integer.parseInt(f[4]);
                a.price = Double.parseDouble(f[5]);
                articlesByBarcode.put(a.barcode, a);
                articlesById.put(a.id, a);
            }
        }
        server = HttpServer.create(address, 0);
        server.createContext("/", this::handle);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        try {
            switch (exchange.getRequestURI().getPath()) {
                case "/login" -> login(exchange, q.get("pin"));
                case "/article" -> article(exchange, q.get("barcode"));
                case "/add" -> add(exchange, Integer.parseInt(q.get("id")), Integer.parseInt(q.get("quantity")),
                        Integer.parseInt(q.get("employee")), Boolean.parseBoolean(q.get("correction")));
                case "/undoBooking" -> undo(exchange, Integer.parseInt(q.get("id")), Integer.parseInt(q.get("employee")));
                case "/bookings" -> bookings(exchange, Integer.parseInt(q.get("employee")));
                default -> send(exchange, 404, "text/plain", "Not found");
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "Bad request");
        }
    }

    private void login(HttpExchange exchange, String pin) throws IOException {
        Employee e = employeesByPin.get(pin);
        if (e == null) {
            send(exchange, 200, "application/json", "{\"status\":\"Error\",\"error\":\"PIN unbekannt\"}");
        } else {
            send(exchange, 200, "application/json", "{\"status\":\"OK\",\"ID\":" + e.id() + ",\"Firstname\":"
                    + quote(e.firstname()) + ",\"Lastname\":" + quote(e.lastname()) + "}");
        }
    }

    private void article(HttpExchange exchange, String barcode) throws IOException {
        Article a = articlesByBarcode.get(barcode);
        if (a == null) {
            // Unknown barcode: an article whose ID is 0
            a = new Article();
            a.barcode = barcode == null ? "" : barcode;
            a.name = "";
        }
        send(exchange, 200, "application/json", "{\"Name\":" + quote(a.name) + ",\"ID\":" + a.id + ",\"Number\":"
                + quote(a.barcode) + ",\"Stock\":" + a.stock + ",\"PriceItem\":" + a.price + "}");
    }

    private void add(HttpExchange exchange, int id, int quantity, int employee, boolean correction) throws IOException {
        Article a = articlesById.get(id);
        if (a == null) {
            send(exchange, 404, "text/plain", "Unknown article");
            return;
        }
        // A movement adds to the stock, a correction sets it
        int change = correction ? quantity - a.stock : quantity;
        a.stock += change;
        bookings.add(new Booking(nextBookingId++, employee, a, change, LocalDateTime.now()));
        send(exchange, 200, "application/json", "{\"Status\":\"OK\",\"Quantity\":" + a.stock + "}");
    }

    private void undo(HttpExchange exchange, int id, int employee) throws IOException {
        for (Booking b : bookings) {
            if (b.id() == id && b.employee() == employee) {
                b.article().stock -= b.change();
                bookings.remove(b);
                send(exchange, 200, "text/plain", Integer.toString(id));
                return;
            }
        }
        send(exchange, 404, "text/plain", "Unknown booking");
    }

    private void bookings(HttpExchange exchange, int employee) throws IOException {
        StringBuilder json = new StringBuilder("[");
        for (int i = bookings.size() - 1; i >= 0; i--) {
            Booking b = bookings.get(i);
            if (b.employee() == employee) {
                if (json.length() > 1) {
                    json.append(',');
                }
                json.append("{\"ID\":").append(b.id()).append(",\"ArticleID\":").append(b.article().id)
                        .append(",\"Number\":").append(quote(b.article().barcode))
                        .append(",\"Name\":").append(quote(b.article().name))
                        .append(",\"Quantity\":").append(b.change())
                        .append(",\"Datetime\":\"").append(DATETIME.format(b.time())).append("\"}");
            }
        }
        send(exchange, 200, "application/json", json.append(']').toString());
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        Path data = Path.of(args.length > 1 ? args[1] : "stubs/lager.csv");
        LagerServer server = new LagerServer(new InetSocketAddress(port), data);
        server.start();
        System.out.println("LagerServer listening on port " + server.getPort());
    }
}
