/*
 * Runs an application in one of two ways. command loads the configuration, picks the best-matching
 * command entry and invokes its task once. start fires startDaemon, opens a JDK HttpServer that
 * sends every request to serve, and schedules the timer tasks. For each request, serve makes fresh
 * zones, fill copies the exchange into /request and binds /user through session, dispatch fires
 * the method event and renders the view, and respond sends the buffered body. Sessions live in
 * static concurrent maps that all request threads share.
 */
package zero.core;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import zero.core.config.ConfigLoader;
import zero.core.context.GlobalContext;
import zero.core.context.zones.ZoneHandler;
import zero.core.cookie.Cookie;
import zero.core.events.EventEngine;
import zero.core.events.HandlerInfo;
import zero.core.logging.LogHelper;
import zero.core.views.ViewEngine;

/**
 * The start: loads the configuration of an application (the app home), then runs a command task
 * ({@link #command}) or the application ({@link #start}): start listeners, HTTP handlers, views,
 * timer tasks, and stop listeners at shutdown. Registrations are the /config entries that the
 * README's Configuration section describes.
 */
public class Main {

    private static final String CLASS_NAME = Main.class.getName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME);
    /**
     * The cookie that fill looks up to find a request's session; session sets it on each new
     * session.
     */
    public static final String SESSION_COOKIE = "zsessionid";

    /**
     * Session stores keyed by id, kept in step with sessionUse by the sweep in session.
     */
    private static final Map<String, Map<String, Object>> sessions = new ConcurrentHashMap<String, Map<String, Object>>();
    /** When each session was last used, in milliseconds. */
    private static final Map<String, Long> sessionUse = new ConcurrentHashMap<String, Long>();
    /** When the sessions were last swept for unused ones. */
    private static volatile long lastSweep;

    private final HttpServer server;
    private final ScheduledExecutorService timers;
    /**
     * Read and written only inside the synchronized stop, so a second call, such as from the
     * shutdown hook, does nothing.
     */
    private boolean stopped;

    private Main(HttpServer server, ScheduledExecutorService timers) {
        this.server = server;
        this.timers = timers;
    }

    /** Loads an app's configuration into a fresh /config zone. */
    public static void configure(File appHome) {
        // Cleared first, so entries from an earlier configure do not survive into the new
        // configuration.
        zone("config").getStore(true).clear();
        ConfigLoader.initialize(appHome.getAbsolutePath(), GlobalContext.getContext());
    }

    private static ZoneHandler zone(String name) {
        return GlobalContext.getContext().getZoneRegistry().getZoneHandler(name);
    }

    // ---------------------------------------------------------------- commands

    /**
     * Runs the command task whose /config/commands entry is the longest match of the leading words;
     * the rest of the words are /event/args. Returns /config/exitCode (0 when unset).
     */
    @SuppressWarnings("unchecked")
    public static int command(File appHome, String... words) {
        configure(appHome);
        // A command runs outside any HTTP exchange, so the request zone is switched off.
        zone("request").deactivate();
        List<Map<String, Object>> commands = GlobalContext.zget("/config/commands", null);
        Map<String, Object> best = null;
        int length = 0;
        List<String> names = new ArrayList<String>();
        // Without a /config/commands list, no entry can match and the usage line is printed.
        for (Map<String, Object> entry : commands == null ? new ArrayList<Map<String, Object>>() : commands) {
            // Whitespace is collapsed, so "db  migrate" becomes ["db", "migrate"]. For the words
            // "db migrate up", both "db" and "db migrate" match, the two-word entry wins, and the
            // args are ["up"]. With equal lengths the first entry is kept, because the test is
            // strictly greater.
            String[] command = ((String) entry.get("command")).trim().split("\\s+");
            names.add(String.join(" ", command));
            if (command.length > length && command.length <= words.length
                    && Arrays.equals(command, Arrays.copyOf(words, command.length))) {
                best = entry;
                length = command.length;
            }
        }
        if (best == null) {
            System.err.println("Usage: zero run | zero <command> [args]  (commands: " + String.join(", ", names) + ")");
            // Exit code 2 means that no command matched.
            return 2;
        }
        Map<String, Object> task = new HashMap<String, Object>();
        task.put("handler", best.get("task"));
        task.put("values", best.get("values"));
        Map<String, Object> data = new HashMap<String, Object>();
        // Copied into a new list, so the args do not stay a view of the words array.
        data.put("args", new ArrayList<String>(Arrays.asList(words).subList(length, words.length)));
        data.put("apphome", appHome.getAbsoluteFile());
        try {
            EventEngine.invoke(new HandlerInfo(task), "cliSubTask", data);
        } catch (Exception e) {
            System.err.println(String.join(" ", Arrays.asList(words).subList(0, length)) + ": " + e);
            LogHelper.log(logger, Level.FINE, CLASS_NAME, "command", "The command failed", e);
            Object code = GlobalContext.zget("/config/exitCode", 0);
            // A failure never reports 0: a /config/exitCode set by the task is used if it is
            // non-zero, and 1 otherwise.
            return ((Number) code).intValue() == 0 ? 1 : ((Number) code).intValue();
        }
        return ((Number) GlobalContext.zget("/config/exitCode", 0)).intValue();
    }

    // ---------------------------------------------------------------- run

    /** Starts an application: startDaemon listeners, HTTP on /config/http/port, the timer tasks. */
    @SuppressWarnings("unchecked")
    public static Main start(File appHome) throws IOException {
        configure(appHome);
        // The app and tmp zones start empty on each start, as /config does.
        zone("app").getStore(true).clear();
        zone("tmp").getStore(true).clear();
        try {
            EventEngine.fire("startDaemon", new HashMap<String, Object>());
        } catch (NoSuchMethodException e) {
            // Only this exception is rewrapped; start then fails before the server opens.
            throw new IllegalStateException("A startDaemon handler lacks its method: " + e.getMessage(), e);
        }
        int port = ((Number) GlobalContext.zget("/config/http/port", 8080)).intValue();
        // Port 0 lets the system pick a free port, which getPort reports. A backlog of 0 asks for
        // the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/", Main::serve);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        List<Map<String, Object>> tasks = GlobalContext.zget("/config/timers", null);
        // At least one thread, and one per timer, so a long task does not hold up the others.
        ScheduledExecutorService timers = Executors.newScheduledThreadPool(tasks == null ? 1 : Math.max(1, tasks.size()));
        if (tasks != null) {
            for (final Map<String, Object> timer : tasks) {
                // Delays are in seconds, defaulting to 60. With a fixed delay, each run starts
                // that long after the previous one ends, and the first run starts that long after
                // start.
                long delay = ((Number) timer.getOrDefault("delay", 60)).longValue();
                timers.scheduleWithFixedDelay(() -> runTimer(timer), delay, delay, TimeUnit.SECONDS);
            }
        }
        return new Main(server, timers);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** Fires stop to its listeners, then ends the timers and HTTP. */
    public synchronized void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        try {
            EventEngine.fire("stop", new HashMap<String, Object>());
        } catch (Exception e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "stop", "A stop listener failed: {0}", e, e);
        }
        try {
            // A bounded wait on ShutdownCounter. If the wait is interrupted, the flag is restored
            // and shutdown goes on.
            ShutdownCounter.await(30000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // shutdownNow interrupts any running timer task; stop(0) closes HTTP without waiting for
        // open exchanges.
        timers.shutdownNow();
        server.stop(0);
        ((java.util.concurrent.ExecutorService) server.getExecutor()).shutdownNow();
    }

    private static void runTimer(Map<String, Object> timer) {
        Map<String, Object> entry = new HashMap<String, Object>();
        entry.put("handler", timer.get("task"));
        entry.put("values", timer.get("values"));
        Map<String, Object> data = new HashMap<String, Object>();
        data.put("_taskName", timer.get("name"));
        try {
            Map<String, Object> event;
            // The task runs again at once while the returned event has /event/_immediateReschedule
            // set to true; otherwise it waits for the next fixed delay.
            do {
                event = EventEngine.invoke(new HandlerInfo(entry), "timer", data);
            } while (Boolean.TRUE.equals(event.get("/event/_immediateReschedule")));
        } catch (Throwable e) {
            LogHelper.log(logger, Level.WARNING, CLASS_NAME, "runTimer", "The timer task {0} failed: {1}", timer.get("name"), e, e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static void serve(HttpExchange exchange) {
        ZoneHandler request = zone("request");
        ZoneHandler user = zone("user");
        // Each exchange gets a new request store.
        request.activate(ZoneHandler.newStore());
        // The whole response is buffered, so an error page can replace partial output and the body
        // length is known before the headers are sent.
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        Writer writer = new OutputStreamWriter(body, StandardCharsets.UTF_8);
        try {
            try {
                fill(exchange, body, writer);
                dispatch();
            } catch (Throwable e) {
                LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "serve", "The request {0} failed: {1}", GlobalContext.zget("/request/uri"), e, e);
                // Flushed before reset, so characters still held by the writer are cleared along
                // with the rest of the partial output.
                writer.flush();
                body.reset();
                GlobalContext.zput("/request/status", 500);
                GlobalContext.zput("/request/error/message", String.valueOf(e));
                GlobalContext.zput("/request/view", "error");
                // If rendering the error view throws as well, the outer catch logs the failure and
                // the exchange closes without a response.
                ViewEngine.render();
            }
            respond(exchange, body, writer);
        } catch (Throwable e) {
            LogHelper.log(logger, Level.SEVERE, CLASS_NAME, "serve", "Cannot answer {0}: {1}", exchange.getRequestURI(), e, e);
        } finally {
            // Runs on every path, so no zone activated for this request stays active after it.
            exchange.close();
            request.deactivate();
            user.deactivate();
            zone("event").deactivate();
            zone("connection").deactivate();
        }
    }

    private static void fill(HttpExchange exchange, OutputStream body, Writer writer) throws IOException {
        String method = exchange.getRequestMethod();
        GlobalContext.zput("/request/method", method);
        GlobalContext.zput("/request/status", 200);
        GlobalContext.zput("/request/path", exchange.getRequestURI().getPath());
        // Both hold the path without its query.
        GlobalContext.zput("/request/uri", exchange.getRequestURI().getPath());
        GlobalContext.zput("/request/queryString", exchange.getRequestURI().getRawQuery());
        GlobalContext.zput("/request/scheme", "http");
        GlobalContext.zput("/request/protocol", exchange.getProtocol());
        GlobalContext.zput("/request/serverPort", exchange.getLocalAddress().getPort());
        GlobalContext.zput("/request/remoteAddress", exchange.getRemoteAddress().getAddress().getHostAddress());
        GlobalContext.zput("/request/remoteHost", exchange.getRemoteAddress().getHostString());
        GlobalContext.zput("/request/remotePort", exchange.getRemoteAddress().getPort());
        Headers headers = exchange.getRequestHeaders();
        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            for (String value : header.getValue()) {
                // zpost keeps every value of a repeated header, under a name normalised by
                // headerName.
                GlobalContext.zpost("/request/headers/in/" + headerName(header.getKey()), value);
            }
        }
        String host = headers.getFirst("Host");
        // A port is stripped from Host, so "myhost:8080" gives "myhost".
        GlobalContext.zput("/request/serverName", host != null ? host.replaceFirst(":\\d+$", "")
                : exchange.getLocalAddress().getHostString());
        parseParams(exchange.getRequestURI().getRawQuery());
        InputStream input = exchange.getRequestBody();
        String contentType = headers.getFirst("Content-Type");
        // Query parameters are stored first and form fields after them, so for one name both are
        // kept, query values first. Reading the body as ISO-8859-1 keeps each byte as one
        // character before URLDecoder decodes the percent escapes. The input is then replaced by a
        // stream over the same bytes, so handlers can still read the body.
        if (contentType != null && contentType.toLowerCase(Locale.ROOT).startsWith("application/x-www-form-urlencoded")) {
            byte[] bytes = input.readAllBytes();
            parseParams(new String(bytes, StandardCharsets.ISO_8859_1));
            input = new ByteArrayInputStream(bytes);
        }
        GlobalContext.zput("/request/input", input);
        GlobalContext.zput("/request/outputStream", body);
        GlobalContext.zput("/request/writer", writer);
        String languages = headers.getFirst("Accept-Language");
        List<Map<String, String>> locales = new ArrayList<Map<String, String>>();
        if (languages != null) {
            try {
                // LanguageRange.parse returns the ranges sorted by descending weight, so the first
                // locale is the preferred one.
                for (Locale.LanguageRange range : Locale.LanguageRange.parse(languages)) {
                    Locale locale = Locale.forLanguageTag(range.getRange());
                    Map<String, String> l = new LinkedHashMap<String, String>();
                    l.put("language", locale.getLanguage());
                    l.put("country", locale.getCountry());
                    locales.add(l);
                }
            } catch (IllegalArgumentException e) {
                // an unreadable Accept-Language header gives no locales
            }
        }
        GlobalContext.zput("/request/locales", locales);
        Map<String, List<Cookie>> cookies = new LinkedHashMap<String, List<Cookie>>();
        List<String> cookieHeaders = headers.get("Cookie");
        for (String line : cookieHeaders == null ? new ArrayList<String>() : cookieHeaders) {
            for (String pair : line.split(";")) {
                int eq = pair.indexOf('=');
                // A part with no '=', or with '=' first so that the name is empty, is skipped;
                // repeated names keep every cookie, in order.
                if (eq > 0) {
                    String name = pair.substring(0, eq).trim();
                    cookies.computeIfAbsent(name, k -> new ArrayList<Cookie>()).add(new Cookie(name, pair.substring(eq + 1).trim()));
                }
            }
        }
        GlobalContext.zput("/request/cookies/in", cookies);
        GlobalContext.zput("/request/cookies/out", new ArrayList<Cookie>());
        // Gets null when the request has no zsessionid cookie.
        session(cookies.get(SESSION_COOKIE));
    }

    /**
     * Binds the /user zone to the session that the zsessionid cookie names, or to a new one. A session
     * unused for /config/session/timeout seconds (default 1800) is dropped: it is not found again, and
     * its memory is freed by the next sweep.
     */
    @SuppressWarnings("unchecked")
    private static void session(List<Cookie> cookies) {
        long now = System.currentTimeMillis();
        // Seconds become milliseconds: 1800 gives 1,800,000.
        long timeout = ((Number) GlobalContext.zget("/config/session/timeout", 1800)).longValue() * 1000;
        // lastSweep starts at 0, so the first request sweeps. Expired ids leave sessionUse first,
        // and then sessions keeps only the ids still in it.
        if (now - lastSweep > timeout) { // one sweep a timeout keeps the scan off most requests
            lastSweep = now;
            sessionUse.values().removeIf(used -> now - used > timeout);
            sessions.keySet().retainAll(sessionUse.keySet());
        }
        // When the cookie is repeated, only the first value counts.
        String id = cookies == null ? null : cookies.get(0).getValue();
        Long lastUse = id == null ? null : sessionUse.get(id);
        // A session is reused only if it was used within the timeout and its store is still there;
        // an expired id that has not been swept yet counts as unknown.
        Map<String, Object> store = lastUse == null || now - lastUse > timeout ? null : sessions.get(id);
        // Path "/" makes the browser send the new cookie for every path of the app.
        if (store == null) {
            id = UUID.randomUUID().toString();
            store = ZoneHandler.newStore();
            Cookie cookie = new Cookie(SESSION_COOKIE, id);
            cookie.setPath("/");
            ((List<Cookie>) GlobalContext.zget("/request/cookies/out")).add(cookie);
        }
        // Refreshed on every request, so a session in use never expires.
        sessionUse.put(id, now);
        sessions.put(id, store);
        zone("user").activate(store);
        GlobalContext.zput("/user/zsessionid", id);
    }

    /** Content-type becomes Content-Type. */
    private static String headerName(String name) {
        StringBuilder sb = new StringBuilder(name.length());
        boolean upper = true;
        // The first character and any character after '-' are upper-cased, so "x-forwarded-for"
        // gives "X-Forwarded-For".
        for (char c : name.toCharArray()) {
            sb.append(upper ? Character.toUpperCase(c) : Character.toLowerCase(c));
            upper = c == '-';
        }
        return sb.toString();
    }

    /**
     * "a&b=1" gives a = "" and b = "1"; empty pairs are skipped, and URLDecoder turns '+' into a
     * space.
     */
    private static void parseParams(String query) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            GlobalContext.zpost("/request/params/" + name, value);
        }
    }

    /** Calls the handlers registered for the method whose path and query match, then the view. */
    private static void dispatch() throws NoSuchMethodException {
        String method = GlobalContext.zget("/request/method");
        String path = GlobalContext.zget("/request/path");
        // The event is named after the method, such as "GET"; if no handler took it, the request
        // becomes a 404 with the error view.
        boolean handled = EventEngine.fire(method, new HashMap<String, Object>());
        if (!handled) {
            GlobalContext.zput("/request/status", 404);
            GlobalContext.zput("/request/error/message", "No handler for " + method + " " + path);
            GlobalContext.zput("/request/view", "error");
        }
        // Renders only when a view is set and the ViewEngine.RENDERED entry is still unset, so no
        // view is rendered twice.
        if (GlobalContext.zget("/request/view", null) != null && GlobalContext.zget(ViewEngine.RENDERED, null) == null) {
            ViewEngine.render();
        }
    }

    private static void respond(HttpExchange exchange, ByteArrayOutputStream body, Writer writer) throws IOException {
        writer.flush();
        Object status = GlobalContext.zget("/request/status", 200);
        // The status may be a Number or text such as "404"; other text makes parseInt throw, and
        // serve logs that.
        int code = status instanceof Number ? ((Number) status).intValue() : Integer.parseInt(String.valueOf(status).trim());
        Headers out = exchange.getResponseHeaders();
        for (String name : GlobalContext.zlist("/request/headers/out", false)) {
            // The "#*" suffix reads every value posted under this header name.
            List<Object> values = GlobalContext.zget("/request/headers/out/" + name + "#*");
            for (Object value : values) {
                out.add(name, String.valueOf(value));
            }
        }
        List<?> cookies = GlobalContext.zget("/request/cookies/out", null);
        if (cookies != null) {
            for (Object cookie : cookies) {
                out.add("Set-Cookie", ((Cookie) cookie).toSetCookieHeader());
            }
        }
        byte[] bytes = body.toByteArray();
        // For sendResponseHeaders, -1 means no body and 0 would mean chunked, so an empty buffer,
        // a HEAD request, a 204 and a 304 all send -1.
        boolean empty = bytes.length == 0 || "HEAD".equals(exchange.getRequestMethod()) || code == 204 || code == 304;
        exchange.sendResponseHeaders(code, empty ? -1 : bytes.length);
        if (!empty) {
            exchange.getResponseBody().write(bytes);
        }
    }

    // ---------------------------------------------------------------- launcher

    /** zero run: starts the app in the current directory; anything else runs a command and exits with its code. */
    public static void main(String[] args) throws Exception {
        File appHome = new File(System.getProperty("user.dir")).getAbsoluteFile();
        // Only the exact single word "run" starts the server; anything else is treated as a
        // command.
        if (args.length == 1 && "run".equals(args[0])) {
            final Main app = start(appHome);
            Object code = GlobalContext.zget("/config/exitCode", 0);
            // A non-zero /config/exitCode set during start stops the app at once and exits with
            // that code.
            if (((Number) code).intValue() != 0) {
                app.stop();
                System.exit(((Number) code).intValue());
            }
            Runtime.getRuntime().addShutdownHook(new Thread(app::stop));
            System.out.println("Serving " + appHome.getName() + " on http://localhost:" + app.getPort() + "/");
            // This latch is never counted down, so the main thread waits for good while the server
            // threads keep serving.
            new CountDownLatch(1).await();
        }
        // Reached only for commands; the JVM exits with the command's code.
        System.exit(command(appHome, args));
    }
}
