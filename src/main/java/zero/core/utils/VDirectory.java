package zero.core.utils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import zero.core.context.GlobalContext;

/**
 * The application's virtual directory: a path such as app/views/x.gt names the file under the app
 * home (/config/root) if there is one, else the resource of that name that the modules ship on the
 * classpath (src/main/resources/app/views/x.gt).
 */
public class VDirectory {

    private static String relative(String path) {
        String p = path.replace('\\', '/');
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        return p;
    }

    private static File appHome() {
        String root = GlobalContext.zget("/config/root", null);
        return new File(root == null ? "." : root);
    }

    /** The file at a virtual path, or null when neither the app nor a module has it. */
    public static File getVFile(String path) {
        String rel = relative(path);
        File file = new File(appHome(), rel);
        if (file.exists()) {
            return file;
        }
        for (File dir : moduleFiles(rel)) {
            return dir;
        }
        return null;
    }

    public static List<File> listFiles(String path) {
        return listFiles(path, null);
    }

    /** The files of a virtual directory: the app's first, then the modules' files of other names. */
    public static List<File> listFiles(String path, FileFilter filter) {
        String rel = relative(path);
        Map<String, File> files = new LinkedHashMap<String, File>();
        List<File> dirs = new ArrayList<File>();
        dirs.add(new File(appHome(), rel));
        dirs.addAll(moduleFiles(rel));
        for (File dir : dirs) {
            File[] found = filter == null ? dir.listFiles() : dir.listFiles(filter);
            if (found != null) {
                for (File f : found) {
                    files.putIfAbsent(f.getName(), f);
                }
            }
        }
        return new ArrayList<File>(files.values());
    }

    private static List<File> moduleFiles(String rel) {
        List<File> found = new ArrayList<File>();
        try {
            Enumeration<URL> urls = VDirectory.class.getClassLoader().getResources(rel);
            while (urls.hasMoreElements()) {
                URL url = urls.nextElement();
                if ("file".equals(url.getProtocol())) {
                    found.add(new File(url.toURI()));
                }
            }
        } catch (IOException | URISyntaxException e) {
            throw new RuntimeException("Cannot read the module files of " + rel, e);
        }
        return found;
    }
}
