package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Replacement of the Huawei cloud face search (IAM token + FRS face sets) used by
 * HYHuaWei/api/HuaWeiFaceApiService, on loopback only. Faces live in FaceStore.
 *
 *  POST /v3/auth/tokens                         201, token in the X-Subject-Token header (any
 *                                               account is accepted)
 *  POST /v1/{project}/face-sets/{name}/faces    {image_base64, external_image_id, external_fields}
 *                                               stores the face in set {name}; answers
 *                                               {face_set_id, face_set_name, faces: {face_id,
 *                                               external_image_id, external_fields}}
 *  POST /v1/{project}/face-sets/{name}/search   {image_base64, threshold, top_n} answers
 *                                               {faces: [{face_id, external_image_id,
 *                                               external_fields, similarity}]}, most similar
 *                                               first, similarity >= threshold, at most top_n
 *                                               (both only when above 0); unknown set: no faces
 * Errors answer {error_code, error_msg}: 400 bad body, 404 unknown path, 405 not POST.
 *
 * Use: int port = new FaceServer().start(0) (0 = a free port) ... stop(). The app reaches it with
 * HuaWeiConsts.HuaWeiHostConfig.https = "http://" and host_token = host_face = "127.0.0.1:" + port.
 */
public class FaceServer {

    private static final Pattern FACE_SET_PATH = Pattern.compile("^/v1/[^/]+/face-sets/([^/]+)/(faces|search)$");

    private HttpServer server;

    /**
     * Starts on 127.0.0.1 at the port (0: a free one) and gives the port it listens on.
     */
    public synchronized int start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return server.getAddress().getPort();
    }

    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (!"POST".equals(exchange.getRequestMethod())) {
            send(exchange, 405, error("FRS.0405", "only POST is served"));
            return;
        }
        String body = readBody(exchange.getRequestBody());
        if ("/v3/auth/tokens".equals(path)) {
            exchange.getResponseHeaders().set("X-Subject-Token", UUID.randomUUID().toString());
            send(exchange, 201, "{\"token\":{}}");
            return;
        }
        Matcher m = FACE_SET_PATH.matcher(path);
        if (!m.matches()) {
            send(exchange, 404, error("FRS.0404", "no such path: " + path));
            return;
        }
        JsonObject request;
        byte[] image;
        try {
            request = new Gson().fromJson(body, JsonObject.class);
            image = Base64.getMimeDecoder().decode(request.get("image_base64").getAsString());
        } catch (RuntimeException e) {
            send(exchange, 400, error("FRS.0400", "image_base64 missing or not base64"));
            return;
        }
        if (image.length == 0) {
            send(exchange, 400, error("FRS.0400", "image_base64 is empty"));
            return;
        }
        String faceSetName = m.group(1);
        if ("faces".equals(m.group(2))) {
            addFace(exchange, faceSetName, request, image);
        } else {
            search(exchange, faceSetName, request, image);
        }
    }

    private void addFace(HttpExchange exchange, String faceSetName, JsonObject request, byte[] image) throws IOException {
        JsonElement id = request.get("external_image_id");
        JsonElement fields = request.get("external_fields");
        FaceStore.Face face = FaceStore.add(faceSetName,
                id == null || id.isJsonNull() ? null : id.getAsString(),
                fields == null || fields.isJsonNull() ? null : fields.toString(),
                image);
        JsonObject answer = new JsonObject();
        answer.addProperty("face_set_id", faceSetName);
        answer.addProperty("face_set_name", faceSetName);
        answer.add("faces", faceJson(face));
        send(exchange, 200, answer.toString());
    }

    private void search(HttpExchange exchange, String faceSetName, JsonObject request, byte[] image) throws IOException {
        double threshold = request.has("threshold") ? request.get("threshold").getAsDouble() : 0;
        int topN = request.has("top_n") ? request.get("top_n").getAsInt() : 0;
        List<FaceStore.Match> matches = FaceStore.search(faceSetName, image);
        JsonArray faces = new JsonArray();
        for (FaceStore.Match match : matches) {
            if ((threshold > 0 && match.similarity < threshold) || (topN > 0 && faces.size() >= topN)) {
                break;
            }
            JsonObject face = faceJson(match.face);
            face.addProperty("similarity", match.similarity);
            faces.add(face);
        }
        JsonObject answer = new JsonObject();
        answer.add("faces", faces);
        send(exchange, 200, answer.toString());
    }

    private static JsonObject faceJson(FaceStore.Face face) {
        JsonObject json = new JsonObject();
        json.addProperty("face_id", face.faceId);
        if (face.externalImageId != null) {
            json.addProperty("external_image_id", face.externalImageId);
        }
        if (face.externalFields != null) {
            json.add("external_fields", new Gson().fromJson(face.externalFields, JsonElement.class));
        }
        return json;
    }

    private static String error(String code, String message) {
        JsonObject json = new JsonObject();
        json.addProperty("error_code", code);
        json.addProperty("error_msg", message);
        return json.toString();
    }

    private static String readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
