package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the vendor's API and sign-in service (a plain stand-in, not the vendor's service).
 * Users come from stubs/users.txt ([user NAME] sections: password, first_name, last_name and the
 * set IDs under canQA, isVerified, isPending); keys and acknowledgments live in memory.
 * <pre>
 * POST rest-auth/login/                 {"key", "my_info"} for a listed user, 400 otherwise
 * GET  api/v1/my_info/                  my_info of the X-Auth-Token's user, 401 for an unknown one
 * POST api/v1/set_acknowledgment_log/   recorded, the set joins the user's my_acks; 201
 * POST api/v1/set_download_log/         recorded; 201
 * POST www.protocols.example/sig/capture  code 0 when every TextField and Picker of the set's
 *                                        receipt is there, a non-zero code and a message otherwise
 * </pre>
 */
final class ApiService {
    static final class Reply {
        final int code;
        final String body;

        Reply(int code, String body) {
            this.code = code;
            this.body = body;
        }
    }

    private static final String[] PERMISSIONS = {"canQA", "isVerified", "isPending"};

    private final File users;
    private final ContentService content;
    private final SecureRandom random = new SecureRandom();
    /** key to user name */
    private final Map<String, String> keys = new ConcurrentHashMap<>();
    /** user name to the acknowledged set IDs */
    private final Map<String, List<Integer>> acks = new ConcurrentHashMap<>();

    ApiService(File users, ContentService content) {
        this.users = users;
        this.content = content;
    }

    Reply handle(String method, String path, String authHeader, String body) throws IOException {
        switch (path) {
            case "/rest-auth/login/":
                return method.equals("POST") ? login(json(body)) : notAllowed();
            case "/api/v1/my_info/":
                if (!method.equals("GET"))
                    return notAllowed();
                String user = userOf(authHeader);
                return user == null ? invalidToken() : new Reply(200, myInfo(user).toString());
            case "/api/v1/set_acknowledgment_log/":
            case "/api/v1/set_download_log/":
                if (!method.equals("POST"))
                    return notAllowed();
                String poster = userOf(authHeader);
                if (poster == null)
                    return invalidToken();
                JsonObject log = json(body);
                if (log.get("set") == null || !log.get("set").getAsString().matches("\\d{1,9}"))
                    return new Reply(400, "{\"set\":[\"A valid integer is required.\"]}");
                if (path.contains("acknowledgment")) {
                    List<Integer> userAcks = acks.computeIfAbsent(poster, name -> new ArrayList<>());
                    synchronized (userAcks) {
                        int set = log.get("set").getAsInt();
                        if (!userAcks.contains(set))
                            userAcks.add(set);
                    }
                }
                log.addProperty("user", poster);
                return new Reply(201, log.toString());
            default:
                return new Reply(404, "{\"detail\":\"Not found.\"}");
        }
    }

    Reply capture(String method, JsonObject receipt) throws IOException {
        if (!method.equals("POST"))
            return notAllowed();
        JsonObject answer = new JsonObject();
        JsonElement id = receipt.get("protocolID");
        List<DataFile.Section> fields = id == null ? null : content.receiptFields(id.getAsInt());
        if (fields == null) {
            answer.addProperty("code", 2);
            answer.addProperty("message", "Unknown protocol set " + id + ".");
            return new Reply(200, answer.toString());
        }
        List<String> missing = new ArrayList<>();
        for (DataFile.Section field : fields) {
            Object type = field.values.get("type");
            if (("TextField".equals(type) || "Picker".equals(type))
                    && (receipt.get(field.id) == null || receipt.get(field.id).getAsString().isEmpty()))
                missing.add(String.valueOf(field.values.getOrDefault("label", field.id)));
        }
        if (receipt.get("dateVersion") == null)
            missing.add("dateVersion");
        answer.addProperty("code", missing.isEmpty() ? 0 : 1);
        answer.addProperty("message", missing.isEmpty() ? "Receipt recorded." : "Missing: " + String.join(", ", missing));
        return new Reply(200, answer.toString());
    }

    private Reply login(JsonObject credentials) throws IOException {
        String name = credentials.has("username") ? credentials.get("username").getAsString() : "";
        String password = credentials.has("password") ? credentials.get("password").getAsString() : "";
        DataFile.Section user = user(name);
        if (user == null || !password.equals(String.valueOf(user.values.get("password"))))
            return new Reply(400, "{\"non_field_errors\":[\"Unable to log in with provided credentials.\"]}");
        String key = String.format("%040x", new BigInteger(1, randomBytes(20)));
        keys.put(key, name);
        JsonObject answer = new JsonObject();
        answer.addProperty("key", key);
        answer.add("my_info", myInfo(name));
        return new Reply(200, answer.toString());
    }

    private JsonObject myInfo(String name) throws IOException {
        DataFile.Section user = user(name);
        JsonObject info = new JsonObject();
        JsonObject person = new JsonObject();
        person.addProperty("username", name);
        person.addProperty("first_name", String.valueOf(user.values.getOrDefault("first_name", "")));
        person.addProperty("last_name", String.valueOf(user.values.getOrDefault("last_name", "")));
        info.add("user", person);
        JsonObject permissions = new JsonObject();
        for (String permission : PERMISSIONS) {
            JsonArray sets = new JsonArray();
            Object ids = user.values.get(permission);
            if (ids instanceof List) {
                for (Object setId : (List<?>) ids) {
                    JsonObject set = new JsonObject();
                    set.addProperty("id", (Integer) setId);
                    ContentService.SetFolder folder = content.currentSet((Integer) setId);
                    if (folder != null) {
                        set.addProperty("name", String.valueOf(folder.set.top.get("display")));
                        set.addProperty("region", String.valueOf(folder.set.top.get("county")));
                    }
                    sets.add(set);
                }
            }
            permissions.add(permission, sets);
        }
        info.add("my_permissions", permissions);
        info.add("my_acks", new Gson().toJsonTree(acks.getOrDefault(name, List.of())));
        return info;
    }

    /** The user of an "X-Auth-Token: Token [name:]key" header, or null. */
    private String userOf(String authHeader) {
        if (authHeader == null || !authHeader.startsWith("Token "))
            return null;
        String token = authHeader.substring("Token ".length()).trim();
        String key = token.substring(token.lastIndexOf(':') + 1);
        String user = keys.get(key);
        if (user == null || (token.contains(":") && !token.substring(0, token.lastIndexOf(':')).equals(user)))
            return null;
        return user;
    }

    private DataFile.Section user(String name) throws IOException {
        for (DataFile.Section section : new DataFile(users).sections("user"))
            if (section.id.equals(name))
                return section;
        return null;
    }

    private byte[] randomBytes(int count) {
        byte[] bytes = new byte[count];
        random.nextBytes(bytes);
        return bytes;
    }

    static JsonObject json(String body) {
        try {
            JsonObject object = new Gson().fromJson(body, JsonObject.class);
            return object == null ? new JsonObject() : object;
        } catch (RuntimeException e) {
            return new JsonObject();
        }
    }

    private static Reply invalidToken() {
        return new Reply(401, "{\"detail\":\"Invalid token.\"}");
    }

    private static Reply notAllowed() {
        return new Reply(405, "{\"detail\":\"Method not allowed.\"}");
    }
}
