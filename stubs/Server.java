// Stand-in for the account and file server: accounts in memory, files from FOLDER. Run: java stubs/Server.java PORT FOLDER
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.*;
import java.util.*;
import java.util.regex.Pattern;

public class Server {
    public static void main(String[] a) throws Exception {
        var accounts = new HashMap<String, String>(); var s = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(a[0])), 0);
        s.createContext("/", x -> { String p = x.getRequestURI().getPath(), r = null; int code = 200; var m = Pattern.compile("\"nickname\":\"(.*)\",\"password\":\"(.*)\"").matcher(new String(x.getRequestBody().readAllBytes(), "UTF-8"));
            if (p.equals("/manifest")) { var j = new StringJoiner(",", "{\"files\":[", "]}"); for (File f : new File(a[1]).listFiles()) j.add("{\"path\":\"" + f.getName() + "\",\"size\":" + f.length() + "}"); r = "" + j; }
            else if (m.find()) { String n = m.group(1), w = m.group(2); code = !p.equals("/register") ? (w.equals(accounts.get(n)) ? 200 : 401) : n.isEmpty() || w.isEmpty() ? 400 : accounts.putIfAbsent(n, w) != null ? 409 : 200;
                r = code == 200 ? "{\"nickname\":\"" + n + "\",\"token\":\"" + UUID.randomUUID() + "\",\"profiles\":[\"" + n + "\"]}" : "{\"error\":\"" + (code == 400 ? "Нужны ник и пароль." : code == 409 ? "Ник занят." : "Неверный ник или пароль.") + "\"}"; }
            byte[] b = r == null ? Files.readAllBytes(Path.of(a[1], p.substring(7))) : r.getBytes("UTF-8"); x.sendResponseHeaders(code, b.length); x.getResponseBody().write(b); x.close(); });
        s.start(); System.out.println("Serving " + a[1] + " on port " + a[0]);
    }
}
