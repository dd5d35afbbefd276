/*
 * Adapts a JMS BytesMessage to an InputStream by reading its body one byte at a time until the
 * body length is reached. The length is fetched on the first read and compared against a count of
 * bytes already returned. close drops the message, so later reads report end of stream.
 */
package zero.connection.jms.context;

import java.io.IOException;
import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;

import zero.connection.jms.AbstractTransport;
import zero.core.logging.LogHelper;

public class BytesMessageInputStream extends InputStream {
    private static String CLASS_NAME = BytesMessageInputStream.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");
   
    private BytesMessage message;
    /**
     * Bytes returned so far; kept as a long to match getBodyLength().
     */
    private long read;
    /**
     * -1 until the first read fetches the real body length.
     */
    private long length = -1;

    public BytesMessageInputStream(BytesMessage message) {
        super();
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"BytesMessageInputStream",
                "this:{0} message:{1}",new Object[] {this,message});
        }
        this.message = message;
    }

    @Override
    public int read() throws IOException {
        int result;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"read",
                "ENTRY this:{0} message:{1}",new Object[] {this,message});
        }
        if (message == null) {
            result = -1;
        } else {
            try {
                // Fetched once, on the first read, then cached.
                if (length < 0) {
                    length = message.getBodyLength();
                }
                if (read < length) {
                    byte b = message.readByte();
                    // InputStream needs 0..255 with -1 kept for end of stream, so a signed byte of
                    // -1 becomes 255 and -128 becomes 128.
                    result = (b<0 ? 256+b : b);
                    read++;
                } else {
                    result = -1;
                }
            } catch (JMSException x) {
                // JMS failures become an IOException with the JMSException as cause, since read
                // may only throw IOException.
                IOException e = new IOException(x.toString());
                e.initCause(x);
                throw e;
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"read",
                "EXIT this:{0} result:{1}",new Object[] {this,result});
        }
        return result;
    }

    @Override
    public void close() throws IOException {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"close",
                "this:{0} message:{1}",new Object[] {this,message});
        }
        // After this, read returns -1; the message itself is not altered.
        message = null;
    }
}
