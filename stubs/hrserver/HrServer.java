// Stand-in for the app's HR API server (querysql.php and the other paths under the ApiPath
// setting): a small HTTP server on 127.0.0.1 that answers each stored-procedure call from the data
// files beside it (data/*.json) and logs one line per call. Its procedures' business logic is
// not rebuilt: each answers the result sets and columns its callers read, with made-up rows.
package hrserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Paths: querysql.php (multipart form: dbname, query, usertoken, sqlTimeout, deviceid, optional
 * file) answers result sets as JSON between "$#%$" and "%#$%"; updatenotifyV2.php and
 * newwebcode.php answer between "$$$" and "###"; health.php, pushnotifyv3.php, payslipapi.php,
 * WebReport/WebReportApi.php and WebReport/DownloadReportApi.php as their callers read them.
 *
 * <p>Values in the data file may name the call: "@Param" is that parameter's value, "${new}" a
 * new id, "${otp}" a new six-digit one-time password, "${now}" and "${today}" the server's time (IST),
 * "${server}" this server's address. A procedure missing from the data file answers an SQLErrors
 * result set naming it.
 */
public class HrServer {
    public static final String DEFAULT_DATA = "stubs/hrserver/data";
    /** How far the caller's token (its clock plus its saved time gap) may be off. */
    static final long TOKEN_TOLERANCE_MS = 5 * 60 * 1000;
    /** The server's times are Indian Standard Time, as the app reads them. */
    static final TimeZone IST = TimeZone.getTimeZone("Asia/Calcutta");

    final HttpServer http;
    final java.util.concurrent.ExecutorService exchanges = java.util.concurrent.Executors.newCachedThreadPool();
    final JsonObject data;
    final String baseUrl;
    final List<String> log = Collections.synchronizedList(new ArrayList<>());
    final PrintStream out;
    final SecureRandom random = new SecureRandom();
    final AtomicLong ids = new AtomicLong(1000 + new SecureRandom().nextInt(9000));
    volatile String lastOtp;
    /** How long each answer takes, as a network's round trip would; 0: at once. */
    public volatile long latencyMs;

