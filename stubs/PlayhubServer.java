// Stand-in for the game's Playhub server, which cannot be had: registers players in memory and
// answers reg.php, login.php, score.php and send2friend.php in the game's KEY=value# format.
// The game reaches it as its HTTP proxy. Run: java stubs/PlayhubServer.java PORT [ADVERT_PNG]
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class PlayhubServer {
    // the levels this server has: LEVEL is the code of level LN, 0 past the last
    static final String[] LEVEL_CODES = { "1201", "2417", "3917", "5281", "7723", "8846" };
    static final Map<String, Map<String, String>> players = new HashMap<>();
    static byte[] advert;

    public static void main(String[] args) throws Exception {
        if (args.length > 1)
            advert = Files.readAllBytes(Paths.get(args[1]));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", PlayhubServer::handle);
        server.start();
        System.out.println("Playhub stand-in on port " + args[0]);
    }

    static synchronized void handle(HttpExchange exchange) throws java.io.IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                query.put(pair.substring(0, eq), java.net.URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
        }
        String path = exchange.getRequestURI().getPath();
        String page = path.substring(path.lastIndexOf('/') + 1);
        System.out.println(page + " " + query);
        String answer = answer(page, query);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(answer.getBytes("ISO-8859-1"));
        if (advert != null) {
            body.write("ADVERT=".getBytes("ISO-8859-1"));
            body.write(advert);
        }
        exchange.sendResponseHeaders(200, body.size());
        OutputStream out = exchange.getResponseBody();
        body.writeTo(out);
        out.close();
    }

    static String answer(String page, Map<String, String> query) {
        if (page.equals("reg.php")) {
            String name = query.get("NA"), passcode = query.get("PC");
            if (name == null || name.length() < 3 || passcode == null || !passcode.matches("\\d+"))
                return error(2, "REGISTRATION FAILED", "A NAME AND A PASSCODE ARE NEEDED");
            String id = String.valueOf(1000001 + players.size());
            players.put(id, new HashMap<>(query));
            return ok() + "PLAYERID=" + id + "#PASSCODE=" + passcode + "#";
        }
        Map<String, String> player = players.get(query.get("PI"));
        if (player == null || !player.get("PC").equals(query.get("PC")))
            return error(1, "LOGON FAILED", "UNKNOWN PLAYERID OR WRONG PASSCODE") + "URL=http://www.playhub.example/#";
        if (page.equals("login.php"))
            return ok();
        if (page.equals("score.php")) {
            player.put("SCORE", query.get("TS"));
            if (!"0".equals(query.get("GO")))
                return ok();
            int level = Integer.parseInt(query.get("LN"));
            return ok() + "LEVEL=" + (level < LEVEL_CODES.length ? LEVEL_CODES[level] : "0") + "#";
        }
        if (page.equals("send2friend.php")) {
            String phone = query.get("PN");
            if (phone == null || !phone.matches("\\d{7,}"))
                return error(3, "SEND2FRIEND", "THAT PHONE NR IS NOT VALID");
            return ok();
        }
        return error(4, "ERROR", "UNKNOWN REQUEST " + page);
    }

    static String ok() {
        return "ERRORCODE=0#ERRORMSG=#ERRORTITLE=#";
    }

    static String error(int code, String title, String message) {
        return "ERRORCODE=" + code + "#ERRORMSG=" + message + "#ERRORTITLE=" + title + "#";
    }
}
