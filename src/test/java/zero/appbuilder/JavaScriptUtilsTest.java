/*
 * Checks that the app's required script paths are gathered from the dependencies in its profile
 * and from the dojo.require calls in its public scripts, and that no compressed file is reported
 * afterwards. The app is built in a temporary folder, and Main is configured with that folder
 * before the paths are computed.
 */
package zero.appbuilder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;

public class JavaScriptUtilsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Creates the parent directories first, so nested paths such as public/my/a.js can be written,
     * then stores the text as UTF-8.
     */
    private void write(File home, String path, String text) throws Exception {
        File f = new File(home, path);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    public void requiredFilesFollowTheProfileAndTheRequiresOfTheAppsPublicFiles() throws Exception {
        File home = tmp.newFolder("app");
        write(home, "ab.profile.js", "dependencies: [ \"my.a\", \"my.c\" ]");
        write(home, "public/my/a.js", "dojo.require(\"my.b\");");
        write(home, "public/my/b.js", "dojo.require('my.a');");
        // Configured before the computation so that it reads this test's profile and public
        // folder.
        Main.configure(home);
        // my/c.js is passed in but is not in the expected result, and a.js and b.js require each
        // other, so the cycle must still end with each path listed once.
        List<String> paths = JavaScriptUtils.computeRequiredFilePaths(Arrays.asList("my/c.js"));
        // Sorted because the order the paths come back in is not part of what is checked.
        Collections.sort(paths);
        assertEquals(Arrays.asList("my/a.js", "my/b.js"), paths);
        assertTrue(!JavaScriptUtils.compressedFileExists());
    }
}