    /** dataDir holds the data files (*.json), each answering the procedures of a part of the app. */
    public HrServer(int port, Path dataDir, PrintStream out) throws IOException {
        data = new JsonObject();
        JsonObject rows = new JsonObject();
        try (java.util.stream.Stream<Path> files = Files.list(dataDir)) {
            for (Path file : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".json")).sorted()::iterator) {
                try (Reader reader = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    JsonReader json = new JsonReader(reader);
                    json.setLenient(true);   // the data files have comments
                    for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(json).getAsJsonObject().entrySet()) {
                        if (e.getKey().equals("#rows")) {
                            for (Map.Entry<String, JsonElement> r : e.getValue().getAsJsonObject().entrySet()) {
                                if (rows.has(r.getKey())) throw new IllegalStateException("Row " + r.getKey() + " is given twice; again in " + file);
                                rows.add(r.getKey(), r.getValue());
                            }
                        }
                        else if (data.has(e.getKey())) throw new IllegalStateException(e.getKey() + " is answered twice; again in " + file);
                        else data.add(e.getKey(), e.getValue());
                    }
                }
            }
        }
        data.add("#rows", rows);
        this.out = out;
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        http.createContext("/", this::handle);
        http.setExecutor(exchanges);   // calls are answered side by side, as a web server does
    }

    public static HrServer start(int port) throws IOException {
        HrServer server = new HrServer(port, Paths.get(DEFAULT_DATA), System.out);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8088;
        HrServer server = new HrServer(port, Paths.get(args.length > 1 ? args[1] : DEFAULT_DATA), System.out);
        server.http.start();
        server.out.println("HR API stand-in listening at " + server.baseUrl);
    }

    /** The address the app's ApiPath setting takes, ending with "/". */
    public String getBaseUrl() {
        return baseUrl;
    }

    /** The log lines so far, one per call. */
    public List<String> getLog() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The one-time password the last sign-in call was sent. */
    public String getLastOtp() {
        return lastOtp;
    }

    public void stop() {
        http.stop(0);
        exchanges.shutdownNow();
    }

    void record(String line) {
        log.add(line);
        out.println("[hr-server] " + line);
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            if (latencyMs > 0) try { Thread.sleep(latencyMs); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
            String path = exchange.getRequestURI().getPath().replaceFirst("^/+", "");
            Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
            Map<String, byte[]> form = readForm(exchange);
            for (Map.Entry<String, byte[]> e : form.entrySet()) {
                if (!e.getKey().equals("file")) params.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
            }
            switch (path) {
                case "querysql.php":
                    record(path + " dbname=" + params.get("dbname") + " query=" + params.get("query")
                            + (form.containsKey("file") ? " file=" + form.get("file").length + "B" : ""));
                    send(exchange, 200, "$#%$" + querySql(params) + "%#$%");
                    break;
                case "health.php":
                    record(path);
                    send(exchange, 200, "OK");
                    break;
                case "pushnotifyv3.php":
                    record(path + " dbname=" + params.get("dbname"));
                    send(exchange, 200, "OK");
                    break;
                case "WebReport/WebReportApi.php":
                case "WebReport/DownloadReportApi.php":
                    record(path + " Db=" + params.get("Db") + " query=" + params.get("query"));
                    report(exchange, path.endsWith("WebReportApi.php"), params.getOrDefault("query", ""));
                    break;
                case "WebReportV2":
                    record(path);
                    exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
                    send(exchange, 200, WEB_REPORT_PAGE);
                    break;
                case "payslipapi.php":
                    record(path + " " + params);
                    payslip(exchange, params);
                    break;
                default:
                    record(path + " " + params);
                    JsonElement page = data.get(path);
                    if (page == null) {
                        send(exchange, 404, "No such page on the HR API stand-in: " + path);
                    } else {
                        answerPage(exchange, page.getAsJsonObject(), params);
                    }
            }
        } catch (RuntimeException e) {
            record("error " + e);
            send(exchange, 500, String.valueOf(e));
        }
    }

    /** updatenotifyV2.php, newwebcode.php: result sets between "$$$" and "###". */
    void answerPage(HttpExchange exchange, JsonObject page, Map<String, String> params) throws IOException {
        send(exchange, 200, "$$$" + resultSets(pickAnswer(page, params).getAsJsonObject("sets"), params) + "###");
    }

    String querySql(Map<String, String> form) {
        String token = form.get("usertoken");
        if (token != null && !tokenValid(token)) {
            return tokenAuth();
        }
        Call call = parseCall(form.getOrDefault("query", ""));
        JsonElement entry = data.get(call.procedure);
        if (entry == null) {
            return sqlError("Could not find stored procedure '" + call.procedure + "' in the HR API stand-in's data file.", 2812);
        }
        return resultSets(pickAnswer(entry, call.params).getAsJsonObject("sets"), call.params);
    }

    /**
     * The dynamic report page (WebReportV2): the app hands it the report's query and database by
     * dispatching the page's global event; the page then shows WebReportApi.php's tables.
     */
    static final String WEB_REPORT_PAGE = "<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"></head>"
            + "<body><div id=\"report\">Loading...</div><script>\n"
            + "var event = new Event('report');\n"
            + "window.addEventListener('report', function () {\n"
            + "  var form = new URLSearchParams();\n"
            + "  form.append('Db', event.db);\n"
            + "  form.append('query', event.query);\n"
            + "  fetch('WebReport/WebReportApi.php', {method: 'POST', body: form})\n"
            + "    .then(function (r) { return r.text(); })\n"
            + "    .then(function (html) { document.getElementById('report').innerHTML = html; });\n"
            + "});\n"
            + "</script></body></html>";

    /** A report's procedure answered as HTML tables (WebReportApi) or as an Excel workbook (DownloadReportApi). */
    void report(HttpExchange exchange, boolean html, String query) throws IOException {
        Call call = parseCall(query);
        JsonElement entry = data.get(call.procedure);
        if (entry == null) {
            send(exchange, 404, "Could not find stored procedure '" + call.procedure + "' in the HR API stand-in's data file.");
            return;
        }
        JsonObject sets = JsonParser.parseString(resultSets(pickAnswer(entry, call.params).getAsJsonObject("sets"), call.params)).getAsJsonObject();
        if (html) {
            StringBuilder page = new StringBuilder("<html><body style=\"font-family:sans-serif\">");
            for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
                List<String> columns = new ArrayList<>(set.getValue().getAsJsonObject().keySet());
                page.append("<h3>").append(escape(set.getKey())).append("</h3><table border=\"1\" cellspacing=\"0\" cellpadding=\"4\"><tr>");
                for (String c : columns) page.append("<th>").append(escape(c)).append("</th>");
                page.append("</tr>");
                for (int r = 0; r < rowCount(set.getValue().getAsJsonObject()); r++) {
                    page.append("<tr>");
                    for (String c : columns) page.append("<td>").append(escape(cell(set.getValue().getAsJsonObject(), c, r))).append("</td>");
                    page.append("</tr>");
                }
                page.append("</table>");
            }
            exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
            send(exchange, 200, page.append("</body></html>").toString());
            return;
        }
        try (org.apache.poi.xssf.usermodel.XSSFWorkbook workbook = new org.apache.poi.xssf.usermodel.XSSFWorkbook()) {
            for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
                org.apache.poi.ss.usermodel.Sheet sheet = workbook.createSheet(set.getKey());
                List<String> columns = new ArrayList<>(set.getValue().getAsJsonObject().keySet());
                org.apache.poi.ss.usermodel.Row head = sheet.createRow(0);
                for (int c = 0; c < columns.size(); c++) head.createCell(c).setCellValue(columns.get(c));
                for (int r = 0; r < rowCount(set.getValue().getAsJsonObject()); r++) {
                    org.apache.poi.ss.usermodel.Row row = sheet.createRow(r + 1);
                    for (int c = 0; c < columns.size(); c++) row.createCell(c).setCellValue(cell(set.getValue().getAsJsonObject(), columns.get(c), r));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            workbook.write(bytes);
            exchange.getResponseHeaders().add("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + call.procedure + ".xlsx\"");
            send(exchange, 200, bytes.toByteArray());
        }
    }

    /** The payslip's rows from the data file, as a one-page PDF named by the data file. */
    void payslip(HttpExchange exchange, Map<String, String> params) throws IOException {
        JsonObject entry = pickAnswer(data.get("payslipapi.php"), params);
        JsonObject sets = JsonParser.parseString(resultSets(entry.getAsJsonObject("sets"), params)).getAsJsonObject();
        try (org.apache.pdfbox.pdmodel.PDDocument pdf = new org.apache.pdfbox.pdmodel.PDDocument()) {
            org.apache.pdfbox.pdmodel.PDPage page = new org.apache.pdfbox.pdmodel.PDPage();
            pdf.addPage(page);
            try (org.apache.pdfbox.pdmodel.PDPageContentStream text = new org.apache.pdfbox.pdmodel.PDPageContentStream(pdf, page)) {
                text.beginText();
                text.setFont(org.apache.pdfbox.pdmodel.font.PDType1Font.HELVETICA, 12);
                text.newLineAtOffset(50, 740);
                for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
                    for (int r = 0; r < rowCount(set.getValue().getAsJsonObject()); r++) {
                        for (String c : set.getValue().getAsJsonObject().keySet()) {
                            text.showText(c + ": " + cell(set.getValue().getAsJsonObject(), c, r));
                            text.newLineAtOffset(0, -18);
                        }
                    }
                }
                text.endText();
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            pdf.save(bytes);
            exchange.getResponseHeaders().add("Content-Type", "application/pdf");
            exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + fill(entry.get("filename").getAsString(), params) + "\"");
            send(exchange, 200, bytes.toByteArray());
        }
    }

    static int rowCount(JsonObject set) {
        for (Map.Entry<String, JsonElement> column : set.entrySet()) return column.getValue().getAsJsonArray().size();
        return 0;
    }

    static String cell(JsonObject set, String column, int row) {
        JsonArray values = set.getAsJsonArray(column);
        return row < values.size() && !values.get(row).isJsonNull() ? values.get(row).getAsString() : "";
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    /** The first of a procedure's answers whose "when" matches the call's parameters (regexes). */
    static JsonObject pickAnswer(JsonElement entry, Map<String, String> params) {
        if (entry.isJsonObject()) {
            return entry.getAsJsonObject();
        }
        for (JsonElement e : entry.getAsJsonArray()) {
            JsonObject answer = e.getAsJsonObject();
            JsonObject when = answer.getAsJsonObject("when");
            boolean matches = true;
            if (when != null) {
                for (Map.Entry<String, JsonElement> w : when.entrySet()) {
                    String value = params.get(w.getKey());
                    matches &= value != null && value.matches(w.getValue().getAsString());
                }
            }
            if (matches) return answer;
        }
        throw new IllegalStateException("No answer matches " + params);
    }

    /** Result sets as the app reads them: {"Set": {"Column": [value per row]}}, rows from the data file's row objects. */
    String resultSets(JsonObject sets, Map<String, String> params) {
        JsonObject out = new JsonObject();
        for (Map.Entry<String, JsonElement> set : sets.entrySet()) {
            LinkedHashMap<String, JsonArray> columns = new LinkedHashMap<>();
            JsonArray rows = set.getValue().getAsJsonArray();
            for (int r = 0; r < rows.size(); r++) {
                for (Map.Entry<String, JsonElement> cell : row(rows.get(r).getAsJsonObject()).entrySet()) {
                    JsonArray column = columns.computeIfAbsent(cell.getKey(), k -> new JsonArray());
                    JsonElement v = cell.getValue();
                    if (v.isJsonNull()) column.add(v);
                    else column.add(fill(v.getAsString(), params));
                }
            }
            JsonObject columnWise = new JsonObject();
            columns.forEach(columnWise::add);
            out.add(set.getKey(), columnWise);
        }
        return new Gson().toJson(out);
    }

    /**
     * A data-file row, starting from its "$row" of "#rows" when it names one (which may name another
     * in turn), less the columns its "$without" lists.
     */
    JsonObject row(JsonObject row) {
        if (!row.has("$row")) return row;
        JsonObject merged = row(data.getAsJsonObject("#rows").getAsJsonObject(row.get("$row").getAsString())).deepCopy();
        for (Map.Entry<String, JsonElement> cell : row.entrySet()) {
            if (!cell.getKey().startsWith("$")) merged.add(cell.getKey(), cell.getValue());
        }
        if (row.has("$without")) row.getAsJsonArray("$without").forEach(column -> merged.remove(column.getAsString()));
        return merged;
    }

    static final Pattern PLACEHOLDER = Pattern.compile("@(\\w+)|\\$\\{(\\w+)}");

    /** A data-file value with the call's parameters and the server's new values put in. */
    String fill(String value, Map<String, String> params) {
        Matcher m = PLACEHOLDER.matcher(value);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            String replacement;
            if (m.group(1) != null) {
                replacement = params.getOrDefault(m.group(1), m.group());
            } else {
                switch (m.group(2)) {
                    case "new": replacement = String.valueOf(ids.incrementAndGet()); break;
                    case "otp": replacement = lastOtp = String.format("%06d", random.nextInt(1000000)); break;
                    case "now": replacement = format(new Date(), "yyyy-MM-dd HH:mm:ss", IST); break;
                    case "today": replacement = format(new Date(), "yyyy-MM-dd", IST); break;
                    case "server": replacement = baseUrl; break;
                    default: replacement = m.group();
                }
            }
            m.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        m.appendTail(sb);
        return sb.toString();
    }

    /** The caller's clock (local time, plus its saved gap) must be within the tolerance of ours. */
    static boolean tokenValid(String token) {
        try {
            Date sent = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(token);
            return Math.abs(sent.getTime() - System.currentTimeMillis()) <= TOKEN_TOLERANCE_MS;
        } catch (ParseException e) {
            return false;
        }
    }

    /** Tells the app the server's time (in IST, as it reads it) so it saves the gap and calls again. */
    static String tokenAuth() {
        JsonObject set = new JsonObject();
        JsonArray time = new JsonArray();
        time.add(format(new Date(), "yyyy-MM-dd HH:mm:ss", IST));
        set.add("ServerUTCTime", time);
        JsonObject out = new JsonObject();
        out.add("TokenAuth", set);
        return out.toString();
    }

    static String sqlError(String message, int code) {
        JsonObject set = new JsonObject();
        JsonArray msg = new JsonArray();
        msg.add(message);
        JsonArray c = new JsonArray();
        c.add(String.valueOf(code));
        set.add("message", msg);
        set.add("code", c);
        JsonObject out = new JsonObject();
        out.add("SQLErrors", set);
        return out.toString();
    }

    static String format(Date date, String pattern, TimeZone zone) {
        SimpleDateFormat f = new SimpleDateFormat(pattern);
        f.setTimeZone(zone);
        return f.format(date);
    }

    static class Call {
        String procedure;
        Map<String, String> params = new LinkedHashMap<>();
    }

    /** "[Proc] @A=N'x''y',@B='2',@C=$%$File$%$" gives Proc and A=x'y, B=2, C=$%$File$%$. */
    static Call parseCall(String query) {
        Call call = new Call();
        String q = query.trim().replaceFirst("(?i)^exec(ute)?\\s+", "");
        int i = 0;
        while (i < q.length() && !Character.isWhitespace(q.charAt(i)) && q.charAt(i) != '@') i++;
        call.procedure = q.substring(0, i).replace("[", "").replace("]", "");
        while (i < q.length()) {
            int at = q.indexOf('@', i);
            if (at < 0) break;
            int eq = q.indexOf('=', at);
            if (eq < 0) break;
            String name = q.substring(at + 1, eq).trim();
            int j = eq + 1;
            while (j < q.length() && Character.isWhitespace(q.charAt(j))) j++;
            StringBuilder value = new StringBuilder();
            if (j < q.length() && (q.charAt(j) == 'N' || q.charAt(j) == 'n') && j + 1 < q.length() && q.charAt(j + 1) == '\'') j++;
            boolean quoted = j < q.length() && q.charAt(j) == '\'';
            if (quoted) {
                j++;
                while (j < q.length()) {
                    char c = q.charAt(j);
                    if (c == '\'') {
                        if (j + 1 < q.length() && q.charAt(j + 1) == '\'') {
                            value.append('\'');
                            j += 2;
                            continue;
                        }
                        j++;
                        break;
                    }
                    value.append(c);
                    j++;
                }
            } else {
                while (j < q.length() && q.charAt(j) != ',') value.append(q.charAt(j++));
            }
            call.params.put(name, quoted ? value.toString() : value.toString().trim());
            i = j;
        }
        return call;
    }

    static Map<String, String> parseQuery(String raw) {
        Map<String, String> params = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return params;
    }

    /** The fields of a multipart or url-encoded POST body, by name. */
    static Map<String, byte[]> readForm(HttpExchange exchange) throws IOException {
        Map<String, byte[]> fields = new LinkedHashMap<>();
        if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) return fields;
        byte[] body = readAll(exchange.getRequestBody());
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(new String(body, StandardCharsets.UTF_8)).forEach((k, v) -> fields.put(k, v.getBytes(StandardCharsets.UTF_8)));
            return fields;
        }
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
        if (!b.find()) return fields;
        byte[] delimiter = ("--" + b.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        while (pos >= 0) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = indexOf(body, delimiter, headersEnd);
            if (headersEnd < 0 || next < 0) break;
            String headers = new String(body, start, headersEnd - start, StandardCharsets.ISO_8859_1);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                int contentEnd = next - 2;   // the CRLF before the delimiter
                byte[] content = new byte[Math.max(0, contentEnd - (headersEnd + 4))];
                System.arraycopy(body, headersEnd + 4, content, 0, content.length);
                fields.put(name.group(1), content);
            }
            pos = next;
        }
        return fields;
    }

    static int indexOf(byte[] haystack, byte[] needle, int from) {
        if (from < 0) return -1;
        outer:
        for (int i = from; i <= haystack.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (haystack[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) > 0) buffer.write(chunk, 0, n);
        return buffer.toByteArray();
    }

    static void send(HttpExchange exchange, int status, String body) throws IOException {
        send(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    static void send(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
