/*
 * Stand-in for the dispatch server, which can't be had here: the few calls the app makes, kept in
 * memory per token, on loopback. JDK only. Run: java stubs/DispatchServer.java [port]
 * Lines on standard input give it work:
 *   notify {json}   queues the notification for every token seen and sets their flag "notify"
 *   chat N          sets the chat count to N and the flag "chatN"
 *   gps_timer N     sets the flag "gps_timerN"
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DispatchServer {

    static class Phone {
        String flag = "";
        ArrayDeque<String> notifications = new ArrayDeque<>();
        int chat = 0;
    }

    static final Map<String, Phone> phones = new HashMap<>();

    static Phone phone(String token) {
        return token == null ? new Phone() : phones.computeIfAbsent(token, t -> new Phone());
    }

    static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    static synchronized String answer(String path, Map<String, String> values) {
        if (path.startsWith("/flag/")) return phone(path.substring(6)).flag;
        Phone phone = phone(values.containsKey("id") ? values.get("id") : values.get("token"));
        switch (path) {
            case "/": return "<html><body><h1>Dispatch server stand-in</h1><p>token " + values.get("token") + "</p></body></html>";
            case "/BK/delren.php": phone.flag = ""; return "";
            case "/BK/getNotifyNew.php": return phone.notifications.isEmpty() ? "" : phone.notifications.peek();
            case "/BK/setDelivered.php":
                phone.notifications.removeIf(n -> id(n).equals(values.get("notifyId")));
                return "";
            case "/BK/getCountChatMessages.php": return Integer.toString(phone.chat);
            default: return "";
        }
    }

    static String id(String json) {
        Matcher m = Pattern.compile("\"id\"\\s*:\\s*(\\d+)").matcher(json);
        return m.find() ? m.group(1) : "";
    }

    static void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // A multipart body (the XML uploads) prints as its one part's text.
        String carried = body.replaceAll("(?s)^--.*?\r\n\r\n(.*?)\r\n--.*$", "$1");
        System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + carried);
        Map<String, String> values = form(query == null ? "" : query);
        if (!body.startsWith("--")) values.putAll(form(body));
        byte[] text = answer(path, values).getBytes(StandardCharsets.UTF_8);
        int code = path.equals("/BK/saveGpsData.php") || path.equals("/BK/log.php") ? 201 : 200;
        exchange.getResponseHeaders().set("Content-Type", path.equals("/") ? "text/html; charset=utf-8" : "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(code, text.length == 0 ? -1 : text.length);
        exchange.getResponseBody().write(text);
        exchange.close();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", DispatchServer::handle);
        server.start();
        System.out.println("Dispatch server stand-in on http://localhost:" + port + "/");

        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = input.readLine()) != null) {
            String[] words = line.trim().split("\\s+", 2);
            if (words.length < 2 || !words[0].matches("notify|chat|gps_timer")) {
                System.out.println("give: notify {json} | chat N | gps_timer N");
                continue;
            }
            synchronized (DispatchServer.class) {
                for (Phone phone : phones.values()) {
                    if (words[0].equals("notify")) {
                        phone.notifications.add(words[1]);
                        phone.flag = "notify";
                    }
                    else {
                        phone.flag = words[0] + words[1];
                        if (words[0].equals("chat")) phone.chat = Integer.parseInt(words[1]);
                    }
                }
                System.out.println(phones.isEmpty() ? "no phone seen yet" : "given to " + phones.keySet());
            }
        }
    }
}
