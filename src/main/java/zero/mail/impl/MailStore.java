/*
 * Wraps one JavaMail store and folder, opened from settings that are looked up by name in the
 * global context. getConfiguredMailStore builds an unconnected instance from the configuration
 * map. connect opens the store and then the named folder read-only, hasMoreMessages reads that
 * folder, and close releases both. The store and folder fields are this shared state: connect sets
 * them and close resets them to null, so an instance can be connected again after closing.
 */
package zero.mail.impl;

import java.util.Map;
import java.util.Properties;

import javax.mail.Folder;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;

import zero.core.context.GlobalContext;
import zero.mail.MailException;

/**
 * A named mail store (JavaMail), configured as a map under /config/mail/stores/&lt;name&gt;:
 * protocol (imap, imaps, pop3 or pop3s), host, port, user and password.
 */
public class MailStore {

    public static final String CONFIG_PREFIX = "/config/mail/stores/";

    private final String name;
    private final Map<String, Object> config;
    private Store store;
    private Folder folder;

    private MailStore(String name, Map<String, Object> config) {
        this.name = name;
        this.config = config;
    }

    @SuppressWarnings("unchecked")
    public static MailStore getConfiguredMailStore(String configName) throws MailException {
        // A null name is treated like a missing entry, and anything other than a map at the path
        // fails with MailException.
        Object config = configName == null ? null : GlobalContext.zget(CONFIG_PREFIX + configName);
        if (!(config instanceof Map)) {
            throw new MailException("No mail store configuration at " + CONFIG_PREFIX + configName);
        }
        return new MailStore(configName, (Map<String, Object>) config);
    }

    /** Opens the store and its folder for reading. */
    public void connect(String folderName) throws MailException {
        String protocol = setting("protocol");
        // The port may be a number or text, since it is read through toString. When it is absent,
        // -1 is passed, which JavaMail takes as the protocol's default port.
        Object port = config.get("port");
        try {
            // Each connect makes a fresh session with empty properties, so every setting comes
            // from the configuration map.
            store = Session.getInstance(new Properties()).getStore(protocol);
            store.connect(setting("host"), port == null ? -1 : Integer.parseInt(port.toString()),
                setting("user"), setting("password"));
            folder = store.getFolder(folderName);
            folder.open(Folder.READ_ONLY);
        } catch (MessagingException | NumberFormatException e) {
            close();
            throw new MailException("Cannot open the folder " + folderName + " of the mail store " + name + ": " + e, e);
        }
    }

    public boolean hasMoreMessages() throws MailException {
        try {
            // Counts every message in the folder, read or unread, and relies on connect having
            // opened the folder.
            return folder.getMessageCount() > 0;
        } catch (MessagingException e) {
            throw new MailException("Cannot count the messages of the mail store " + name + ": " + e, e);
        }
    }

    public void close() {
        try {
            if (folder != null && folder.isOpen()) {
                // Passing false leaves messages marked deleted in place instead of expunging them.
                folder.close(false);
            }
        } catch (MessagingException e) {
            // The store is closed below all the same.
        }
        try {
            if (store != null) {
                store.close();
            }
        } catch (MessagingException e) {
            // Nothing more to release.
        }
        // Clearing the fields makes a second close do nothing.
        folder = null;
        store = null;
    }

    private String setting(String key) {
        Object value = config.get(key);
        return value == null ? null : value.toString();
    }
}
