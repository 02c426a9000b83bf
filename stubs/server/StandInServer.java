package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Stand-in for the C-More server that the app talks to over HTTP: the calls made by lib/network,
 * sync/network, sync/sos, chat/ChatData and scope/compass/CompassFragment, under any base path
 * (e.g. http://127.0.0.1:PORT/za/cmore). Data lives in memory for the run, seeded from seed.json
 * in the data folder; every object the app creates gets its id from one counter, and every call
 * but the login needs "Authorization: Token &lt;securityToken&gt;".
 * Run: java server.StandInServer PORT DATA_FOLDER
 */
public class StandInServer {

    /** Resource paths (lower case, after /api/) and the store each one reads and writes. */
    private static final Map<String, String> PATHS = new HashMap<>();
    /** Key field of the stores whose id is not "id". */
    private static final Map<String, String> KEYS = new HashMap<>();
    /** Stores that take arrays and update the item with the same values of these fields. */
    private static final Map<String, String[]> UPSERTS = new HashMap<>();
    private static final Pattern CLAUSE = Pattern.compile("(\\S+?)\\s+(eq|ne|gt|ge)\\s*(.+)");

    static {
        String[] paths = {"v2/users/public_profiles", "users", "workflow", "workflows",
                "workflow/state", "states", "workflow/step", "steps", "tag/domain", "tagDomains",
                "tag", "tags", "tag/field", "tagFields", "tag/field/lookup", "tagFieldLookups",
                "sharegroup", "shareGroups", "sharegroup/tagshort", "tagShorts",
                "incident", "incidents", "message/tag", "messageTags", "message/tagvalue", "tagValues",
                "message/step", "messageSteps", "comment", "comments",
                "interest", "interests", "v2/messages/resources/for_feed", "resources",
                "usergroup", "chats", "usergroup/getchatgroups/minimal", "chats", "chat", "chatMessages",
                "mobileclient", "clients", "client/action/designation", "designations",
                "v2/clients/services", "clientServices", "v2/clients/properties", "clientProperties"};
        for (int i = 0; i < paths.length; i += 2)
            PATHS.put(paths[i], paths[i + 1]);
        KEYS.put("users", "userId");
        KEYS.put("tags", "tagId");
        KEYS.put("incidents", "messageId");
        KEYS.put("comments", "messageId");
        KEYS.put("interests", "messageId");
        UPSERTS.put("clientServices", new String[]{"clientId", "serviceType"});
        UPSERTS.put("clientProperties", new String[]{"clientId", "name"});
    }

    private final Map<String, List<JSONObject>> mData = new HashMap<>();
    /** Login token to {userId, uniqueId}. */
    private final Map<String, JSONObject> mSessions = new HashMap<>();
    private final Map<Long, Part> mFiles = new HashMap<>();
    private long mNextId = 1;
    private HttpServer mServer;

    public static void main(String[] args) throws Exception {
        int port = new StandInServer(new File(args[1])).start(Integer.parseInt(args[0]));
        System.out.println("Stand-in server on http://127.0.0.1:" + port + "/za/cmore");
    }

    /** Loads folder/seed.json: an object of arrays, one per store. */
    public StandInServer(File folder) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(new File(folder, "seed.json").toPath()), StandardCharsets.UTF_8));
        for (Iterator<String> it = seed.keys(); it.hasNext(); ) {
            String store = it.next();
            JSONArray items = seed.getJSONArray(store);
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                // A seeded last location is taken as reported when the server starts.
                if (store.equals("clients") && !item.has("timestamp"))
                    item.put("timestamp", now());
                all(store).add(item);
                mNextId = Math.max(mNextId, item.optLong(key(store)) + 1);
            }
        }
    }

    /** Serves on 127.0.0.1; port 0 takes a free one. Returns the bound port. */
    public int start(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI().getPath());
        Reply reply;
        try {
            String path = ex.getRequestURI().getPath().toLowerCase();
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            int api = path.indexOf("/api/");
            if (api >= 0 && path.substring(api + 5).equals("token/login") && method.equals("POST")) {
                reply = login(query(new String(body, StandardCharsets.UTF_8)));
            } else {
                String auth = ex.getRequestHeaders().getFirst("Authorization");
                JSONObject session = auth == null || !auth.startsWith("Token ") ? null : mSessions.get(auth.substring(6));
                if (session == null)
                    throw new Fail(401, "Authorization has been denied for this request.");
                if (api >= 0) {
                    reply = api(method, path.substring(api + 5), query(ex.getRequestURI().getRawQuery()), body,
                            ex.getRequestHeaders().getFirst("Content-Type"), session);
                } else if (path.matches(".*/media/\\d+")) {
                    Part file = mFiles.get(Long.parseLong(path.substring(path.lastIndexOf('/') + 1)));
                    if (file == null)
                        throw new Fail(404, "No such media item");
                    reply = new Reply(200, file.type, file.data);
                } else {
                    throw new Fail(404, "No such call");
                }
            }
        } catch (Fail f) {
            reply = Reply.text(f.status, f.getMessage());
        } catch (Exception e) {
            reply = Reply.text(500, e.toString());
        }
        if (reply.type != null)
            ex.getResponseHeaders().set("Content-Type", reply.type);
        ex.sendResponseHeaders(reply.status, reply.data.length == 0 ? -1 : reply.data.length);
        if (reply.data.length > 0)
            ex.getResponseBody().write(reply.data);
        ex.close();
    }

    private Reply login(Map<String, String> form) throws Exception {
        for (JSONObject user : all("users")) {
            if (user.optString("username").equals(form.get("username")) && user.optString("password").equals(form.get("password"))) {
                String token = UUID.randomUUID().toString();
                mSessions.put(token, new JSONObject().put("userId", user.getLong("userId")).put("uniqueId", form.get("uniqueId")));
                return Reply.json(200, new JSONObject().put("securityToken", token));
            }
        }
        throw new Fail(401, "The user name or password is incorrect.");
    }

    private Reply api(String method, String p, Map<String, String> q, byte[] body, String type, JSONObject session) throws Exception {
        long me = session.getLong("userId");
        String[] g;
        if (p.equals("geouser/myuser")) {
            JSONObject user = view("users", find("users", me), me);
            return Reply.json(200, user.put("id", me));
        }
        if (p.equals("v2/messages/events") || p.equals("incident") && method.equals("POST")) {
            JSONObject b = (JSONObject) parse(body);
            JSONArray tags = b.optJSONArray("tags"), answer = new JSONArray();
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONArray values = tags.getJSONObject(i).optJSONArray("values");
                for (int j = 0; values != null && j < values.length(); j++)
                    field(values.getJSONObject(j));
            }
            JSONObject incident = createIncident(b, me);
            for (int i = 0; tags != null && i < tags.length(); i++) {
                JSONObject tag = tags.getJSONObject(i);
                long tagId = create("messageTags", new JSONObject().put("tagId", tag.optLong("tagId"))
                        .put("messageId", incident.getLong("messageId")));
                JSONArray values = tag.optJSONArray("values"), valueIds = new JSONArray();
                for (int j = 0; values != null && j < values.length(); j++) {
                    JSONObject v = values.getJSONObject(j);
                    valueIds.put(create("tagValues", new JSONObject().put("messageTagId", tagId)
                            .put("tagMetaFieldId", field(v)).put("value", v.opt("value"))));
                }
                answer.put(new JSONObject().put("messageTagId", tagId).put("messageTagValueIds", valueIds));
            }
            if (p.equals("incident"))
                return Reply.id(incident.getLong("messageId"));
            return Reply.json(201, new JSONObject().put("messageId", incident.getLong("messageId")).put("messageTags", answer));
        }
        if ((g = groups("incident\\((\\d+)\\)/updategeometry", p)) != null) {
            Object geometry = parse(body);
            must("incidents", g[0]).put("geometry", geometry == JSONObject.NULL ? null : geometry);
            return Reply.NONE;
        }
        if (p.equals("workflow/addmessagestep")) {
            JSONObject b = (JSONObject) parse(body);
            must("incidents", b.getString("messageId"));
            addStep(b.getLong("messageId"), b.getLong("stepId"), me);
            return Reply.NONE;
        }
        if (p.equals("region/find")) {
            double lat = Double.parseDouble(q.get("latitude")), lng = Double.parseDouble(q.get("longitude"));
            for (JSONObject region : all("regions"))
                if (inBox(region.getJSONObject("boundingBox"), lat, lng))
                    return Reply.json(200, region);
            return Reply.json(200, "null");
        }
        if ((g = groups("message\\((\\d+)\\)/(access|useraccess|sharewithsharegroup|removefromsharegroup)(?:\\((\\d+)\\))?", p)) != null)
            return share(g, me);
        if ((g = groups("message/(\\d+)", p)) != null) {
            for (String store : new String[]{"incidents", "interests"}) {
                JSONObject message = find(store, Long.parseLong(g[0]));
                if (message != null)
                    return Reply.json(200, view(store, message, me));
            }
            throw new Fail(404, "No such message");
        }
        if ((g = groups("usergroup/openuserchat\\((\\d+)\\)", p)) != null)
            return Reply.text(200, Long.toString(openUserChat(me, must("users", g[0]).getLong("userId"))));
        if ((g = groups("usergroup\\((\\d+)\\)/(adduser|removeuser|chatacknowledge)\\((\\d+)\\)", p)) != null) {
            JSONArray users = must("chats", g[0]).getJSONArray("users");
            JSONObject member = member(users, g[1].equals("chatacknowledge") ? me : Long.parseLong(g[2]));
            if (g[1].equals("adduser") && member == null)
                users.put(new JSONObject().put("userId", must("users", g[2]).getLong("userId")));
            else if (g[1].equals("removeuser") && member != null)
                users.remove(indexOf(users, member));
            else if (g[1].equals("chatacknowledge") && member != null)
                member.put("lastChatMessageId", Long.parseLong(g[2]));
            return Reply.NONE;
        }
        if ((g = groups("usergroup/archive\\((\\d+)\\)", p)) != null) {
            must("chats", g[0]).put("archived", true);
            return Reply.NONE;
        }
        if (p.equals("media/attach")) {
            Map<String, Part> parts = multipart(body, type);
            JSONObject media = storeMedia(parts.get("file"));
            if ("UserGroup".equalsIgnoreCase(parts.get("objectType").text()))
                must("chats", parts.get("objectId").text()).put("mediaItemId", media.getLong("mediaItemId"));
            return Reply.id(media.getLong("mediaItemId"));
        }
        if (p.equals("v2/clients/with_last_location"))
            return Reply.json(200, clients((JSONObject) parse(body)));
        if (p.equals("v2/clients/data_usage")) {
            // Each client's usage reports as posted; a client is a user on one device (the uniqueId sent at login).
            List<JSONObject> reports = all("dataUsage " + me + " " + session.opt("uniqueId"));
            if (!method.equals("POST"))
                return Reply.json(200, new JSONArray(reports));
            reports.add(new JSONObject().put("timestamp", now()).put("usage", (JSONArray) parse(body)));
            return Reply.NONE;
        }
        if ((g = groups("client/action/designation\\((\\d+)\\)/(start|stop)", p)) != null) {
            must("designations", g[0]).put("status", g[1]);
            return Reply.NONE;
        }
        if ((g = groups("sys/signal/sessionevent/(join|notify|leave)", p)) != null) {
            create("sessionEvents", ((JSONObject) parse(body)).put("event", g[0]).put("userId", me));
            return Reply.NONE;
        }
        return resource(method, p, q, body, type, session);
    }

    /** GET list / GET by id / POST / PATCH / DELETE on the stores of PATHS. */
    private Reply resource(String method, String p, Map<String, String> q, byte[] body, String type, JSONObject session) throws Exception {
        long me = session.getLong("userId");
        String res = p, id = null;
        if (!PATHS.containsKey(p) && p.matches(".*/\\d+")) {
            res = p.substring(0, p.lastIndexOf('/'));
            id = p.substring(p.lastIndexOf('/') + 1);
        }
        String store = PATHS.get(res);
        if (store == null)
            throw new Fail(404, "No such call: " + p);
        if (method.equals("GET")) {
            // ChatMessageActions.getChatMessage asks for one message as /api/chat?id=N.
            if (id == null && store.equals("chatMessages") && q.containsKey("id"))
                id = q.get("id");
            if (id == null)
                return Reply.json(200, list(store, q, me));
            JSONObject item = view(store, must(store, id), me);
            if (item == null)
                throw new Fail(404, "Not found");
            return Reply.json(200, item);
        }
        if (method.equals("DELETE")) {
            all(store).remove(must(store, id));
            return Reply.NONE;
        }
        if (UPSERTS.containsKey(store)) {
            Object b = parse(body);
            JSONArray items = b instanceof JSONArray ? (JSONArray) b : new JSONArray().put(b);
            for (int i = 0; i < items.length(); i++)
                upsert(store, items.getJSONObject(i), UPSERTS.get(store));
            return Reply.NONE;
        }
        if (method.equals("PATCH")) {
            JSONObject item = must(store, id), b = (JSONObject) parse(body);
            for (Iterator<String> it = b.keys(); it.hasNext(); ) {
                String k = it.next();
                if (!k.equals(key(store)))
                    item.put(k, b.get(k));
            }
            return Reply.NONE;
        }
        if (!method.equals("POST") || id != null)
            throw new Fail(405, "Method not allowed");
        if (store.equals("comments")) {
            Map<String, Part> parts = multipart(body, type);
            JSONObject comment = new JSONObject();
            for (Map.Entry<String, Part> part : parts.entrySet())
                if (!part.getKey().equals("file"))
                    comment.put(part.getKey(), part.getValue().text());
            comment.put("rootMessageId", must("incidents", comment.getString("rootMessageId")).getLong("messageId"))
                    .put("userId", me).put("dateOccurred", now());
            if (parts.containsKey("file"))
                comment.put("mediaItem", storeMedia(parts.get("file")));
            return Reply.id(create(store, comment));
        }
        JSONObject b = (JSONObject) parse(body);
        if (store.equals("tagValues"))
            field(b);
        if (store.equals("chats")) {
            JSONArray users = new JSONArray().put(new JSONObject().put("userId", me));
            JSONArray ids = b.optJSONArray("userIds");
            for (int i = 0; ids != null && i < ids.length(); i++)
                if (ids.getLong(i) != me)
                    users.put(new JSONObject().put("userId", ids.getLong(i)));
            b = new JSONObject().put("title", b.opt("title")).put("groupType", b.opt("groupType")).put("users", users)
                    .put("groupAdminUserId", me).put("archived", false).put("created", now()).put("timestamp", now());
        } else if (store.equals("chatMessages")) {
            JSONObject chat = view("chats", must("chats", b.getString("userGroupId")), me);
            if (chat == null)
                throw new Fail(403, "Not a member of this chat");
            b.put("userId", me).put("timestamp", now()).put("notification", false);
            long messageId = create(store, b);
            JSONObject raw = find("chats", chat.getLong("id"));
            raw.put("timestamp", b.get("timestamp"));
            member(raw.getJSONArray("users"), me).put("lastChatMessageId", messageId);
            return Reply.id(messageId);
        } else if (store.equals("clients")) {
            // One client per user and device (the uniqueId sent at login).
            b.put("userId", me).put("uniqueId", session.opt("uniqueId")).put("clientType", "MobileClient")
                    .put("username", find("users", me).opt("username"));
            return Reply.id(upsert(store, b, new String[]{"userId", "uniqueId"}));
        }
        return Reply.id(create(store, b));
    }

    /** A tag value's field; the SOS screens name it "fieldId", TagValue.toJSONObject "tagMetaFieldId". */
    private static long field(JSONObject value) {
        long field = value.optLong("fieldId", value.optLong("tagMetaFieldId"));
        if (field <= 0)
            throw new Fail(400, "A tag value needs its field");
        return field;
    }

    /** Incident from Incident.toJSONObject or the SOS screens' body, with its first workflow step. */
    private JSONObject createIncident(JSONObject b, long me) throws Exception {
        JSONObject incident = new JSONObject().put("userId", me).put("messageType", "Incident")
                .put("description", b.opt("description")).put("ownerGroupId", b.opt("ownerGroupId"))
                .put("accuracy", b.opt("accuracy")).put("uploadType", b.opt("uploadType"))
                .put("dateOccurred", b.has("dateOccurred") ? b.get("dateOccurred") : now());
        if (b.has("latitude") && b.has("longitude"))
            incident.put("geometry", new JSONObject().put("type", "Point").put("coordinates", new JSONArray()
                    .put(b.optDouble("longitude")).put(b.optDouble("latitude")).put(b.optDouble("altitude", 0))));
        long id = create("incidents", incident);
        for (JSONObject workflow : all("workflows"))
            if ("Incident".equals(workflow.optString("messageType")))
                for (JSONObject step : all("steps"))
                    if (step.optLong("workflowId") == workflow.getLong("id") && step.isNull("previousStateId"))
                        addStep(id, step.getLong("id"), me);
        return incident;
    }

    private void addStep(long messageId, long stepId, long me) throws Exception {
        create("messageSteps", new JSONObject().put("messageId", messageId).put("stepId", stepId)
                .put("userId", me).put("timestamp", now()));
    }

    private long openUserChat(long me, long other) throws Exception {
        for (JSONObject chat : all("chats")) {
            JSONArray users = chat.getJSONArray("users");
            if ("Chat".equals(chat.optString("groupType")) && users.length() == 2
                    && member(users, me) != null && member(users, other) != null)
                return chat.getLong("id");
        }
        return create("chats", new JSONObject().put("groupType", "Chat").put("archived", false)
                .put("created", now()).put("timestamp", now()).put("users", new JSONArray()
                        .put(new JSONObject().put("userId", me)).put(new JSONObject().put("userId", other))));
    }

    /** Clients by id ({clientIds: [..]}) or last located in a bounding box since fromDate. */
    private JSONArray clients(JSONObject b) throws Exception {
        JSONArray ids = b.optJSONArray("clientIds"), out = new JSONArray();
        for (JSONObject client : all("clients")) {
            if (ids != null) {
                for (int i = 0; i < ids.length(); i++)
                    if (ids.getLong(i) == client.getLong("id"))
                        out.put(client);
                continue;
            }
            JSONObject geometry = client.optJSONObject("geometry");
            if (geometry == null)
                continue;
            JSONArray c = geometry.getJSONArray("coordinates");
            boolean recent = !b.has("fromDate") || !OffsetDateTime.parse(client.getString("timestamp")).toInstant()
                    .isBefore(LocalDateTime.parse(b.getString("fromDate")).atZone(ZoneId.systemDefault()).toInstant());
            boolean accurate = !b.has("maxAccuracy") || !client.has("accuracy") || client.getDouble("accuracy") <= b.getDouble("maxAccuracy");
            if (recent && accurate && inBox(b.getJSONObject("boundingBox"), c.getDouble(1), c.getDouble(0)))
                out.put(client);
        }
        return out;
    }

    /** Message({id})/Access, /UserAccess, /ShareWithShareGroup({gid}), /RemoveFromShareGroup({gid}). */
    private Reply share(String[] g, long me) throws Exception {
        JSONObject message = find("incidents", Long.parseLong(g[0]));
        if (message == null)
            throw new Fail(404, new JSONObject().put("Message", "No such message").toString());
        JSONArray shared = message.optJSONArray("shareGroupIds");
        if (shared == null)
            message.put("shareGroupIds", shared = new JSONArray());
        if (g[2] != null) {
            JSONObject group = find("shareGroups", Long.parseLong(g[2]));
            if (group == null)
                throw new Fail(404, new JSONObject().put("Message", "No such share group").toString());
            int at = indexOf(shared, group.getLong("id"));
            if (g[1].equals("sharewithsharegroup") && at < 0)
                shared.put(group.getLong("id"));
            if (g[1].equals("removefromsharegroup") && at >= 0)
                shared.remove(at);
            return Reply.NONE;
        }
        List<JSONObject> groups = new ArrayList<>();
        if (!message.isNull("ownerGroupId"))
            groups.add(find("shareGroups", message.getLong("ownerGroupId")));
        for (int i = 0; i < shared.length(); i++)
            groups.add(find("shareGroups", shared.getLong(i)));
        if (g[1].equals("access")) {
            JSONArray data = new JSONArray(), user = new JSONArray();
            for (int i = 0; i < groups.size(); i++)
                if (groups.get(i) != null)
                    (i == 0 && !message.isNull("ownerGroupId") ? data : user).put(new JSONObject()
                            .put("id", groups.get(i).getLong("id")).put("title", groups.get(i).opt("title")));
            return Reply.json(200, new JSONObject().put("dataGroups", data).put("userGroups", user));
        }
        JSONArray users = new JSONArray();
        for (JSONObject u : all("users")) {
            boolean access = false;
            for (JSONObject group : groups)
                access |= group != null && indexOf(group.optJSONArray("userIds"), u.getLong("userId")) >= 0;
            if (access)
                users.put(new JSONObject().put("firstName", u.opt("firstName")).put("lastName", u.opt("lastName")));
        }
        return Reply.json(200, users);
    }

    /**
     * What user me sees of an item (a copy), or null when it is hidden from him: incidents carry
     * their tags, comment count and current workflow step, comments their root's type, chats
     * their members' names.
     */
    private JSONObject view(String store, JSONObject item, long me) throws Exception {
        JSONObject v = new JSONObject(item.toString());
        switch (store) {
            case "users":
                v.remove("password");
                break;
            case "shareGroups":
                return indexOf(item.optJSONArray("userIds"), me) >= 0 ? v : null;
            case "incidents": {
                long id = item.getLong("messageId");
                boolean visible = item.optLong("userId") == me || item.isNull("ownerGroupId");
                JSONArray groups = new JSONArray().put(item.opt("ownerGroupId"));
                JSONArray shared = item.optJSONArray("shareGroupIds");
                for (int i = 0; shared != null && i < shared.length(); i++)
                    groups.put(shared.get(i));
                for (int i = 0; i < groups.length(); i++) {
                    JSONObject group = find("shareGroups", groups.optLong(i));
                    visible |= group != null && indexOf(group.optJSONArray("userIds"), me) >= 0;
                }
                if (!visible)
                    return null;
                JSONArray tags = new JSONArray();
                JSONObject step = null;
                for (JSONObject mt : all("messageTags"))
                    if (mt.optLong("messageId") == id && find("tags", mt.optLong("tagId")) != null)
                        tags.put(new JSONObject().put("tagId", mt.getLong("tagId")).put("tag", find("tags", mt.getLong("tagId")).opt("name")));
                for (JSONObject ms : all("messageSteps"))
                    if (ms.optLong("messageId") == id)
                        step = ms;
                int comments = 0;
                for (JSONObject c : all("comments"))
                    if (c.optLong("rootMessageId") == id)
                        comments++;
                v.put("tags", tags).put("commentCount", comments);
                if (step != null && find("steps", step.optLong("stepId")) != null) {
                    JSONObject s = new JSONObject(find("steps", step.getLong("stepId")).toString());
                    s.put("currentState", find("states", s.optLong("currentStateId")));
                    v.put("currentMsgStep", new JSONObject(step.toString()).put("step", s));
                }
                break;
            }
            case "comments": {
                JSONObject root = find("incidents", item.optLong("rootMessageId"));
                root = root == null ? null : view("incidents", root, me);
                if (root != null)
                    v.put("rootMessage", new JSONObject().put("messageType", root.opt("messageType")));
                break;
            }
            case "chats": {
                JSONArray users = v.getJSONArray("users");
                if (member(users, me) == null)
                    return null;
                for (int i = 0; i < users.length(); i++) {
                    JSONObject user = find("users", users.getJSONObject(i).getLong("userId"));
                    if (user != null) {
                        String name = user.optString("firstName") + " " + user.optString("lastName");
                        users.getJSONObject(i).put("fullName", name);
                        // A one-to-one chat is called after the other member, whatever title a client sent.
                        if ("Chat".equals(v.optString("groupType")) && user.getLong("userId") != me)
                            v.put("title", name);
                    }
                }
                break;
            }
            case "chatMessages": {
                // An archived chat's messages are no longer sent, as the chat itself is not.
                JSONObject chat = find("chats", item.optLong("userGroupId"));
                return chat != null && !chat.optBoolean("archived") && member(chat.getJSONArray("users"), me) != null ? v : null;
            }
        }
        return v;
    }

    /** The store's items that me sees, through $filter, $orderby and $top. */
    private JSONArray list(String store, Map<String, String> q, long me) throws Exception {
        List<JSONObject> items = new ArrayList<>();
        for (JSONObject item : all(store)) {
            JSONObject v = view(store, item, me);
            if (v != null && matches(v, q.get("$filter"), key(store)))
                items.add(v);
        }
        if (q.containsKey("$orderby")) {
            String[] order = q.get("$orderby").trim().split("\\s+");
            Comparator<JSONObject> by = Comparator.comparing((JSONObject o) -> value(o, order[0], key(store)),
                    Comparator.nullsFirst((a, b) -> compare(a, b) == null ? 0 : compare(a, b)));
            items.sort(order.length > 1 && order[1].equalsIgnoreCase("desc") ? by.reversed() : by);
        }
        JSONArray out = new JSONArray();
        int top = q.containsKey("$top") ? Integer.parseInt(q.get("$top")) : Integer.MAX_VALUE;
        for (int i = 0; i < items.size() && i < top; i++)
            out.put(items.get(i));
        return out;
    }

    /** OData-style clauses "field op literal" joined by "and"; "id" names the store's key. */
    private static boolean matches(JSONObject item, String filter, String key) {
        if (filter == null || filter.isEmpty())
            return true;
        for (String clause : filter.trim().split("(?i)\\s+and\\s+")) {
            Matcher m = CLAUSE.matcher(clause.trim());
            if (!m.matches())
                throw new Fail(400, "Cannot read the filter: " + clause);
            String literal = m.group(3).trim();
            Object b = literal.startsWith("'") ? literal.substring(1, literal.length() - 1)
                    : literal.equals("true") || literal.equals("false") ? (Object) Boolean.valueOf(literal)
                    : (Object) Double.valueOf(literal);
            Integer c = compare(value(item, m.group(1), key), b);
            boolean ok;
            switch (m.group(2)) {
                case "eq": ok = c != null && c == 0; break;
                case "ne": ok = c == null || c != 0; break;
                case "gt": ok = c != null && c > 0; break;
                default: ok = c != null && c >= 0;
            }
            if (!ok)
                return false;
        }
        return true;
    }

    /** The value at a path such as currentMsgStep/step/currentState/endState, or null. */
    private static Object value(JSONObject item, String path, String key) {
        Object v = item;
        for (String field : path.split("/"))
            v = v instanceof JSONObject ? ((JSONObject) v).opt(path.equals("id") ? key : field) : null;
        return v == JSONObject.NULL ? null : v;
    }

    /** Null when the two cannot be compared (a null or values of different kinds). */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number)
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        if (a instanceof String && b instanceof String)
            return ((String) a).compareTo((String) b);
        if (a instanceof Boolean && b instanceof Boolean)
            return a.equals(b) ? 0 : 1;
        return null;
    }

    private static boolean inBox(JSONObject box, double lat, double lng) throws Exception {
        return lat <= box.getDouble("N") && lat >= box.getDouble("S") && lng <= box.getDouble("E") && lng >= box.getDouble("W");
    }

    private List<JSONObject> all(String store) {
        return mData.computeIfAbsent(store, s -> new ArrayList<>());
    }

    private static String key(String store) {
        return KEYS.getOrDefault(store, "id");
    }

    private JSONObject find(String store, long id) {
        for (JSONObject item : all(store))
            if (item.optLong(key(store), -1) == id)
                return item;
        return null;
    }

    private JSONObject must(String store, String id) {
        JSONObject item = find(store, Long.parseLong(id));
        if (item == null)
            throw new Fail(404, "No such item in " + store + ": " + id);
        return item;
    }

    /** Stores the item under a new id and returns the id. */
    private long create(String store, JSONObject item) throws Exception {
        long id = mNextId++;
        all(store).add(item.put(key(store), id));
        return id;
    }

    /** Updates the item whose fields match, else creates it. */
    private long upsert(String store, JSONObject item, String[] fields) throws Exception {
        for (JSONObject old : all(store)) {
            boolean same = true;
            for (String f : fields)
                same &= String.valueOf(old.opt(f)).equals(String.valueOf(item.opt(f)));
            if (same) {
                for (Iterator<String> it = item.keys(); it.hasNext(); ) {
                    String k = it.next();
                    old.put(k, item.get(k));
                }
                return old.getLong(key(store));
            }
        }
        return create(store, item);
    }

    private JSONObject storeMedia(Part file) throws Exception {
        long id = mNextId++;
        mFiles.put(id, file);
        String[] type = file.type.split("/");
        return new JSONObject().put("mediaItemId", id).put("filePath", file.name)
                .put("mediaType", type[0].substring(0, 1).toUpperCase() + type[0].substring(1))
                .put("mediaSubType", type.length > 1 ? type[1] : "");
    }

    private static JSONObject member(JSONArray users, long userId) throws Exception {
        for (int i = 0; i < users.length(); i++)
            if (users.getJSONObject(i).getLong("userId") == userId)
                return users.getJSONObject(i);
        return null;
    }

    private static int indexOf(JSONArray array, Object value) throws Exception {
        for (int i = 0; array != null && i < array.length(); i++)
            if (value instanceof Long ? array.optLong(i) == (Long) value : array.get(i) == value)
                return i;
        return -1;
    }

    /** Regex groups of a whole-path match, or null. */
    private static String[] groups(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches())
            return null;
        String[] g = new String[m.groupCount()];
        for (int i = 0; i < g.length; i++)
            g[i] = m.group(i + 1);
        return g;
    }

    /** A JSON body, read leniently (GeoUserActions sends {clientIds: [..]} with a bare key). */
    private static Object parse(byte[] body) throws Exception {
        return new JSONTokener(new String(body, StandardCharsets.UTF_8)).nextValue();
    }

    private static Map<String, String> query(String raw) throws Exception {
        Map<String, String> q = new HashMap<>();
        if (raw != null && !raw.isEmpty())
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                q.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }

    /** Parts of a multipart/form-data body by name. */
    private static Map<String, Part> multipart(byte[] body, String contentType) {
        String boundary = "--" + contentType.replaceAll("(?s).*boundary=\"?([^\";]+)\"?.*", "$1");
        Map<String, Part> parts = new HashMap<>();
        // ISO-8859-1 maps every byte to one char and back.
        for (String chunk : new String(body, StandardCharsets.ISO_8859_1).split(Pattern.quote(boundary))) {
            int split = chunk.indexOf("\r\n\r\n");
            String head = split < 0 ? "" : chunk.substring(0, split);
            Matcher name = Pattern.compile("\\bname=\"([^\"]*)\"").matcher(head);
            if (!name.find())
                continue;
            Matcher file = Pattern.compile("filename=\"([^\"]*)\"").matcher(head);
            Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(head);
            parts.put(name.group(1), new Part(file.find() ? file.group(1) : null,
                    type.find() ? type.group(1) : "application/octet-stream",
                    chunk.substring(split + 4, chunk.length() - 2).getBytes(StandardCharsets.ISO_8859_1)));
        }
        return parts;
    }

    private static String now() {
        return OffsetDateTime.now().truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssXXX"));
    }

    private static final class Part {
        final String name, type;
        final byte[] data;

        Part(String name, String type, byte[] data) {
            this.name = name;
            this.type = type;
            this.data = data;
        }

        String text() {
            return new String(data, StandardCharsets.UTF_8);
        }
    }

    private static final class Reply {
        static final Reply NONE = new Reply(204, null, new byte[0]);
        final int status;
        final String type;
        final byte[] data;

        Reply(int status, String type, byte[] data) {
            this.status = status;
            this.type = type;
            this.data = data;
        }

        static Reply text(int status, String text) {
            return new Reply(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Reply json(int status, Object json) {
            return new Reply(status, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
        }

        /** A new id: bare digits, no quotes or newline. */
        static Reply id(long id) {
            return text(201, Long.toString(id));
        }
    }

    private static final class Fail extends RuntimeException {
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
