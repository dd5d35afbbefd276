/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.xapi;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The php.ini settings: "key = value" lines, ";" comments, "[section]" headers ignored. A key given
 * again adds a value (as "extension" lines do); getSetting reads the last.
 */
public class ConfigurationService {
    private final Map<String, List<String>> settings = new LinkedHashMap<String, List<String>>();
    private final ConfigurationSettings configurationSettings = new ConfigurationSettings();

    public ConfigurationService(Reader ini) throws IOException {
        if (ini == null) {
            return;
        }
        BufferedReader reader = new BufferedReader(ini);
        for (String line = reader.readLine(); line != null; line = reader.readLine()) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith(";") || line.startsWith("[") || eq < 0) {
                continue;
            }
            String value = line.substring(eq + 1).trim();
            if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
                value = value.substring(1, value.length() - 1);
            }
            settings.computeIfAbsent(line.substring(0, eq).trim(), k -> new ArrayList<String>()).add(value);
        }
        reader.close();
    }

    public static ConfigurationService fromStream(java.io.InputStream in) throws IOException {
        return new ConfigurationService(in == null ? null : new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    public ConfigurationSettings getConfigurationSettings() {
        return configurationSettings;
    }

    public String getSetting(String key, String defaultValue) {
        List<String> values = settings.get(key);
        return values == null ? defaultValue : values.get(values.size() - 1);
    }

    public List<String> getSettings(String key) {
        List<String> values = settings.get(key);
        return values == null ? Collections.<String>emptyList() : values;
    }

    /** A boolean setting: On, 1, true or yes. */
    public boolean isOn(String key) {
        String value = getSetting(key, "").toLowerCase();
        return value.equals("on") || value.equals("1") || value.equals("true") || value.equals("yes");
    }
}
