package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import zero.core.context.GlobalContext;

/**
 * The application's virtual directory: a path such as /app/models/x.json is looked up in the app
 * home (/config/root), then in each dependency's root (/config/dependencies lists their names,
 * /config/dependencies/&lt;name&gt; gives each root), then in the folders of the class path, where
 * modules ship their defaults. The first layer that has the file wins.
 */
public class VDirectory {

    /** The file at a virtual path, or null when no layer has it. */
    public static File getVFile(String virtualPath) {
        for (File root : roots()) {
            File file = new File(root, virtualPath);
            if (file.exists()) {
                return file;
            }
        }
        return null;
    }

    /** The files of a virtual folder across the layers that the filter accepts; a name is listed once. */
    public static List<File> listFiles(String virtualDir, FileFilter filter) {
        List<File> files = new ArrayList<File>();
        Set<String> names = new LinkedHashSet<String>();
        for (File root : roots()) {
            File[] found = new File(root, virtualDir).listFiles(filter);
            if (found == null) {
                continue;
            }
            java.util.Arrays.sort(found);
            for (File file : found) {
                if (names.add(file.getName())) {
                    files.add(file);
                }
            }
        }
        return files;
    }

    private static List<File> roots() {
        List<File> roots = new ArrayList<File>();
        String home = GlobalContext.zget("/config/root");
        if (home != null) {
            roots.add(new File(home));
        }
        List<String> dependencies = GlobalContext.zget("/config/dependencies");
        if (dependencies != null) {
            for (String dependency : dependencies) {
                Object root = GlobalContext.zget("/config/dependencies/" + dependency);
                if (root != null) {
                    roots.add(new File(String.valueOf(root)));
                }
            }
        }
        try {
            Enumeration<URL> urls = VDirectory.class.getClassLoader().getResources("app");
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    roots.add(new File(url.toURI()).getParentFile());
                }
            }
        } catch (java.io.IOException | URISyntaxException e) {
            throw new RuntimeException(e);
        }
        return roots;
    }
}
