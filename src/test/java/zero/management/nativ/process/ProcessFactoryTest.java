/*
 * Checks ProcessFactory's native process control. create starts a program from CreationParams with
 * arguments, environment, working directory, process group and redirected standard files. The
 * returned Process can be waited on, stopped and checked; terminate stops a process by id, and
 * bindTo attaches to a running pid. EnvUtil and the self, user and group calls describe this JVM.
 * Failures arrive as ProcessOpException subclasses carrying a type code, and the last test reads
 * what this class's main prints in a child JVM started without a library path setting.
 */
package zero.management.nativ.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFileAttributes;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import zero.management.nativ.process.exception.InvalidDirectoryException;
import zero.management.nativ.process.exception.InvalidExecutableException;
import zero.management.nativ.process.exception.InvalidProcessGroupException;
import zero.management.nativ.process.exception.ProcessHasExitedException;
import zero.management.nativ.process.exception.ProcessOpException;
import zero.management.nativ.process.exception.ProcessStillActiveException;

public class ProcessFactoryTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Sets only the executable and the argument array, leaving every other setting at its default.
     */
    private static CreationParams params(String exe, String... args) {
        CreationParams p = new CreationParams();
        p.setExecutable(exe);
        p.setCommandLineArgs(args);
        return p;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    @Test
    public void createRunsAProgramWithArgumentsEnvironmentAndFiles() throws Exception {
        File out = new File(tmp.getRoot(), "out.log");
        File err = new File(tmp.getRoot(), "err.log");
        // Under sh -c, the word after the script becomes $0 and arg1 becomes $1.
        CreationParams p = params("sh", "-c", "echo \"$GREETING\" $1 $FMT; echo oops >&2; sleep 1; exit 3", "sh", "arg1");
        // Entries refer to earlier ones and to the inherited HOME: $NAME expands to world without
        // being confused with NAMESAKE, ${HOME} takes the parent's value, and the % signs in FMT
        // pass through unchanged, as the expected output shows.
        p.setEnvironment(new String[] { "NAME=world", "NAMESAKE=twin", "GREETING=hello:$NAME/${HOME}:$NAMESAKE", "FMT=%d/%m" });
        p.setStdFileName(CreationParams.STDOUT, out.getPath());
        p.setStdFileName(CreationParams.STDERR, err.getPath());
        Process proc = ProcessFactory.create(p);
        // The script's sleep 1 keeps the child alive long enough for this check.
        assertTrue(proc.isAlive());
        proc.waitForTermination();
        assertFalse(proc.isAlive());
        // The script's exit 3 becomes the exit code.
        assertEquals(3, proc.getExitCode());
        assertEquals("hello:world/" + System.getenv("HOME") + ":twin arg1 %d/%m\n", read(out));
        assertEquals("oops\n", read(err));
    }

    @Test
    public void timedWaitReportsAProcessStillActive() throws Exception {
        Process proc = ProcessFactory.create(params("sleep", "30"));
        try {
            // A 1 s wait on a 30 s sleep throws ProcessStillActiveException and leaves the process
            // running.
            proc.waitForTermination(1);
            fail();
        } catch (ProcessStillActiveException expected) {
            assertTrue(proc.isAlive());
        }
        proc.stop();
        proc.waitForTermination(5);
        // A process killed by a signal reports 128 plus the signal number: for SIGTERM, 15, that
        // gives 143.
        assertEquals(128 + 15, proc.getExitCode());
    }

    @Test
    public void terminateStopsOrKillsARunningProcess() throws Exception {
        // The expected codes pair STOP with SIGTERM (143) and both FORCE and CANCEL with SIGKILL
        // (137).
        int[] modes = { StopParams.STOP, StopParams.FORCE, StopParams.CANCEL };
        int[] codes = { 128 + 15, 128 + 9, 128 + 9 };
        for (int i = 0; i < modes.length; i++) {
            Process proc = ProcessFactory.create(params("sleep", "30"));
            StopParams sp = new StopParams();
            sp.setProcessID(proc.id());
            sp.setStopMode(modes[i]);
            ProcessFactory.terminate(sp);
            // isAlive is already false, so terminate returns only after the process has ended.
            assertFalse(proc.isAlive());
            assertEquals(codes[i], proc.getExitCode());
        }
    }

    @Test
    public void bindToStopsAProcessStartedElsewhere() throws Exception {
        // Started with the JDK's ProcessBuilder, so the factory holds no handle of its own for it.
        java.lang.Process other = new ProcessBuilder("sleep", "30").start();
        String pid = String.valueOf(other.pid());
        Process bound = ProcessFactory.bindTo(pid);
        assertEquals(pid, bound.id());
        assertTrue(bound.isAlive());
        bound.stop();
        // The JDK's waitFor sees the same SIGTERM exit of 143.
        assertEquals(128 + 15, other.waitFor());
        bound.waitForTermination(5);
        assertFalse(bound.isAlive());
        try {
            // Binding to a pid whose process has already ended throws ProcessHasExitedException.
            ProcessFactory.bindTo(pid);
            fail();
        } catch (ProcessHasExitedException expected) {
        }
    }

    @Test
    public void envUtilSelfUserAndGroupDescribeThisProcess() throws Exception {
        EnvUtil env = ProcessFactory.getEnvUtil();
        assertEquals(System.getenv("PATH"), env.getenv("PATH"));
        String[] all = env.getEnvironment();
        Arrays.sort(all);
        // The expected entries are built as KEY=VALUE from System.getenv and sorted, just as the
        // returned array was.
        String[] expected = System.getenv().entrySet().stream().map(e -> e.getKey() + "=" + e.getValue()).sorted().toArray(String[]::new);
        assertArrayEquals(expected, all);

        assertEquals(String.valueOf(ProcessHandle.current().pid()), ProcessFactory.createSelf().id());
        // The owner and group of a newly created file serve as the expected process user and group
        // names.
        PosixFileAttributes created = Files.readAttributes(tmp.newFile().toPath(), PosixFileAttributes.class);
        assertEquals(created.owner().getName(), ProcessFactory.getCurrentProcessUser());
        assertEquals(created.group().getName(), ProcessFactory.getCurrentProcessGroup());
    }

    @Test
    public void createFailuresAreCoded() throws Exception {
        try {
            // A program name that cannot be found is reported with type INVALID_EXECUTABLE.
            ProcessFactory.create(params("no-such-program-here"));
            fail();
        } catch (InvalidExecutableException e) {
            assertEquals(ProcessOpException.INVALID_EXECUTABLE, e.getExceptionType());
        }
        CreationParams p = params("true");
        // A missing working directory gives InvalidDirectoryException.
        p.setWorkingDirectory(new File(tmp.getRoot(), "missing").getPath());
        try {
            ProcessFactory.create(p);
            fail();
        } catch (InvalidDirectoryException expected) {
        }
        p = params("true");
        // Integer.MAX_VALUE is used as a process group id that does not exist, giving
        // INVALID_PROCESS_GROUP.
        p.setProcessGroupId(Integer.MAX_VALUE);
        try {
            ProcessFactory.create(p);
            fail();
        } catch (InvalidProcessGroupException e) {
            assertEquals(ProcessOpException.INVALID_PROCESS_GROUP, e.getExceptionType());
        }
    }

    /** Run in a JVM without java.library.path: prints what the factory throws. */
    public static void main(String[] args) {
        try {
            ProcessFactory.create(params("true"));
        } catch (ProcessOpException e) {
            // Prints the exception's simple class name and type code on one line for the parent
            // test to read.
            System.out.println(e.getClass().getSimpleName() + " " + e.getExceptionType());
        }
    }

    @Test
    public void missingNativeLibraryIsReported() throws Exception {
        File out = new File(tmp.getRoot(), "nolib.log");
        // Runs this class's main with the same java binary and class path but without a
        // java.library.path option.
        CreationParams p = params(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"), ProcessFactoryTest.class.getName());
        p.setStdFileName(CreationParams.STDOUT, out.getPath());
        Process jvm = ProcessFactory.create(p);
        // Allows up to 60 s for the child JVM to start, fail and exit.
        jvm.waitForTermination(60);
        // The output file must hold exactly one line: the exception's class name and type 15.
        assertEquals("NativeLibraryNotAvailableException 15\n", read(out));
    }
}
