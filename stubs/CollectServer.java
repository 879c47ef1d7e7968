/*
 * Stand-in for the collection server that ATTag sends its hits to, which cannot be had here.
 * Run as: java stubs/CollectServer.java PORT
 * It answers 200 to each GET of /hit.xitif and prints each hit's query string as received, one line a hit.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

public class CollectServer {

    public static void main(String[] args) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(Integer.parseInt(args[0])), 0);
        server.createContext("/hit.xitif", CollectServer::handle);
        server.start();
        System.out.println("CollectServer listening on port " + args[0]);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        if ("GET".equals(exchange.getRequestMethod())) {
            System.out.println(exchange.getRequestURI().getRawQuery());
            exchange.sendResponseHeaders(200, -1);
        } else {
            exchange.sendResponseHeaders(405, -1);
        }
        exchange.close();
    }
}
