/*
 * Stand-in for the weather web API, which can't be had here: a small HTTP server on this machine
 * that serves, by path, the files of the data folder it is given (widgets, weather, images/...).
 * It listens on the port of the app's weather_api_base_url setting, and writes that base URL
 * where a served text file says {base}, so that image URLs point back at it.
 */
package com.brinedor.weather.stubs;

import android.content.Context;

import com.brinedor.weather.widget.R;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class WeatherApiServer implements AutoCloseable {

    private final HttpServer server;

    public WeatherApiServer(Context context, Path dataFolder) throws IOException {
        String base = context.getString(R.string.weather_api_base_url);
        URI uri = URI.create(base);
        Path root = dataFolder.toAbsolutePath().normalize();
        server = HttpServer.create(new InetSocketAddress(uri.getHost(), uri.getPort()), 0);
        server.createContext("/", exchange -> {
            Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            byte[] body = "not found".getBytes(StandardCharsets.UTF_8);
            int status = 404;
            if (file.startsWith(root) && Files.isRegularFile(file)) {
                body = Files.readAllBytes(file);
                status = 200;
                if (!file.toString().endsWith(".png")) {
                    body = new String(body, StandardCharsets.UTF_8).replace("{base}", base)
                            .getBytes(StandardCharsets.UTF_8);
                }
            }
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
