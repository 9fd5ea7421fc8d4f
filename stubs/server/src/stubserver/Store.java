/*
 * Stand-in for the company's server (stubs/server): its data and rules. Not the company's code.
 * Keeps records per type (plural names as the app sends them), a numbered log of every change with
 * the device (auth token) that made it, each device's sync cursor, open sync sessions, accounts and
 * tokens, stored files, sent e-mails and location reports. All state is one JSON object, written to
 * the data file (when one is given) after each change.
 */
package stubserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class Store {
    /** The record types the app syncs, as named in its changesets. */
    public static final List<String> TYPES = List.of("Users", "Products", "Customers", "Locations", "Contacts",
            "Assets", "Tasks", "Activities", "Associates", "Accomplished", "Binds", "TaskGroups", "TimeEntries",
            "UnavailableTimeTypes", "UnavailableTimes");
    private static final String[] CHANGE_TYPES = {"created", "modified", "deleted"};

    /** A refused call: HTTP status and the message the app shows. */
    public static class Refusal extends Exception {
        public final int status;

        public Refusal(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    private static class Session {
        String token;
        JsonArray incoming;
        long upTo;
    }

    private final JsonObject db;
    private final Path dataFile;
    private final int pageSize;
    private final Map<String, Session> sessions = new HashMap<>();
    String baseUrl = "";

    public Store(Path dataFile, int pageSize) throws IOException {
        this.dataFile = dataFile;
        this.pageSize = pageSize;
        db = dataFile != null && Files.exists(dataFile)
                ? JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject() : new JsonObject();
        for (String key : new String[]{"records", "created_seq", "cursors", "tokens", "accounts", "files",
                "device_tokens", "owners"}) {
            if (!db.has(key)) db.add(key, new JsonObject());
        }
        for (String key : new String[]{"changes", "outbox", "locations"}) {
            if (!db.has(key)) db.add(key, new JsonArray());
        }
        if (!db.has("user_settings")) db.add("user_settings", defaultUserSettings());
        if (!db.has("features")) db.add("features", new JsonObject());
        if (!db.has("company")) db.add("company", JsonParser.parseString("{\"name\":\"Stand-in company\"}"));
        // A data file may list seed records as arrays ({"records":{"Customers":[{...}]}}): log them once.
        JsonObject records = db.getAsJsonObject("records");
        for (String type : new ArrayList<>(records.keySet())) {
            if (records.get(type).isJsonArray()) {
                JsonArray seed = records.remove(type).getAsJsonArray();
                for (JsonElement rec : seed) {
                    write("created", type, rec.getAsJsonObject(), "server", null);
                }
            }
        }
    }

    private static JsonObject defaultUserSettings() {
        return JsonParser.parseString("{\"business\":{\"tax_rates\":{},\"tax_system\":0,"
                + "\"job_signature_acceptance_text\":\"I accept the work done.\",\"job_pre_signature_acceptance_text\":\"I accept the work to be done.\","
                + "\"quote_signature_acceptance_text\":\"I accept this quote.\",\"quote_pre_signature_acceptance_text\":\"I accept this quote.\","
                + "\"cico_enabled\":true,\"mobile_job_email_show_all_attachments\":true,\"mobile_quote_email_show_all_attachments\":true,"
                + "\"feature_flags\":{\"unavailable_time\":true,\"instabug\":false,\"location_tracking\":true,"
                + "\"timesheets_on_mobile\":true,\"item_archival\":false},\"timesheets\":{},\"configurable_fields\":[]},"
                + "\"labour\":{\"full_breakdown\":true,\"rates\":[],\"default_crew\":[]},"
                + "\"working_hours\":{},\"working_hours_exceptions\":[]}").getAsJsonObject();
    }

    private void save() {
        if (dataFile == null) return;
        try {
            Files.writeString(dataFile, db.toString());
        } catch (IOException e) {
            System.err.println("stub server: could not save " + dataFile + ": " + e);
        }
    }

    private JsonObject table(String type) {
        JsonObject records = db.getAsJsonObject("records");
        if (!records.has(type)) records.add(type, new JsonObject());
        return records.getAsJsonObject(type);
    }

    public synchronized JsonObject record(String type, String uuid) {
        JsonElement rec = table(type).get(uuid);
        return rec == null ? null : rec.getAsJsonObject();
    }

    public synchronized JsonArray outbox() {
        return db.getAsJsonArray("outbox");
    }

    public synchronized JsonArray locations() {
        return db.getAsJsonArray("locations");
    }

    /** The business flags sent with each sync page ("features"), as a data file or a test sets them. */
    public synchronized JsonObject features() {
        return db.getAsJsonObject("features");
    }

    public synchronized String deviceToken(String userUuid) {
        JsonElement t = db.getAsJsonObject("device_tokens").get(userUuid);
        return t == null ? null : t.getAsString();
    }

    /** Another device's (or the office's) change: stored and handed to every device on its next sync. */
    public synchronized void put(String type, JsonObject rec) {
        write(record(type, rec.get("uuid").getAsString()) == null ? "created" : "modified", type, rec, "server", null);
        save();
    }

    private void write(String changeType, String type, JsonObject rec, String origin, String owner) {
        String uuid = rec.get("uuid").getAsString();
        long seq = db.getAsJsonArray("changes").size() + 1L;
        if (changeType.equals("deleted")) {
            table(type).remove(uuid);
        } else {
            JsonObject current = record(type, uuid);
            if (current == null) {
                current = new JsonObject();
                table(type).add(uuid, current);
                db.getAsJsonObject("created_seq").addProperty(uuid, seq);
                if (owner != null) db.getAsJsonObject("owners").addProperty(uuid, owner);
            }
            boolean unnumbered = type.equals("Activities") && rec.has("job_id") && rec.get("job_id").isJsonNull();
            for (String key : rec.keySet()) {
                if (!(unnumbered && key.equals("job_id") && current.has("job_id"))) current.add(key, rec.get(key));
            }
            if (type.equals("Activities")) storeSignatures(current);
            if (unnumbered && !origin.equals("server")) {
                // A job made on a device comes without a number: the server gives it one (once) and
                // hands the job back to that device too.
                if (current.get("job_id").isJsonNull()) current.addProperty("job_id", String.valueOf(1000 + table(type).size()));
                log(seq, type, uuid, changeType, origin);
                log(seq + 1, type, uuid, "modified", "server");
                return;
            }
        }
        log(seq, type, uuid, changeType, origin);
    }

    private void log(long seq, String type, String uuid, String changeType, String origin) {
        JsonObject change = new JsonObject();
        change.addProperty("seq", seq);
        change.addProperty("type", type);
        change.addProperty("uuid", uuid);
        change.addProperty("change", changeType);
        change.addProperty("origin", origin);
        db.getAsJsonArray("changes").add(change);
    }

    /** Signatures arrive as base64 and are kept as image files; devices get their URL. */
    private void storeSignatures(JsonObject job) {
        for (String prefix : new String[]{"", "pre_"}) {
            JsonElement data = job.get(prefix + "signature_base64");
            if (data != null && data.isJsonPrimitive() && !data.getAsString().isEmpty()) {
                byte[] bytes = Base64.getMimeDecoder().decode(data.getAsString());
                String id = storeFile(prefix + "signature.png", "image/png", bytes);
                job.addProperty(prefix + "signature_url", baseUrl + "files/" + id);
                job.add(prefix + "signature_base64", null);
            }
        }
    }

    // Accounts and sign-in

    public synchronized JsonObject signIn(String email, String password) throws Refusal {
        if (email == null || email.isBlank() || password == null || password.isEmpty()) {
            throw new Refusal(401, "E-mail and password are required");
        }
        JsonObject accounts = db.getAsJsonObject("accounts");
        JsonObject account = accounts.has(email) ? accounts.getAsJsonObject(email) : null;
        if (account == null) {
            // A new e-mail address opens an account with the password given.
            account = new JsonObject();
            account.addProperty("uuid", UUID.randomUUID().toString());
            account.addProperty("password", password);
            account.addProperty("name", email.substring(0, Math.max(1, email.indexOf('@') < 0 ? email.length() : email.indexOf('@'))));
            accounts.add(email, account);
            JsonObject user = new JsonObject();
            user.addProperty("uuid", account.get("uuid").getAsString());
            user.addProperty("user_name", account.get("name").getAsString());
            user.addProperty("email_address", email);
            write("created", "Users", user, "server", null);
        } else if (!account.get("password").getAsString().equals(password)) {
            throw new Refusal(401, "Wrong e-mail or password");
        }
        String token = UUID.randomUUID().toString();
        db.getAsJsonObject("tokens").addProperty(token, account.get("uuid").getAsString());
        save();
        JsonObject result = new JsonObject();
        result.addProperty("user_uuid", account.get("uuid").getAsString());
        result.addProperty("user_name", email);
        result.addProperty("real_name", account.get("name").getAsString());
        result.addProperty("auth_token", token);
        result.addProperty("business_key", "stand-in");
        result.addProperty("sync_url", baseUrl);
        result.addProperty("user_auth_key", account.get("uuid").getAsString());
        result.addProperty("app_api_key", "");
        result.addProperty("total_pages", Math.max(1, (countRecords() + pageSize - 1) / pageSize));
        return result;
    }

    private int countRecords() {
        int n = 0;
        for (String type : db.getAsJsonObject("records").keySet()) n += table(type).size();
        return n;
    }

    /** The user a token belongs to; refuses an unknown token. */
    public synchronized String userOf(String token) throws Refusal {
        JsonElement user = token == null ? null : db.getAsJsonObject("tokens").get(token);
        if (user == null) throw new Refusal(401, "Invalid auth token");
        return user.getAsString();
    }

    // Sync sessions

    /**
     * Opens a session: checks the app's changeset (applied only on commit) and answers with one page
     * of what other devices changed since this device's cursor (everything, on an initial sync).
     */
    public synchronized JsonObject sync(String token, String sessionId, JsonObject payload) throws Refusal {
        userOf(token);
        if (sessionId == null || sessionId.isEmpty()) throw new Refusal(400, "Missing Gb-Sync-Session-Id");
        if (!"twoway".equals(str(payload, "direction"))) throw new Refusal(400, "Unsupported sync direction");
        JsonArray incoming = payload.has("changeset") ? payload.getAsJsonArray("changeset") : new JsonArray();
        Set<String> changedHere = new HashSet<>();
        forEachChange(incoming, (changeType, type, rec) -> {
            if (!TYPES.contains(type)) throw new Refusal(422, "Unknown record type " + type);
            if (!rec.has("uuid") || rec.get("uuid").isJsonNull()) throw new Refusal(422, type + " record without uuid");
            changedHere.add(type + "/" + rec.get("uuid").getAsString());
        });
        boolean init = payload.has("init") && payload.get("init").getAsBoolean();
        long cursor = init || !db.getAsJsonObject("cursors").has(token) ? 0 : db.getAsJsonObject("cursors").get(token).getAsLong();

        // The latest change of each record after the cursor, in log order; a device's own changes are not sent back to it,
        // nor a record that this session's changeset changes (its commit writes the device's version here too).
        Map<String, JsonObject> latest = new LinkedHashMap<>();
        JsonArray changes = db.getAsJsonArray("changes");
        for (int i = (int) cursor; i < changes.size(); i++) {
            JsonObject change = changes.get(i).getAsJsonObject();
            String key = change.get("type").getAsString() + "/" + change.get("uuid").getAsString();
            latest.remove(key);
            latest.put(key, change);
        }
        JsonArray out = emptyChangeset();
        long upTo = changes.size();
        int sent = 0;
        for (JsonObject change : latest.values()) {
            if (sent == pageSize) {
                upTo = change.get("seq").getAsLong() - 1;
                break;
            }
            String type = change.get("type").getAsString();
            String uuid = change.get("uuid").getAsString();
            boolean deleted = change.get("change").getAsString().equals("deleted");
            if (change.get("origin").getAsString().equals(token) || (deleted && cursor == 0) || changedHere.contains(type + "/" + uuid)) continue;
            JsonObject rec;
            int index;
            if (deleted) {
                rec = new JsonObject();
                rec.addProperty("uuid", uuid);
                index = 2;
            } else {
                rec = record(type, uuid);
                JsonElement createdSeq = db.getAsJsonObject("created_seq").get(uuid);
                index = createdSeq != null && createdSeq.getAsLong() > cursor ? 0 : 1;
            }
            add(out, index, type, rec);
            sent++;
        }
        Session session = new Session();
        session.token = token;
        session.incoming = incoming;
        session.upTo = upTo;
        sessions.put(sessionId, session);

        JsonObject reply = new JsonObject();
        reply.add("changeset", out);
        reply.add("user_settings", db.get("user_settings"));
        reply.add("features", db.get("features"));
        reply.add("company", db.get("company"));
        reply.addProperty("more", upTo < changes.size());
        return reply;
    }

    /** Applies the session's changeset and moves the device's cursor past the page it received. */
    public synchronized JsonObject commit(String token, String sessionId) throws Refusal {
        Session session = sessions.remove(sessionId);
        if (session == null || !session.token.equals(token)) throw new Refusal(404, "Unknown sync session " + sessionId);
        String user = userOf(token);
        forEachChange(session.incoming, (changeType, type, rec) -> write(changeType, type, rec, token, user));
        db.getAsJsonObject("cursors").addProperty(token, session.upTo);
        save();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", "committed");
        return reply;
    }

    /** Drops the session: nothing it carried is kept and the cursor stays. */
    public synchronized JsonObject abort(String token, String sessionId) throws Refusal {
        userOf(token);
        Session session = sessions.remove(sessionId);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", session == null ? "unknown_session" : "aborted");
        return reply;
    }

    interface ChangeVisitor {
        void visit(String changeType, String type, JsonObject rec) throws Refusal;
    }

    private static void forEachChange(JsonArray changeset, ChangeVisitor visitor) throws Refusal {
        for (int i = 0; i < changeset.size() && i < 3; i++) {
            JsonArray groups = changeset.get(i).getAsJsonObject().getAsJsonArray(CHANGE_TYPES[i]);
            if (groups == null) continue;
            for (JsonElement group : groups) {
                for (Map.Entry<String, JsonElement> entry : group.getAsJsonObject().entrySet()) {
                    for (JsonElement rec : entry.getValue().getAsJsonArray()) {
                        visitor.visit(CHANGE_TYPES[i], entry.getKey(), rec.getAsJsonObject());
                    }
                }
            }
        }
    }

    private static JsonArray emptyChangeset() {
        return JsonParser.parseString("[{\"created\":[]},{\"modified\":[]},{\"deleted\":[]}]").getAsJsonArray();
    }

    private static void add(JsonArray changeset, int index, String type, JsonObject rec) {
        JsonArray groups = changeset.get(index).getAsJsonObject().getAsJsonArray(CHANGE_TYPES[index]);
        for (JsonElement group : groups) {
            if (group.getAsJsonObject().has(type)) {
                group.getAsJsonObject().getAsJsonArray(type).add(rec);
                return;
            }
        }
        JsonObject group = new JsonObject();
        JsonArray list = new JsonArray();
        list.add(rec);
        group.add(type, list);
        groups.add(group);
    }

    // Files and attachments

    public synchronized String storeFile(String name, String mimeType, byte[] data) {
        String id = UUID.randomUUID().toString();
        JsonObject file = new JsonObject();
        file.addProperty("name", name);
        file.addProperty("mime_type", mimeType);
        file.addProperty("data", Base64.getEncoder().encodeToString(data));
        db.getAsJsonObject("files").add(id, file);
        save();
        return id;
    }

    /** {name, mime_type, data (bytes)} or null. */
    public synchronized Object[] file(String id) {
        JsonElement f = db.getAsJsonObject("files").get(id);
        if (f == null) return null;
        JsonObject file = f.getAsJsonObject();
        return new Object[]{str(file, "name"), str(file, "mime_type"), Base64.getDecoder().decode(str(file, "data"))};
    }

    /** Stores an attachment and adds it to the record it belongs to, so other devices get it. */
    public synchronized JsonObject attach(String token, Map<String, String> fields, String fileName, byte[] data) throws Refusal {
        userOf(token);
        if (data == null) throw new Refusal(400, "No attachment file");
        String mimeType = fields.getOrDefault("mime_type", "application/octet-stream");
        String id = storeFile(fileName, mimeType, data);
        JsonObject attachment = new JsonObject();
        attachment.addProperty("uuid", id);
        attachment.addProperty("name", fileName);
        attachment.addProperty("url", baseUrl + "files/" + id);
        attachment.addProperty("mime_type", mimeType);
        attachment.addProperty("caption", fields.getOrDefault("caption", ""));
        String createdAt = fields.get("created_at");
        attachment.addProperty("created_at", createdAt == null || createdAt.isEmpty() ? Instant.now().getEpochSecond() : Long.parseLong(createdAt));
        String owner = fields.get("record_uuid");
        for (String type : TYPES) {
            JsonObject rec = owner == null ? null : record(type, owner);
            if (rec != null) {
                JsonObject change = new JsonObject();
                change.addProperty("uuid", owner);
                JsonArray list = rec.has("attachments") && rec.get("attachments").isJsonArray() ? rec.getAsJsonArray("attachments").deepCopy() : new JsonArray();
                list.add(attachment);
                change.add("attachments", list);
                write("modified", type, change, token, null);
                break;
            }
        }
        save();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.add("attachment", attachment);
        return reply;
    }

    // The other calls

    /** Queues a work-order or attachments e-mail: every listed job must exist and someone must receive it. */
    public synchronized JsonObject email(String token, String kind, JsonObject body) throws Refusal {
        userOf(token);
        JsonArray recipients = body.getAsJsonArray("recipients");
        JsonArray attachments = body.getAsJsonArray("attachments");
        if (recipients == null || recipients.size() == 0) throw new Refusal(422, "No recipients");
        if (attachments == null || attachments.size() == 0) throw new Refusal(422, "Nothing to send");
        for (JsonElement a : attachments) {
            String uuid = str(a.getAsJsonObject(), "uuid");
            if (record("Activities", uuid) == null) throw new Refusal(404, "Unknown job " + uuid);
        }
        JsonObject mail = new JsonObject();
        mail.addProperty("kind", kind);
        mail.add("recipients", recipients);
        mail.add("attachments", attachments);
        outbox().add(mail);
        save();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        reply.addProperty("queued", outbox().size());
        return reply;
    }

    public synchronized JsonObject notify(String token, JsonObject body) throws Refusal {
        String user = userOf(token);
        if (!"location_update".equals(str(body, "type")) || !body.has("payload")) throw new Refusal(422, "Unknown notification");
        JsonObject entry = body.getAsJsonObject("payload").deepCopy();
        entry.addProperty("user_uuid", user);
        locations().add(entry);
        save();
        JsonObject reply = new JsonObject();
        reply.addProperty("status", 1);
        return reply;
    }

    public synchronized void registerDeviceToken(String token, String deviceToken) throws Refusal {
        String user = userOf(token);
        if (deviceToken == null || deviceToken.isEmpty()) throw new Refusal(422, "No device token");
        db.getAsJsonObject("device_tokens").addProperty(user, deviceToken);
        save();
    }

    /** Invoices a completed job: status 0 when invoiced, 1 with a message otherwise. */
    public synchronized JsonObject autoInvoice(String token, String jobUuid) throws Refusal {
        userOf(token);
        JsonObject job = record("Activities", jobUuid);
        JsonObject reply = new JsonObject();
        if (job == null) {
            reply.addProperty("status", 1);
            reply.addProperty("error_message", "Unknown job " + jobUuid);
        } else if (job.has("invoiced") && job.get("invoiced").getAsBoolean()) {
            reply.addProperty("status", 1);
            reply.addProperty("error_message", "Job already invoiced");
        } else {
            JsonObject change = new JsonObject();
            change.addProperty("uuid", jobUuid);
            change.addProperty("invoiced", true);
            change.addProperty("auto_invoice", false);
            write("modified", "Activities", change, "server", null);
            save();
            reply.addProperty("status", 0);
            reply.addProperty("invoice_number", "INV-" + db.getAsJsonArray("changes").size());
        }
        return reply;
    }

    /** The completed jobs at a location or on an asset, with the users and locations (and their customers) they name, as the changeset the app applies to its history stores. */
    public synchronized JsonObject history(String token, String refField, String uuid) throws Refusal {
        userOf(token);
        JsonArray changeset = emptyChangeset();
        Set<String> named = new LinkedHashSet<>();
        Set<String> places = new LinkedHashSet<>();
        for (Map.Entry<String, JsonElement> e : table("Activities").entrySet()) {
            JsonObject job = e.getValue().getAsJsonObject();
            if (uuid != null && uuid.equals(str(job, refField)) && completed(job)) {
                add(changeset, 0, "Activities", job);
                named.add(str(job, "assignee_ref"));
                named.addAll(job.getAsJsonObject("action_log").keySet());
                places.add(str(job, "location_ref"));
            }
        }
        for (String ref : places) {
            JsonObject location = ref == null ? null : record("Locations", ref);
            if (location == null) continue;
            add(changeset, 0, "Locations", location);
            JsonObject customer = str(location, "customer_ref") == null ? null : record("Customers", str(location, "customer_ref"));
            if (customer != null) add(changeset, 0, "Customers", customer);
        }
        for (String ref : named) {
            JsonObject user = ref == null ? null : record("Users", ref);
            if (user != null) add(changeset, 0, "Users", user);
        }
        JsonObject reply = new JsonObject();
        reply.add("changeset", changeset.get(0));
        return reply;
    }

    /**
     * A job is completed, as the app reads its action log, when each crew member still on it last
     * completed (by the entries' time, else ts) and none was added, started or paused after that.
     */
    private static boolean completed(JsonObject job) {
        JsonElement log = job.get("action_log");
        if (log == null || !log.isJsonObject()) return false;
        boolean done = false;
        for (Map.Entry<String, JsonElement> member : log.getAsJsonObject().entrySet()) {
            String last = null;
            long lastAt = Long.MIN_VALUE;
            for (JsonElement entry : member.getValue().getAsJsonArray()) {
                JsonObject e = entry.getAsJsonObject();
                long at = e.has("time") ? e.get("time").getAsLong() : e.get("ts").getAsLong();
                if (List.of("add", "start", "pause", "complete", "remove").contains(str(e, "what")) && at >= lastAt) {
                    last = str(e, "what");
                    lastAt = at;
                }
            }
            if (last != null && !last.equals("remove") && !last.equals("complete")) return false;
            done |= "complete".equals(last);
        }
        return done;
    }

    /** The week's clock-in / clock-out pairs of the user (TimeEntries the user sent), per day. */
    public synchronized JsonObject timesheet(String token, String startDate, String endDate) throws Refusal {
        String user = userOf(token);
        LocalDate start, end;
        try {
            start = LocalDate.parse(startDate.substring(0, 10));
            end = LocalDate.parse(endDate.substring(0, 10));
        } catch (RuntimeException e) {
            throw new Refusal(422, "Dates must be YYYY-MM-DD");
        }
        List<JsonObject> entries = new ArrayList<>();
        JsonObject owners = db.getAsJsonObject("owners");
        for (Map.Entry<String, JsonElement> e : table("TimeEntries").entrySet()) {
            if (owners.has(e.getKey()) && owners.get(e.getKey()).getAsString().equals(user)) entries.add(e.getValue().getAsJsonObject());
        }
        entries.sort((a, b) -> Long.compare(a.get("timestamp").getAsLong(), b.get("timestamp").getAsLong()));
        JsonArray days = new JsonArray();
        long total = 0, overtime = 0;
        for (LocalDate day = start; !day.isAfter(end); day = day.plusDays(1)) {
            JsonArray lines = new JsonArray();
            long dayTotal = 0;
            LocalDateTime in = null;
            for (JsonObject entry : entries) {
                LocalDateTime at = LocalDateTime.ofEpochSecond(entry.get("timestamp").getAsLong(), 0, ZoneOffset.UTC);
                if (!at.toLocalDate().equals(day)) continue;
                if ("clockin".equals(str(entry, "action"))) {
                    in = at;
                } else if ("clockout".equals(str(entry, "action")) && in != null) {
                    long seconds = java.time.Duration.between(in, at).getSeconds();
                    JsonObject line = new JsonObject();
                    line.addProperty("from", in.toLocalTime().toString().length() == 5 ? in.toLocalTime() + ":00" : in.toLocalTime().toString());
                    line.addProperty("to", at.toLocalTime().toString().length() == 5 ? at.toLocalTime() + ":00" : at.toLocalTime().toString());
                    line.addProperty("work_activity_type", "clocked");
                    line.addProperty("title", "Clocked in");
                    line.addProperty("description", str(entry, "fa_notes") == null ? "" : str(entry, "fa_notes"));
                    JsonObject duration = new JsonObject();
                    duration.addProperty("hours", seconds / 3600 + "h");
                    duration.addProperty("minutes", String.format("%02dm", seconds % 3600 / 60));
                    duration.addProperty("seconds", String.valueOf(seconds % 60));
                    line.add("duration", duration);
                    lines.add(line);
                    dayTotal += seconds;
                    in = null;
                }
            }
            long dayOvertime = Math.max(0, dayTotal - 8 * 3600);
            JsonObject dayJson = new JsonObject();
            dayJson.addProperty("date", day.toString());
            dayJson.add("lines", lines);
            dayJson.add("summary", summary(dayTotal - dayOvertime, dayOvertime));
            dayJson.add("working_hours", JsonParser.parseString("{\"from\":\"08:00:00\",\"to\":\"16:00:00\"}"));
            days.add(dayJson);
            total += dayTotal - dayOvertime;
            overtime += dayOvertime;
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("timezone", "UTC");
        reply.add("timesheet", days);
        reply.add("total", summary(total, overtime));
        return reply;
    }

    private static JsonObject summary(long regular, long overtime) {
        JsonObject s = new JsonObject();
        s.addProperty("regular_hours", hm(regular));
        s.addProperty("overtime", hm(overtime));
        s.addProperty("activity_hours", hm(regular + overtime));
        s.addProperty("travel_time", hm(0));
        s.addProperty("paid_unavailable_time", hm(0));
        return s;
    }

    private static String hm(long seconds) {
        return String.format("%dh %02dm", seconds / 3600, seconds % 3600 / 60);
    }

    /** The lines of a job's work order (or quote): its own fields and the names it refers to. */
    public synchronized List<String> workOrderLines(String token, String jobUuid, boolean quote, Map<String, String> options) throws Refusal {
        userOf(token);
        JsonObject job = record("Activities", jobUuid);
        if (job == null) throw new Refusal(404, "Unknown job " + jobUuid);
        List<String> lines = new ArrayList<>();
        lines.add((quote ? "Quote " : "Work order ") + str(job, "job_id"));
        for (String[] ref : new String[][]{{"location_ref", "Locations"}, {"contact_ref", "Contacts"}, {"asset_ref", "Assets"}, {"assignee_ref", "Users"}}) {
            JsonObject target = record(ref[1], str(job, ref[0]));
            if (target != null) {
                String name = str(target, "name") != null ? str(target, "name") : str(target, "user_name");
                lines.add(ref[1].substring(0, ref[1].length() - 1) + ": " + name);
            }
        }
        for (Map.Entry<String, JsonElement> e : job.entrySet()) {
            String key = e.getKey();
            // display_price / display_cost / display_times = "false" leave those fields out.
            if ((key.contains("price") && "false".equals(options.get("display_price")))
                    || (key.contains("cost") && "false".equals(options.get("display_cost")))
                    || (key.contains("time") && "false".equals(options.get("display_times")))) continue;
            if (e.getValue().isJsonPrimitive() && !key.endsWith("_base64")) lines.add(key + ": " + e.getValue().getAsString());
        }
        String attachments = options.get("attachments");
        if (attachments != null) {
            for (JsonElement a : JsonParser.parseString(attachments).getAsJsonArray()) {
                lines.add("Attachment: " + str(a.getAsJsonObject(), "name"));
            }
        }
        return lines;
    }

    static String str(JsonObject o, String key) {
        JsonElement e = o == null || key == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    static byte[] utf8(String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }
}
