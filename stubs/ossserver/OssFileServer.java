// Stands in for the outside file (OSS) server, for the example and the tests. It listens on
// 127.0.0.1 only and keeps the files in a temp folder.
package ossserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Upload: POST {base}/upload with the raw file bytes and the URL-encoded file name in the
 * X-File-Name header, as OssesService.uploadFile sends them. The answer is the stored path as
 * JSON, e.g. {"filePath":"im/1b2c....jpg","bucketType":"1"}.
 * Download: GET {base}/{filePath} answers the stored bytes, 404 when there is no such file.
 */
public class OssFileServer {

    public static final String UPLOAD_PATH = "/upload";
    private static final String HEADER_FILE_NAME = "X-File-Name";
    // Folder of the stored files, the first part of every stored path
    private static final String STORE_FOLDER = "im";
    // Stored files are public, ConstantUtils.BUCKET_TYPE_PUBLIC
    private static final String BUCKET_TYPE_PUBLIC = "1";

    private HttpServer server;
    private Path root;

    /**
     * Starts on a free port of 127.0.0.1 and answers the base URL, e.g. "http://127.0.0.1:41234".
     */
    public synchronized String start() throws IOException {
        if (server != null) {
            return getBaseUrl();
        }
        root = Files.createTempDirectory("ossfiles");
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        server = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    if ("POST".equals(exchange.getRequestMethod())
                            && UPLOAD_PATH.equals(exchange.getRequestURI().getPath())) {
                        upload(exchange);
                    } else if ("GET".equals(exchange.getRequestMethod())) {
                        download(exchange);
                    } else {
                        send(exchange, 405, "text/plain", "method not allowed".getBytes(StandardCharsets.UTF_8));
                    }
                } catch (Exception e) {
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return getBaseUrl();
    }

    public synchronized String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /**
     * Stops the server and deletes the stored files.
     */
    public synchronized void stop() {
        if (server == null) {
            return;
        }
        server.stop(0);
        server = null;
        try (Stream<Path> paths = Files.walk(root)) {
            paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        } catch (IOException e) {
            System.err.println("OssFileServer:stop:error:" + e);
        }
    }

    // Stores the body under a new name that keeps the uploaded file's extension
    private void upload(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestHeaders().getFirst(HEADER_FILE_NAME);
        if (name == null || name.isEmpty()) {
            send(exchange, 400, "text/plain", "missing file name".getBytes(StandardCharsets.UTF_8));
            return;
        }
        name = URLDecoder.decode(name, "UTF-8");
        String ext = "";
        int dot = name.lastIndexOf('.');
        if (dot > -1 && name.substring(dot + 1).matches("[A-Za-z0-9]{1,10}")) {
            ext = name.substring(dot);
        }
        String storedPath = STORE_FOLDER + "/" + UUID.randomUUID() + ext;
        Path target = root.resolve(storedPath);
        Files.createDirectories(target.getParent());
        try (InputStream body = exchange.getRequestBody()) {
            Files.copy(body, target, StandardCopyOption.REPLACE_EXISTING);
        }
        String json = "{\"filePath\":\"" + storedPath + "\",\"bucketType\":\"" + BUCKET_TYPE_PUBLIC + "\"}";
        send(exchange, 200, "application/json; charset=utf-8", json.getBytes(StandardCharsets.UTF_8));
    }

    // Serves a stored file; paths outside the store folder are not found
    private void download(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Path file = root.resolve(path.startsWith("/") ? path.substring(1) : path).normalize();
        if (!file.startsWith(root.resolve(STORE_FOLDER)) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        send(exchange, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(body);
        }
    }
}
