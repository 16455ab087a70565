package com.fenrovia.mapserver;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the map server the SDK's CloudLoader talks to, on loopback only. Each folder under
 * the root folder is a building: GET /NAME/timestamp answers the newest modification time of its
 * files, GET /NAME/map.zip the folder zipped; any other request, or an unknown building, is a 404.
 * Run by itself: java stubs/com/fenrovia/mapserver/MapServer.java ROOT PORT
 */
public class MapServer {
    public static void main(String[] args) throws IOException {
        start(Path.of(args[0]), Integer.parseInt(args[1]));
        System.out.println("serving " + args[0] + " on http://127.0.0.1:" + args[1]);
    }

    /** Port 0 takes a free one: getAddress().getPort() of the result tells which. */
    public static HttpServer start(Path root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            String[] parts = exchange.getRequestURI().getPath().split("/");
            Path building = parts.length == 3 ? root.resolve(parts[1]) : null;
            byte[] body = null;
            if (building != null && Files.isDirectory(building)) {
                if (parts[2].equals("timestamp")) {
                    body = String.valueOf(newestModification(building)).getBytes(StandardCharsets.UTF_8);
                } else if (parts[2].equals("map.zip")) {
                    body = zip(building);
                }
            }
            if (body == null) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }

    private static List<Path> files(Path dir) throws IOException {
        try (Stream<Path> walk = Files.walk(dir)) {
            return walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
    }

    private static long newestModification(Path dir) throws IOException {
        long newest = 0;
        for (Path file : files(dir)) {
            newest = Math.max(newest, Files.getLastModifiedTime(file).toMillis());
        }
        return newest;
    }

    /** Entries are named by their paths inside the building folder. */
    private static byte[] zip(Path dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (Path file : files(dir)) {
                zip.putNextEntry(new ZipEntry(dir.relativize(file).toString().replace('\\', '/')));
                Files.copy(file, zip);
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
