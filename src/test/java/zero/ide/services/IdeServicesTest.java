/*
 * Checks two IDE service pieces. When CommonStartup runs as a startDaemon handler, it sets
 * /config/exitCode to 1 if the ZERO_HOME system property is absent and leaves it unset if the
 * property names a home. ShellCommandInvoker and CliTaskInvoker run a command and report its exit
 * code along with its output lines.
 */
package zero.ide.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Assume;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.core.Main;
import zero.core.context.GlobalContext;

public class IdeServicesTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void commonStartupAsAStartListenerSetsTheExitCodeWithoutZeroHome() throws Exception {
        // Skipped when the environment sets ZERO_HOME, since the test can only clear the system
        // property.
        Assume.assumeTrue(System.getenv("ZERO_HOME") == null);
        File home = tmp.newFolder("app");
        new File(home, "config").mkdirs();
        Files.write(new File(home, "config/zero.config").toPath(), ("{\"/config/http/port\": 0, \"/config/handlers\": "
                + "[{\"events\": [\"startDaemon\"], \"handler\": \"zero.ide.services.CommonStartup\"}]}").getBytes(StandardCharsets.UTF_8));
        // The property is saved and restored in finally so that later tests see it unchanged.
        String saved = System.getProperty("ZERO_HOME");
        try {
            System.clearProperty("ZERO_HOME");
            Main main = Main.start(home);
            main.stop();
            // The exit code set during startup can still be read after stop.
            assertEquals(1, (int) GlobalContext.<Integer>zget("/config/exitCode"));
            System.setProperty("ZERO_HOME", home.getPath());
            Main.start(home).stop();
            // With the property naming the home, a fresh start leaves no exitCode entry.
            assertEquals(null, GlobalContext.zget("/config/exitCode"));
        } finally {
            if (saved == null) {
                System.clearProperty("ZERO_HOME");
            } else {
                System.setProperty("ZERO_HOME", saved);
            }
        }
    }

    @Test
    public void shellAndCliTaskInvokersRunCommandsAndTheLauncher() throws Exception {
        File dir = tmp.newFolder("app");
        // Runs pwd in dir and then exits 3; run returns that code, and getStdout holds the printed
        // lines.
        ShellCommandInvoker shell = new ShellCommandInvoker("/bin/sh", dir.getPath(), new String[] { "-c", "pwd; exit 3" });
        assertEquals(3, shell.run());
        // Compared with the canonical path, since pwd prints the resolved directory, which can
        // differ from the temp path when links are involved.
        assertEquals(dir.getCanonicalPath(), shell.getStdout().get(0));

        // Uses the basedir property when the build sets it, and otherwise the working directory,
        // as zero home.
        String zeroHome = System.getProperty("basedir", System.getProperty("user.dir"));
        CliTaskInvoker cli = new CliTaskInvoker(dir.getPath(), zeroHome, "zero", new String[] { "no", "such" });
        // The unknown command no such makes the launcher exit with 2 and print a usage line to
        // stderr.
        assertEquals(2, cli.run());
        assertTrue(String.valueOf(cli.getStderr()), cli.getStderr().get(0).startsWith("Usage: zero run"));
    }
}
