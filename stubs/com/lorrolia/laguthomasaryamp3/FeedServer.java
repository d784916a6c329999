package com.lorrolia.laguthomasaryamp3;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * Stand-in for YouTube's feed host: an HTTP server on this machine that answers each request with
 * the file of the folder it is given at the request's path (a feed at /feeds/videos.xml is the
 * folder's feeds/videos.xml), or 404. Clients reach it as their HTTP proxy (http.proxyHost and
 * http.proxyPort), so the feed's own address stays in the app.
 */
public final class FeedServer
{
    private final HttpServer server;

    public FeedServer(final File folder) throws IOException
    {
        server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> serve(folder, exchange));
        server.start();
    }

    public int getPort()
    {
        return server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    private static void serve(File folder, HttpExchange exchange) throws IOException
    {
        File file = new File(folder, exchange.getRequestURI().getPath());
        if (!file.isFile())
        {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        byte[] body = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".xml") ? "application/atom+xml" : "application/octet-stream");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(body);
        }
    }
}
