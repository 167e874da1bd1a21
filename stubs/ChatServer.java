/*
 * Stand-in for QuariNia's chat server, which cannot be had here. It speaks the app's HTTP protocol
 * (acts.php, images.php, media/ and profile_photo/ under /QuariNiaApp/) with its state in memory and
 * its files under a folder of its own, bound to 127.0.0.1 only. JDK only.
 *
 *   java stubs/ChatServer.java PORT [DIR]      (PORT 0 = any free port)
 *
 * Tests start it in-process with start(port, dir) and stop it with stop().
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ChatServer {

    static final String DEFAULT_STATUS = "Hey there! I am using QuariNia.";

    static final class User {
        String id, number, name = "", status = DEFAULT_STATUS, photo = "", state = "0", with = "";
    }

    static final class Member {
        String name, joined;
    }

    static final class Group {
        String id, name, status, photo = "", createdBy, createdOn;
        final Map<String, Member> members = new LinkedHashMap<>();
    }

    static final class Message {
        String id, sender, receiver, type, text, media, size, sentOn;
        String delivery = "0", deliveredOn = "", read = "0", readOn = "";
        boolean group, handed;
        String reportedDelivery = "0", reportedRead = "0";
        final Set<String> recipients = new HashSet<>(), handedTo = new HashSet<>();
    }

    static final class Upload {
        String fileName;
        byte[] bytes;
    }

    private static final Object lock = new Object();
    private static HttpServer server;
    private static ExecutorService pool;
    private static Path dir;
    private static final Map<String, User> users = new LinkedHashMap<>();
    private static final Map<String, Group> groups = new LinkedHashMap<>();
    private static final List<Message> messages = new ArrayList<>();
    private static int lastUserId, lastGroupId, lastMessageId;

    public static void main(String[] args) throws IOException {
        int port = start(Integer.parseInt(args[0]), args.length > 1 ? Path.of(args[1]) : null);
        System.out.println("ChatServer listening on 127.0.0.1:" + port);
    }

    /** Starts the server on 127.0.0.1:port (0 = any free port) and returns the bound port. */
    public static int start(int port, Path folder) throws IOException {
        synchronized (lock) {
            dir = folder != null ? folder : Files.createTempDirectory("chatserver");
            Files.createDirectories(dir.resolve("media"));
            Files.createDirectories(dir.resolve("profile_photo"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            pool = Executors.newFixedThreadPool(8);
            server.setExecutor(pool);
            server.createContext("/", ChatServer::handle);
            server.start();
            return server.getAddress().getPort();
        }
    }

    /** Stops the server and forgets all state. */
    public static void stop() {
        synchronized (lock) {
            if (server != null) {
                server.stop(0);
                pool.shutdownNow();
                server = null;
            }
            users.clear();
            groups.clear();
            messages.clear();
            lastUserId = lastGroupId = lastMessageId = 0;
        }
    }

    // ---------------------------------------------------------------- transport

    private static void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            if (path.equals("/QuariNiaApp/acts.php")) {
                Map<String, String> params = new HashMap<>();
                Upload upload = readParams(exchange, params);
                String answer;
                synchronized (lock) {
                    answer = json(act(params, upload));
                }
                send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/QuariNiaApp/images.php")) {
                Map<String, String> params = new HashMap<>();
                parseForm(exchange.getRequestURI().getRawQuery(), params);
                byte[] image = resized(params);
                if (image == null)
                    send(exchange, 404, "text/plain", new byte[0]);
                else
                    send(exchange, 200, "image/png", image);
            } else if (path.startsWith("/QuariNiaApp/media/") || path.startsWith("/QuariNiaApp/profile_photo/")) {
                String rel = URLDecoder.decode(path.substring("/QuariNiaApp/".length()), StandardCharsets.UTF_8);
                Path file = stored(rel);
                if (file == null)
                    send(exchange, 404, "text/plain", new byte[0]);
                else {
                    String type = URLConnection.guessContentTypeFromName(file.getFileName().toString());
                    send(exchange, 200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file));
                }
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain", new byte[0]);
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            OutputStream out = exchange.getResponseBody();
            out.write(body);
            out.close();
        }
    }

    /** Query parameters, then the POST body's (form or multipart; the body wins). */
    private static Upload readParams(HttpExchange exchange, Map<String, String> params) throws IOException {
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        if (!exchange.getRequestMethod().equalsIgnoreCase("POST"))
            return null;
        byte[] body = exchange.getRequestBody().readAllBytes();
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.toLowerCase().startsWith("multipart/form-data"))
            return parseMultipart(body, boundary(type), params);
        parseForm(new String(body, StandardCharsets.UTF_8), params);
        return null;
    }

    private static void parseForm(String text, Map<String, String> params) {
        if (text == null || text.isEmpty())
            return;
        for (String pair : text.split("&")) {
            if (pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(decode(key), decode(value));
        }
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return text;
        }
    }

    private static String boundary(String contentType) {
        int at = contentType.indexOf("boundary=");
        if (at < 0)
            return "";
        String b = contentType.substring(at + 9);
        int end = b.indexOf(';');
        if (end >= 0)
            b = b.substring(0, end);
        return unquote(b.trim());
    }

    private static String unquote(String text) {
        return text.length() >= 2 && text.startsWith("\"") && text.endsWith("\"") ? text.substring(1, text.length() - 1) : text;
    }

    private static Upload parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        Upload upload = null;
        int at = indexOf(body, delimiter, 0);
        while (at >= 0) {
            int start = at + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
                break;
            int next = indexOf(body, delimiter, start);
            int end = next < 0 ? body.length : next;
            if (next >= 0 && end >= 2 && body[end - 2] == '\r' && body[end - 1] == '\n')
                end -= 2;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            if (headersEnd < 0 || headersEnd > end)
                break;
            String name = null, fileName = null;
            for (String line : new String(body, start, headersEnd - start, StandardCharsets.UTF_8).split("\r\n")) {
                if (!line.toLowerCase().startsWith("content-disposition:"))
                    continue;
                name = dispositionValue(line, "name=");
                fileName = dispositionValue(line, "filename=");
            }
            int dataStart = Math.min(headersEnd + 4, end);
            if (name != null) {
                if (fileName != null) {
                    upload = new Upload();
                    upload.fileName = fileName;
                    upload.bytes = java.util.Arrays.copyOfRange(body, dataStart, end);
                } else {
                    params.put(name, new String(body, dataStart, end - dataStart, StandardCharsets.UTF_8));
                }
            }
            at = next;
        }
        return upload;
    }

    /** name= runs to the next ';' or the line end, filename= to the line end; quotes stripped. */
    private static String dispositionValue(String line, String key) {
        int at = -1;
        for (int i = line.indexOf(key); i >= 0; i = line.indexOf(key, i + 1)) {
            char before = i == 0 ? ' ' : line.charAt(i - 1);
            if (before == ' ' || before == ';') {
                at = i;
                break;
            }
        }
        if (at < 0)
            return null;
        String value = line.substring(at + key.length());
        if (key.equals("name=")) {
            int end = value.indexOf(';');
            if (end >= 0)
                value = value.substring(0, end);
        }
        return unquote(value.trim());
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++)
                if (data[i + j] != pattern[j])
                    continue outer;
            return i;
        }
        return -1;
    }

    /** The base name of an uploaded file, or null when there is none. */
    private static String baseName(Upload upload) {
        if (upload == null)
            return null;
        String name = upload.fileName;
        name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
        return name.isEmpty() || name.equals(".") || name.equals("..") ? null : name;
    }

    /** A stored file under media/ or profile_photo/, or null. */
    private static Path stored(String rel) {
        int slash = rel.indexOf('/');
        if (slash < 0)
            return null;
        String folder = rel.substring(0, slash), name = rel.substring(slash + 1);
        if (!(folder.equals("media") || folder.equals("profile_photo")) || name.isEmpty() || name.equals(".")
                || name.equals("..") || name.contains("/") || name.contains("\\"))
            return null;
        Path file = dir.resolve(folder).resolve(name);
        return Files.isRegularFile(file) ? file : null;
    }

    private static byte[] resized(Map<String, String> params) throws IOException {
        String rel = params.get("image");
        Path file = rel == null ? null : stored(rel);
        if (file == null)
            return null;
        BufferedImage source = ImageIO.read(file.toFile());
        if (source == null)
            return null;
        int width = dimension(params.get("width")), height = dimension(params.get("hight"));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(source, 0, 0, width, height, null);
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static int dimension(String value) {
        try {
            int n = Integer.parseInt(value);
            return n > 0 ? n : 64;
        } catch (RuntimeException e) {
            return 64;
        }
    }

    // ---------------------------------------------------------------- actions

    private static Map<String, Object> act(Map<String, String> p, Upload upload) throws IOException {
        String action = p.getOrDefault("action", "");
        switch (action) {
            case "check_mobile": return checkMobile(p);
            case "get_profile": return getProfile(p);
            case "update_profile": return updateProfile(p);
            case "upload_profile_photo": return uploadProfilePhoto(p, upload);
            case "update_contact": return updateContact(p);
            case "get_my_groups": return getMyGroups(p);
            case "get_my_conversations": return getMyConversations(p);
            case "send_conversation": return send(p, null, false);
            case "send_group_conversation": return send(p, null, true);
            case "send_conversation_file": return send(p, upload, false);
            case "send_group_conversation_file": return send(p, upload, true);
            case "send_read_conversations": return sendRead(p);
            case "create_group": return createGroup(p);
            case "get_group_info": return getGroupInfo(p);
            case "update_group_profile": return updateGroupProfile(p);
            case "upload_group_photo": return uploadGroupPhoto(p, upload);
            case "add_users": return addUsers(p);
            case "remove_group_user": return removeGroupUser(p);
            case "delete_group": return deleteGroup(p);
            default: return fail("unknown action");
        }
    }

    private static Map<String, Object> checkMobile(Map<String, String> p) {
        String number = p.getOrDefault("user_mobile_no", "");
        if (!number.matches("[0-9]+"))
            return fail("Enter a valid mobile number");
        User user = users.get(number);
        if (user == null) {
            user = new User();
            user.id = "" + (++lastUserId);
            user.number = number;
            users.put(number, user);
        }
        return ok("user_id", user.id, "data", obj("user_name", user.name, "user_mobile_no", user.number,
                "user_profile_photo", user.photo, "user_status", user.status));
    }

    private static Map<String, Object> getProfile(Map<String, String> p) {
        User user = userById(p.get("user_id"));
        if (user == null)
            return fail("unknown user");
        return ok("data", obj("user_id", user.id, "user_name", user.name, "user_mobile_no", user.number,
                "user_status", user.status, "user_profile_photo", user.photo));
    }

    private static Map<String, Object> updateProfile(Map<String, String> p) {
        User user = userById(p.get("user_id"));
        if (user == null)
            return fail("unknown user");
        if (p.containsKey("user_name"))
            user.name = p.get("user_name");
        if (p.containsKey("user_status"))
            user.status = p.get("user_status");
        return ok();
    }

    private static Map<String, Object> uploadProfilePhoto(Map<String, String> p, Upload upload) throws IOException {
        User user = userById(p.get("user_id"));
        String name = baseName(upload);
        if (user == null || name == null)
            return fail(user == null ? "unknown user" : "no file");
        user.photo = savePhoto(name, upload);
        return ok("user_profile_photo", user.photo);
    }

    /** Keeps an uploaded photo under profile_photo/ (a new one replaces one of the same name); its path. */
    private static String savePhoto(String name, Upload upload) throws IOException {
        Files.write(dir.resolve("profile_photo").resolve(name), upload.bytes);
        return "profile_photo/" + name;
    }

    private static Map<String, Object> updateContact(Map<String, String> p) {
        List<Object> contacts = jsonArray(p.get("contacts"));
        if (contacts == null)
            return fail("contacts is not a JSON array", "data", new ArrayList<>());
        List<Object> data = new ArrayList<>();
        for (Object item : contacts) {
            Map<?, ?> contact = item instanceof Map ? (Map<?, ?>) item : new HashMap<>();
            String contactId = text(contact.get("contact_id"));
            User user = users.get(extra(text(contact.get("user_mobile_no"))));
            if (user == null) {
                data.add(obj("contact_id", contactId, "contact_status", "0"));
            } else {
                data.add(obj("contact_id", contactId, "contact_status", "1", "user_details", obj("user_id", user.id,
                        "user_status", user.status, "user_profile_photo", user.photo, "user_state", user.state,
                        "user_conversation_with", user.with)));
            }
        }
        return ok("data", data);
    }

    private static Map<String, Object> getMyGroups(Map<String, String> p) {
        return ok("data", groupsOf(p.getOrDefault("my_mobile_no", "")));
    }

    private static List<Object> groupsOf(String number) {
        List<Object> data = new ArrayList<>();
        for (Group group : groups.values())
            if (group.members.containsKey(number))
                data.add(obj("group_id", group.id, "group_name", group.name, "group_status", group.status,
                        "group_profile_photo", group.photo, "group_state", groupState(group, number)));
        return data;
    }

    private static Map<String, Object> getMyConversations(Map<String, String> p) {
        User me = users.get(p.getOrDefault("my_mobile_no", ""));
        if (me == null)
            return fail("unknown user");
        String state = p.getOrDefault("my_current_state", "0");
        me.state = state.equals("1") || state.equals("2") ? state : "0";
        me.with = p.getOrDefault("user_conversation_with", "");

        String now = "" + System.currentTimeMillis();
        List<Object> data = new ArrayList<>(), data1 = new ArrayList<>(), data2 = new ArrayList<>();
        for (Message m : messages) {
            if (!m.group) {
                if (m.receiver.equals(me.number) && !m.handed) {
                    m.handed = true;
                    if (m.delivery.equals("0")) {
                        m.delivery = "1";
                        m.deliveredOn = now;
                    }
                    data.add(messageJson(m));
                } else if (m.sender.equals(me.number)
                        && !(m.delivery.equals(m.reportedDelivery) && m.read.equals(m.reportedRead))) {
                    m.reportedDelivery = m.delivery;
                    m.reportedRead = m.read;
                    data.add(messageJson(m));
                }
            } else {
                if (m.recipients.contains(me.number) && !m.handedTo.contains(me.number)) {
                    m.handedTo.add(me.number);
                    if (m.delivery.equals("0")) {
                        m.delivery = "1";
                        m.deliveredOn = now;
                    }
                    data1.add(messageJson(m));
                } else if (m.sender.equals(me.number) && !m.delivery.equals(m.reportedDelivery)) {
                    m.reportedDelivery = m.delivery;
                    data1.add(messageJson(m));
                }
            }
        }
        for (User user : users.values())
            if (user != me)
                data2.add(obj("user_mobile_no", user.number, "user_profile_photo", user.photo,
                        "user_status", user.status, "user_state", userState(user, me.number)));
        return ok("data", data, "data1", data1, "data2", data2, "data3", groupsOf(me.number));
    }

    private static Map<String, Object> messageJson(Message m) {
        Map<String, Object> o = obj("conversation_id", m.id, "sender_mobile_no", m.sender);
        o.put(m.group ? "receiver_group_id" : "receiver_mobile_no", m.receiver);
        o.put("conversation_type", m.type);
        o.put("conversation_text", m.group ? URLEncoder.encode(m.text, StandardCharsets.UTF_8) : m.text);
        o.put("conversation_media", m.media);
        o.put("conversation_media_size", m.size);
        o.put("conversation_sent_on", m.sentOn);
        o.put("conversation_delivery_status", m.delivery);
        o.put("conversation_delivered_on", m.deliveredOn);
        o.put("conversation_read_status", m.read);
        o.put("conversation_read_on", m.readOn);
        return o;
    }

    private static Map<String, Object> send(Map<String, String> p, Upload upload, boolean group) throws IOException {
        String sender = extra(p.getOrDefault("sender_mobile_no", ""));
        String receiver = extra(p.getOrDefault("receiver_mobile_no", ""));
        if (!users.containsKey(sender))
            return fail("unknown sender");
        Group target = group ? groups.get(receiver) : null;
        if (group ? target == null || !target.members.containsKey(sender) : !users.containsKey(receiver))
            return fail(group ? "not a member of this group" : "unknown receiver");
        Message m = new Message();
        m.group = group;
        m.sender = sender;
        m.receiver = receiver;
        m.type = p.getOrDefault("conversation_type", "1");
        m.text = extra(p.getOrDefault("conversation_text", ""));
        m.sentOn = p.getOrDefault("conversation_sent_on", "");
        m.media = "";
        m.size = "0";
        if (p.get("action").endsWith("_file")) {
            String name = baseName(upload);
            if (name == null)
                return fail("no file");
            Files.write(dir.resolve("media").resolve(name), upload.bytes);
            m.media = name;
            String size = p.getOrDefault("conversation_media_size", "");
            m.size = size.matches("[0-9]+") ? size : "" + upload.bytes.length;
        }
        if (group)
            for (String member : target.members.keySet())
                if (!member.equals(sender))
                    m.recipients.add(member);
        m.id = "" + (++lastMessageId);
        messages.add(m);
        return ok("conversation_id", m.id);
    }

    private static Map<String, Object> sendRead(Map<String, String> p) {
        String id = p.getOrDefault("conversation_id", "");
        if (id.isEmpty())
            return fail("no conversation_id");
        String readOn = p.getOrDefault("conversation_read_on", "");
        if (readOn.isEmpty())
            readOn = "" + System.currentTimeMillis();
        for (Message m : messages) {
            if (!m.group && m.id.equals(id) && m.read.equals("0")) {
                m.read = "1";
                m.readOn = readOn;
                if (m.delivery.equals("0")) {
                    m.delivery = "1";
                    m.deliveredOn = readOn;
                }
            }
        }
        return ok();
    }

    private static Map<String, Object> createGroup(Map<String, String> p) {
        String name = p.getOrDefault("group_name", "");
        String creator = extra(p.getOrDefault("group_created_by", ""));
        List<Object> contacts = jsonArray(p.get("contacts"));
        if (name.trim().isEmpty() || !users.containsKey(creator) || contacts == null)
            return fail("group not created");
        Group group = new Group();
        group.id = "" + (++lastGroupId);
        group.name = name;
        group.status = p.getOrDefault("group_status", "");
        group.createdBy = creator;
        group.createdOn = "" + System.currentTimeMillis();
        addMember(group, creator, users.get(creator).name);
        addMembers(group, contacts);
        groups.put(group.id, group);
        return ok("group_id", group.id);
    }

    private static void addMembers(Group group, List<Object> contacts) {
        for (Object item : contacts) {
            if (!(item instanceof Map))
                continue;
            Map<?, ?> contact = (Map<?, ?>) item;
            String number = extra(text(contact.get("user_mobile_no")));
            if (users.containsKey(number) && !group.members.containsKey(number))
                addMember(group, number, text(contact.get("user_name")));
        }
    }

    private static void addMember(Group group, String number, String name) {
        Member member = new Member();
        member.name = name;
        member.joined = "" + System.currentTimeMillis();
        group.members.put(number, member);
    }

    private static Map<String, Object> getGroupInfo(Map<String, String> p) {
        Group group = groups.get(p.getOrDefault("group_id", ""));
        if (group == null)
            return fail("unknown group");
        List<Object> members = new ArrayList<>();
        for (Map.Entry<String, Member> e : group.members.entrySet()) {
            User user = users.get(e.getKey());
            String name = user != null && !user.name.isEmpty() ? user.name : e.getValue().name;
            members.add(obj("user_name", name, "user_mobile_no", e.getKey(), "user_joint_on", e.getValue().joined));
        }
        return ok("data", obj("group_created_by", group.createdBy, "group_created_on", group.createdOn),
                "data1", members);
    }

    private static Map<String, Object> updateGroupProfile(Map<String, String> p) {
        Group group = groups.get(p.getOrDefault("group_id", ""));
        String name = p.getOrDefault("group_name", "");
        if (group == null || name.trim().isEmpty())
            return fail(group == null ? "unknown group" : "empty group name");
        group.name = name;
        group.status = p.getOrDefault("group_status", "");
        return ok();
    }

    private static Map<String, Object> uploadGroupPhoto(Map<String, String> p, Upload upload) throws IOException {
        Group group = groups.get(p.getOrDefault("group_id", ""));
        String name = baseName(upload);
        if (group == null || name == null)
            return fail(group == null ? "unknown group" : "no file");
        group.photo = savePhoto(name, upload);
        return ok("group_profile_photo", group.photo);
    }

    private static Map<String, Object> addUsers(Map<String, String> p) {
        Group group = groups.get(p.getOrDefault("group_id", ""));
        List<Object> contacts = jsonArray(p.get("contacts"));
        if (group == null || contacts == null)
            return fail(group == null ? "unknown group" : "contacts is not a JSON array");
        addMembers(group, contacts);
        return ok();
    }

    private static Map<String, Object> removeGroupUser(Map<String, String> p) {
        Group group = groups.get(p.getOrDefault("group_id", ""));
        if (group == null || group.members.remove(p.getOrDefault("user_mobile_no", "")) == null)
            return fail("not a member");
        return ok();
    }

    private static Map<String, Object> deleteGroup(Map<String, String> p) {
        Group group = groups.remove(p.getOrDefault("group_id", ""));
        if (group == null)
            return fail("unknown group");
        messages.removeIf(m -> m.group && m.receiver.equals(group.id));
        return ok();
    }

    // ---------------------------------------------------------------- state helpers

    private static User userById(String id) {
        for (User user : users.values())
            if (user.id.equals(id))
                return user;
        return null;
    }

    private static String userState(User user, String caller) {
        return (user.state.equals("1") || user.state.equals("2")) && user.with.equals(caller) ? user.state : "0";
    }

    private static String groupState(Group group, String caller) {
        String state = "0";
        for (String number : group.members.keySet()) {
            User user = users.get(number);
            if (number.equals(caller) || user == null || !user.with.equals(group.id))
                continue;
            if (user.state.equals("2"))
                return "2";
            if (user.state.equals("1"))
                state = "1";
        }
        return state;
    }

    /** The app URL-encodes some fields once more before sending them. */
    private static String extra(String value) {
        return decode(value);
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    // ---------------------------------------------------------------- JSON

    private static Map<String, Object> obj(Object... keysAndValues) {
        Map<String, Object> o = new LinkedHashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2)
            o.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return o;
    }

    private static Map<String, Object> ok(Object... keysAndValues) {
        Map<String, Object> o = obj("r", "1");
        o.putAll(obj(keysAndValues));
        return o;
    }

    private static Map<String, Object> fail(String reason, Object... keysAndValues) {
        Map<String, Object> o = obj("r", "0", "reason", reason);
        o.putAll(obj(keysAndValues));
        return o;
    }

    private static String json(Object value) {
        StringBuilder out = new StringBuilder();
        write(value, out);
        return out.toString();
    }

    private static void write(Object value, StringBuilder out) {
        if (value instanceof Map) {
            out.append('{');
            boolean first = true;
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                if (!first)
                    out.append(',');
                first = false;
                write(e.getKey(), out);
                out.append(':');
                write(e.getValue(), out);
            }
            out.append('}');
        } else if (value instanceof List) {
            out.append('[');
            boolean first = true;
            for (Object item : (List<?>) value) {
                if (!first)
                    out.append(',');
                first = false;
                write(item, out);
            }
            out.append(']');
        } else {
            out.append('"');
            for (char c : text(value).toCharArray()) {
                if (c == '"' || c == '\\')
                    out.append('\\').append(c);
                else if (c < 0x20)
                    out.append(String.format("\\u%04x", (int) c));
                else
                    out.append(c);
            }
            out.append('"');
        }
    }

    /** The parsed JSON array, or null when the text is not one. */
    private static List<Object> jsonArray(String text) {
        if (text == null)
            return null;
        try {
            int[] at = {0};
            Object value = parse(text, at);
            skipSpace(text, at);
            return value instanceof List && at[0] == text.length() ? castList(value) : null;
        } catch (RuntimeException e) {
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    private static List<Object> castList(Object value) {
        return (List<Object>) value;
    }

    private static void skipSpace(String s, int[] at) {
        while (at[0] < s.length() && Character.isWhitespace(s.charAt(at[0])))
            at[0]++;
    }

    private static Object parse(String s, int[] at) {
        skipSpace(s, at);
        char c = s.charAt(at[0]);
        if (c == '[') {
            List<Object> list = new ArrayList<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == ']') {
                at[0]++;
                return list;
            }
            while (true) {
                list.add(parse(s, at));
                skipSpace(s, at);
                char d = s.charAt(at[0]++);
                if (d == ']')
                    return list;
                if (d != ',')
                    throw new IllegalArgumentException("bad array");
            }
        }
        if (c == '{') {
            Map<String, Object> map = new LinkedHashMap<>();
            at[0]++;
            skipSpace(s, at);
            if (s.charAt(at[0]) == '}') {
                at[0]++;
                return map;
            }
            while (true) {
                skipSpace(s, at);
                Object key = parse(s, at);
                skipSpace(s, at);
                if (s.charAt(at[0]++) != ':')
                    throw new IllegalArgumentException("bad object");
                map.put(text(key), parse(s, at));
                skipSpace(s, at);
                char d = s.charAt(at[0]++);
                if (d == '}')
                    return map;
                if (d != ',')
                    throw new IllegalArgumentException("bad object");
            }
        }
        if (c == '"') {
            StringBuilder out = new StringBuilder();
            at[0]++;
            while (true) {
                char d = s.charAt(at[0]++);
                if (d == '"')
                    return out.toString();
                if (d != '\\') {
                    out.append(d);
                    continue;
                }
                char e = s.charAt(at[0]++);
                switch (e) {
                    case 'b': out.append('\b'); break;
                    case 'f': out.append('\f'); break;
                    case 'n': out.append('\n'); break;
                    case 'r': out.append('\r'); break;
                    case 't': out.append('\t'); break;
                    case 'u':
                        out.append((char) Integer.parseInt(s.substring(at[0], at[0] + 4), 16));
                        at[0] += 4;
                        break;
                    default: out.append(e);
                }
            }
        }
        int start = at[0];
        while (at[0] < s.length() && "{}[],: \t\r\n\"".indexOf(s.charAt(at[0])) < 0)
            at[0]++;
        String word = s.substring(start, at[0]);
        if (word.equals("null"))
            return null;
        if (word.equals("true") || word.equals("false") || word.matches("-?[0-9.eE+-]+"))
            return word;
        throw new IllegalArgumentException("bad value " + word);
    }
}
