// Stand-in for the shared cloud ban list service, which cannot be had here. It is not the real
// service: a single-file program on the JDK's HTTP server that keeps the list in memory.
// Run: java stubs/CloudListServer.java <port> [permitted Token]...
// POST /innerapi.php, form fields as the plugin sends them:
//   no type       200 when the token is permitted, else 403
//   type=check    200 with the reason when name, xuid, uuid, clientid or ip matches an entry, else 404
//   type=upload   403 unless the token is permitted; banned=true adds the entry, false removes it

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudListServer {

    private static final List<String> IDS = List.of("name", "xuid", "uuid", "clientid", "ip");

    public static void main(String[] args) throws Exception {
        var permitted = Arrays.asList(args).subList(1, args.length);
        List<Map<String, String>> list = new CopyOnWriteArrayList<>();
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/innerapi.php", exchange -> {
            var fields = new HashMap<String, String>();
            for (var pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                var kv = pair.split("=", 2);
                if (kv.length == 2) fields.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            var type = fields.getOrDefault("type", "");
            var allowed = permitted.contains(fields.getOrDefault("token", ""));
            var body = "";
            int code = 200;
            if (type.equals("check")) {
                var entry = list.stream().filter(e -> matches(e, fields)).findFirst();
                code = entry.isPresent() ? 200 : 404;
                body = entry.map(e -> e.get("reason")).orElse("");
            } else if (!allowed) {
                code = 403;
            } else if (type.equals("upload")) {
                list.removeIf(e -> matches(e, fields));
                if (Boolean.parseBoolean(fields.get("banned"))) list.add(fields);
            }
            var bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
            System.out.println(type + " " + fields.getOrDefault("name", "") + " -> " + code);
        });
        server.start();
        System.out.println("CloudListServer on 127.0.0.1:" + args[0] + ", permitted tokens: " + permitted);
    }

    private static boolean matches(Map<String, String> entry, Map<String, String> fields) {
        return IDS.stream().anyMatch(id -> !fields.getOrDefault(id, "").isEmpty() && fields.get(id).equals(entry.get(id)));
    }
}
