/*
 * Fills the context's /config store, which the "config" zone handler provides, in a fixed order so
 * that later files win. initialize first records the application's folder, then gathers the
 * default file URLs from every classpath location of the defaults folder, whether a directory on
 * disk or a jar. It sorts all of these files together by file name and merges each one in with
 * load, then merges the application's own file last. load parses one file, checks it, and folds
 * each key into the same shared map.
 */
package zero.core.config;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import zero.core.context.Context;
import zero.json.Json;

/**
 * Loads an application's configuration into a context's /config zone: first the module defaults,
 * the JSON files under the classpath folder zero/config in name order, then the application's
 * config/zero.config. Each is a JSON object whose keys are /config paths. A list given again is
 * appended to (handler, event, timer and command registrations), a map given again takes the new
 * keys (views); any other value is replaced.
 * A file that cannot be read or parsed fails with a RuntimeException.
 */
public class ConfigLoader {

    /**
     * Also used, with a trailing slash, as the prefix of the jar entries to pick up.
     */
    public static final String DEFAULTS = "zero/config";

    /**
     * appHome is resolved against the working directory, so "apps/shop" gives an absolute
     * /config/root ending in apps/shop and a /config/name of "shop".
     */
    public static void initialize(String appHome, Context context) {
        Map<String, Object> config = context.getZoneRegistry().getZoneHandler("config").getStore(true);
        File home = new File(appHome).getAbsoluteFile();
        config.put("/config/root", home.getPath());
        config.put("/config/name", home.getName());
        try {
            List<URL> files = new ArrayList<URL>();
            // getResources returns every classpath root that holds the folder, so several modules
            // can each add defaults.
            Enumeration<URL> dirs = ConfigLoader.class.getClassLoader().getResources(DEFAULTS);
            while (dirs.hasMoreElements()) {
                URL url = dirs.nextElement();
                if ("file".equals(url.getProtocol())) {
                    // listFiles gives null when the URL is not a readable directory, which is
                    // treated as no files.
                    File[] found = new File(url.toURI()).listFiles();
                    for (File file : found == null ? Collections.<File>emptyList() : Arrays.asList(found)) {
                        files.add(file.toURI().toURL());
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    // With caching off, getJarFile returns a JarFile for this call alone, so the
                    // try below can close it.
                    connection.setUseCaches(false);
                    String prefix = DEFAULTS + "/";
                    try (JarFile jar = connection.getJarFile()) {
                        for (JarEntry entry : Collections.list(jar.entries())) {
                            String name = entry.getName();
                            // Keeps only direct children: "zero/config/a.json" is taken, while the
                            // folder entry "zero/config/" and "zero/config/sub/b.json" are
                            // skipped.
                            if (name.startsWith(prefix) && name.length() > prefix.length()
                                    && name.indexOf('/', prefix.length()) < 0) {
                                files.add(new URL("jar:" + connection.getJarFileURL() + "!/" + name));
                            }
                        }
                    }
                }
            }
            // Sorting is by the last path segment only, across all sources, as plain text:
            // "10-x.json" in a jar comes before "9-y.json" in a directory. This order is the merge
            // order.
            Collections.sort(files, (a, b) -> name(a).compareTo(name(b)));
            for (URL file : files) {
                load(file, file.openStream(), config);
            }
            // Read after all the defaults, so its scalars replace theirs and its lists are
            // appended after theirs.
            File app = new File(home, "config/zero.config");
            if (app.isFile()) {
                load(app, new java.io.FileInputStream(app), config);
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Cannot load the configuration of " + appHome + ": " + e.getMessage(), e);
        }
    }

    /**
     * For "jar:file:/lib/m.jar!/zero/config/a.json" the path is
     * "file:/lib/m.jar!/zero/config/a.json", which gives "a.json".
     */
    private static String name(URL url) {
        return url.getPath().substring(url.getPath().lastIndexOf('/') + 1);
    }

    @SuppressWarnings("unchecked")
    private static void load(Object file, InputStream stream, Map<String, Object> config) throws IOException {
        Object parsed;
        try (InputStream in = stream) {
            parsed = Json.decode(in);
        } catch (IOException e) {
            throw new IOException(file + ": " + e.getMessage(), e);
        }
        if (!(parsed instanceof Map)) {
            throw new IOException(file + ": the configuration is not a JSON object");
        }
        for (Map.Entry<String, Object> entry : ((Map<String, Object>) parsed).entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith("/config/")) {
                throw new IOException(file + ": the key " + key + " is not under /config");
            }
            Object old = config.get(key);
            // The old list is copied, not changed: ["a"] then ["b"] gives ["a","b"].
            if (old instanceof List && entry.getValue() instanceof List) {
                List<Object> merged = new ArrayList<Object>((List<Object>) old);
                merged.addAll((List<Object>) entry.getValue());
                config.put(key, merged);
            } else if (old instanceof Map && entry.getValue() instanceof Map) {
                Map<String, Object> merged = new java.util.LinkedHashMap<String, Object>((Map<String, Object>) old);
                merged.putAll((Map<String, Object>) entry.getValue());
                config.put(key, merged);
            } else {
                // This also covers an absent old value and mixed kinds, such as a list followed by
                // a map.
                config.put(key, entry.getValue());
            }
        }
    }
}
