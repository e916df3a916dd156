// Stand-in for the toy service (api.service.example, api.toyservice.example), a sign-in service that
// can't be reached here: a small server on this machine keeping its users in memory. It sends no SMS;
// it prints the code it would send.
package toyservice;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class ToyServer {

    private static final String LETTERS = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

    /** Captcha id to the text its image shows. */
    public final Map<String, String> captchas = new ConcurrentHashMap<>();
    /** Phone to the SMS code last sent to it. */
    public final Map<String, String> smsCodes = new ConcurrentHashMap<>();
    /** Username to password. */
    public final Map<String, String> users = new ConcurrentHashMap<>();
    private final SecureRandom random = new SecureRandom();
    private final HttpServer server;
    /** The user last signed in, whom get_info answers for. */
    public volatile String signedIn;

    public ToyServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
    }

    /** What the app's setting is pointed at, e.g. http://127.0.0.1:43210. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        JsonObject in = new Gson().fromJson(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8), JsonObject.class);
        String path = exchange.getRequestURI().getPath();
        Object reply;
        int status = 200;
        if (path.equals("/api/captcha")) {
            String id = UUID.randomUUID().toString();
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < 4; i++) {
                text.append(LETTERS.charAt(random.nextInt(LETTERS.length())));
            }
            captchas.put(id, text.toString());
            String svg = "<svg xmlns=\"http://www.w3.org/2000/svg\" width=\"120\" height=\"40\">"
                    + "<rect width=\"120\" height=\"40\" fill=\"#EEEEEE\"/>"
                    + "<text x=\"20\" y=\"29\" font-size=\"24\" fill=\"#333333\">" + text + "</text></svg>";
            reply = Map.of("code", 200, "data", Map.of("code", id, "svgCode", svg));
        } else if (path.equals("/api/sendPhoneCode")) {
            String text = captchas.remove(field(in, "captchaId"));
            if (text != null && text.equalsIgnoreCase(field(in, "captchaCode"))) {
                String code = String.format("%06d", random.nextInt(1000000));
                smsCodes.put(field(in, "phone"), code);
                System.out.println("SMS code for " + field(in, "phone") + ": " + code);
                reply = Map.of("msg", "ok");
            } else {
                status = 400;
                reply = Map.of("error", "图形验证码错误");
            }
        } else if (path.equals("/api/register")) {
            String code = smsCodes.get(field(in, "phone"));
            if (code != null && code.equals(field(in, "phoneCode"))) {
                users.put(field(in, "username"), field(in, "password"));
                reply = Map.of("msg", "ok");
            } else {
                status = 400;
                reply = Map.of("error", "短信验证码错误");
            }
        } else if (path.equals("/api/login")) {
            String password = users.get(field(in, "username"));
            if (password != null && password.equals(field(in, "password"))) {
                signedIn = field(in, "username");
                reply = Map.of("user_info", Map.of("username", signedIn));
            } else {
                status = 400;
                reply = Map.of("error", "用户名或密码错误");
            }
        } else if (path.equals("/api/get_info") && signedIn != null) {
            reply = Map.of("username", signedIn);
        } else {
            status = path.equals("/api/get_info") ? 401 : 404;
            reply = Map.of("error", status == 401 ? "未登录" : "not found");
        }
        byte[] body = new Gson().toJson(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String field(JsonObject in, String name) {
        return in == null || !in.has(name) || in.get(name).isJsonNull() ? null : in.get(name).getAsString();
    }
}
