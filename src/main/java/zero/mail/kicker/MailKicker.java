/*
 * Checks a configured mail store folder on each timer tick and, when the folder holds messages,
 * sends a kick carrying the store and folder names. onTimer reads its inputs from the global event
 * context, asks mailBoxHasMessages first, and calls kickReceiver only on a positive answer. A
 * successful kick sets a flag in the context that asks for an immediate reschedule.
 */
package zero.mail.kicker;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.kicker.Kicker;
import zero.mail.MailException;
import zero.mail.impl.MailStore;

public class MailKicker
{
  private static final String CLASS_NAME = MailKicker.class.getName();
  /**
   * The logger is bound to the package's messages bundle, so message keys such as CWPZA3250 are
   * looked up there.
   */
  private static Logger _logger = Logger.getLogger(CLASS_NAME,
    MailKicker.class.getPackage().getName() + ".messages");

  public void onTimer()
  {
  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "ENTRY this:{0}", new Object[] { this });
  }

  String kickerName = (String)GlobalContext.zget("/event/_taskName");
  String mailboxConfig = (String)GlobalContext.zget("/event/mailStore");
  // The folder falls back to INBOX when the event supplies none.
  String folderName = (String)GlobalContext.zget("/event/folder", "INBOX");
  boolean sentSuccessfulKick = false;

  boolean foundMessages = mailBoxHasMessages(kickerName, mailboxConfig, folderName);

  if (foundMessages) {
    sentSuccessfulKick = kickReceiver(kickerName, mailboxConfig, folderName);
  }

    if (_logger.isLoggable(Level.FINE)) {
      LogHelper.log(_logger, Level.FINE, CLASS_NAME, "onTimer", "KICKER:{0} kickerName:{1} mailboxConfig:{2} folderName:{3} foundMessages:{4} sentSuccessfulKick:{5}", new Object[] { this, kickerName, mailboxConfig, folderName, 
        Boolean.valueOf(foundMessages), Boolean.valueOf(sentSuccessfulKick) });
    }

  // The flag is only ever set here, never cleared, so a tick with no messages or a failed kick
  // leaves whatever value the context already holds.
  if (sentSuccessfulKick) {
    GlobalContext.zput("/event/_immediateReschedule", Boolean.TRUE);
  }

  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "onTimer", "EXIT this:{0}", new Object[] { this });
  }
  }

  private boolean mailBoxHasMessages(String kickerName, String mailboxConfig, String folderName)
  {
  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mailBoxHasMessages", "ENTRY this:{0} mailboxConfig:{1} folderName:{2}", new Object[] { this, mailboxConfig, folderName });
  }

  boolean result = false;
  try {
    MailStore mailBox = MailStore.getConfiguredMailStore(mailboxConfig);

    mailBox.connect(folderName);
    try {
      result = mailBox.hasMoreMessages();
    } finally {
      // Closing in finally releases the connection even when hasMoreMessages throws.
      mailBox.close();
    }
  } catch (MailException e) {
    LogHelper.log(_logger, Level.SEVERE, CLASS_NAME, "mailBoxHasMessages", "CWPZA3250", new Object[] { e, mailboxConfig }, e);
  }

  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "mailBoxHasMessages", "EXIT this:{0} result:{1}", new Object[] { this, Boolean.valueOf(result) });
  }

  return result;
  }

  private boolean kickReceiver(String kickerName, String mailboxConfig, String folderName)
  {
  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "ENTRY this:{0} kickerName:{1} mailboxConfig:{2} folderName:{3}", new Object[] { this, kickerName, mailboxConfig, folderName });
  }

  // The keys match the event keys mailStore and folder that onTimer reads.
  Map<String, String> kickData = new HashMap<String, String>();
  kickData.put("mailStore", mailboxConfig);
  kickData.put("folder", folderName);

  boolean success = Kicker.kick(kickData);

  if (_logger.isLoggable(Level.FINER)) {
    LogHelper.log(_logger, Level.FINER, CLASS_NAME, "kickReceiver", "EXIT this:{0} success:{1}", new Object[] { this, Boolean.valueOf(success) });
  }
  return success;
  }
}
