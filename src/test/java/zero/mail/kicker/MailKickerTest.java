/*
 * Runs MailKicker as a timer of a started app, against an in-process GreenMail SMTP and IMAP
 * server, with the app's own Receiver handler taking the kicks. Each test starts a fresh mail
 * server with one user. start writes a config that names the IMAP store inbox and a timer with a 2
 * s delay, and tearDown stops the app and then the mail server. Kicks arrive on the blocking queue
 * as mailStore, folder, kickerName and appName joined by spaces, so tests wait for them with poll
 * timeouts.
 */
package zero.mail.kicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;
import com.icegreen.greenmail.util.ServerSetupTest;

import zero.core.Main;
import zero.core.context.GlobalContext;

/** MailKicker as a timer task of a running app, kicking that app's own receiver handler. */
public class MailKickerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Static because the app, not the test, creates the handler instance; setUp clears it before
     * each test.
     */
    static final BlockingQueue<String> kicks = new LinkedBlockingQueue<String>();

    public static class Receiver {
        public void onPOST() {
            kicks.add(GlobalContext.zget("/request/params/mailStore") + " " + GlobalContext.zget("/request/params/folder")
                + " " + GlobalContext.zget("/request/params/kickerName") + " " + GlobalContext.zget("/request/params/appName"));
        }
    }

    GreenMail mail;
    Main app;

    @Before
    public void setUp() {
        kicks.clear();
        // dynamicPort gives the SMTP and IMAP setups free ports instead of fixed ones.
        mail = new GreenMail(ServerSetup.dynamicPort(ServerSetupTest.SMTP_IMAP));
        mail.start();
        mail.setUser("bob@localhost", "bob", "secret");
    }

    @After
    public void tearDown() {
        if (app != null) {
            app.stop();
        }
        mail.stop();
    }

    /**
     * Finds a free HTTP port, writes the app config with the given IMAP port, and starts the app,
     * keeping it in app so tearDown can stop it.
     */
    Main start(int imapPort) throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // The folder name mailapp is what comes back as appName in each kick.
        File home = tmp.newFolder("mailapp");
        new File(home, "config").mkdirs();
        String config = "{\"/config/http/port\": " + port + ",\n"
            + " \"/config/handlers\": [{\"events\": [\"POST\"], \"path\": \"/kick\", \"handler\": \"" + Receiver.class.getName() + "\"}],\n"
            + " \"/config/mail/stores/inbox\": {\"protocol\": \"imap\", \"host\": \"127.0.0.1\", \"port\": " + imapPort
            + ", \"user\": \"bob\", \"password\": \"secret\"},\n"
            + " \"/config/timers\": [{\"name\": \"mailKicker\", \"task\": \"zero.mail.kicker.MailKicker\", \"delay\": 2,\n"
            + "   \"values\": {\"mailStore\": \"inbox\", \"receiverURL\": \"http://127.0.0.1:" + port + "/kick\", \"maxRetries\": 1}}]}";
        Files.write(new File(home, "config/zero.config").toPath(), config.getBytes(StandardCharsets.UTF_8));
        return app = Main.start(home);
    }

    @Test
    public void kicksTheReceiverAndReschedulesAtOnceWhileTheFolderHoldsMail() throws Exception {
        // The message is sent before the app starts, so the timer's first run finds it.
        GreenMailUtil.sendTextEmail("bob@localhost", "alice@localhost", "hello", "body", mail.getSmtp().getServerSetup());
        start(mail.getImap().getPort());
        // Allows up to 10 s, which also covers the app's startup.
        assertEquals("inbox INBOX mailKicker mailapp", kicks.poll(10, TimeUnit.SECONDS));
        // The mail stays in the folder, so the task runs again at once, before its 2 s delay is over.
        assertEquals("inbox INBOX mailKicker mailapp", kicks.poll(1500, TimeUnit.MILLISECONDS));
    }

    @Test
    public void sendsNoKickForAnEmptyFolder() throws Exception {
        start(mail.getImap().getPort());
        // No kick arrives over 3 s, a span longer than the timer's 2 s delay.
        assertNull(kicks.poll(3000, TimeUnit.MILLISECONDS));
    }

    @Test
    public void logsAnUnreachableStoreAndSendsNoKick() throws Exception {
        final BlockingQueue<String> logged = new LinkedBlockingQueue<String>();
        // Captures the message of each record logged by MailKicker's logger.
        Handler handler = new Handler() {
            public void publish(LogRecord record) {
                logged.add(record.getMessage());
            }
            public void flush() {
            }
            public void close() {
            }
        };
        Logger logger = Logger.getLogger(MailKicker.class.getName());
        // The handler is removed in finally so it does not stay attached to the shared logger for
        // later tests.
        logger.addHandler(handler);
        try {
            int closed;
            // The port was free and is closed again, so the IMAP connection is refused.
            try (ServerSocket s = new ServerSocket(0)) {
                closed = s.getLocalPort();
            }
            start(closed);
            // The first record logged is expected to carry the code CWPZA3250.
            assertEquals("CWPZA3250", logged.poll(10, TimeUnit.SECONDS));
            // No kick follows the failed store connection.
            assertNull(kicks.poll(500, TimeUnit.MILLISECONDS));
        } finally {
            logger.removeHandler(handler);
        }
    }
}
