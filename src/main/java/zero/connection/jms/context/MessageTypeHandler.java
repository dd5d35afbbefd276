/*
 * Lets context paths resolve into a JMS Message. With no remaining value path the message itself
 * is the value, and the one supported key, contents, yields the body as text, bytes or the
 * contained object depending on the message type. Delete and put are accepted only at the message
 * itself, and post is never supported; deeper paths throw UnsupportedOperationException.
 * popKeyFromValuePath consumes one path segment by advancing the ParsedURI's offset, so get
 * changes the parsed URI it is given.
 */
package zero.connection.jms.context;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.ObjectMessage;
import javax.jms.TextMessage;

import zero.connection.jms.AbstractTransport;
import zero.core.context.Context;
import zero.core.context.types.TypeHandler;
import zero.core.context.uri.ParsedURI;
import zero.core.logging.LogHelper;

public class MessageTypeHandler implements TypeHandler<Message> {
    private static String CLASS_NAME = MessageTypeHandler.class.getCanonicalName();
    private static Logger _logger = Logger.getLogger(CLASS_NAME,AbstractTransport.class.getPackage().getName()+".messages");
   
    public static final String CONTENTS = "contents";
    /**
     * Upper bound on a BytesMessage body copied into a byte array; it is below Integer.MAX_VALUE,
     * so the cast to int when sizing the array is exact.
     */
    public static final int MAX_BYTE_BUFFER_LENGTH = 100000000;

    public <V> V delete(ParsedURI parsedUri,Message message) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"delete",
                "this:{0} parsedUri:{1} message:{2}",new Object[] {this,parsedUri,message});
        }
        // Deleting at the message itself just reports no value; nothing is removed here.
        if (!parsedUri.hasRemainingValuePath()) {
            return (V)Context.NO_VALUE;
        }
        throw new UnsupportedOperationException("MessageTypeHandler does not support value path 'delete'. " +
            "Path: "+parsedUri.getPath());
    }

    public <V> V get(ParsedURI parsedUri,Message message) {
        Object result;
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"get",
                "ENTRY this:{0} parsedUri:{1} message:{2}",new Object[]{this,parsedUri,message});
        }
        if (!parsedUri.hasRemainingValuePath()) {
            result = message;
        } else {
            // Advances the URI's offset past this key; any segments after contents are left
            // unread.
            String key = popKeyFromValuePath(parsedUri);
            if (CONTENTS.equals(key)) {
                try {
                    if (message instanceof TextMessage) {
                        result = ((TextMessage)message).getText();
                    } else if (message instanceof BytesMessage) {
                        ((BytesMessage)message).reset();
                        // The reset() above puts the body back at its start, so the whole body is
                        // copied even if it was partly read before.
                        long len = ((BytesMessage)message).getBodyLength();
                        // Longer bodies are refused rather than allocated, which also keeps the
                        // int cast below exact.
                        if (len > MAX_BYTE_BUFFER_LENGTH) {
                            LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"get",
                                "CWPZA2055",new Object[] {parsedUri.getPath()});
                            throw new RuntimeException("BytesMessage too long for MessageTypeHandler. Path: "+
                                parsedUri.getPath());
                        }
                        // A body of length 0 gives an empty array.
                        result = new byte[(int)len];
                        ((BytesMessage)message).readBytes((byte[])result);
                    } else if (message instanceof ObjectMessage) {
                        result = ((ObjectMessage)message).getObject();
                    } else {
                        // Other message types, such as MapMessage or StreamMessage, have no
                        // contents value.
                        result = Context.NO_VALUE;
                    }
                } catch (JMSException e) {
                    // JMS errors are logged and rethrown unchecked, since these handler methods
                    // declare no checked exceptions.
                    LogHelper.log(_logger,Level.SEVERE,CLASS_NAME,"get",
                        "CWPZA2056",new Object[]{parsedUri.getPath(),e},e);
                    AbstractTransport.logLinkedException(Level.SEVERE,CLASS_NAME,"get",e);
                    throw new RuntimeException("Exception in MessageTypeHandler.get(). Path: "+parsedUri.getPath()+
                        " Exception: "+e,e);
                }
            } else {
                // Any key other than contents yields no value rather than an error.
                result = Context.NO_VALUE;
            }
        }
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"get",
                "EXIT this:{0} result:{1}",new Object[]{this,result});
        }
        return (V)result;
    }

    public <V,X> V post(ParsedURI parsedUri,X newValue,Message message) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"post",
                "this:{0} parsedUri:{1} message:{2}",new Object[] {this,parsedUri,message});
        }
        throw new UnsupportedOperationException("MessageTypeHandler does not support 'post'. "+
            "Path: "+parsedUri.getPath());
    }

    public <V,X> V put(ParsedURI parsedUri,X newValue,Message message) {
        if (_logger.isLoggable(Level.FINER)) {
            LogHelper.log(_logger,Level.FINER,CLASS_NAME,"put",
                "this:{0} parsedUri:{1} message:{2}",new Object[] {this,parsedUri,message});
        }
        if (!parsedUri.hasRemainingValuePath()) {
            // Putting at the message itself just returns the new value; the message is not
            // modified here.
            return (V)newValue;
        }
        throw new UnsupportedOperationException("MessageTypeHandler does not support value path 'put'. "+
            "Path: "+parsedUri.getPath());
    }

    public <V> V dump(ParsedURI parsedUri,Message message) {
        // Same as get, so dumping contents also resets and reads a BytesMessage body.
        return get(parsedUri,message);
    }

    private static String popKeyFromValuePath(ParsedURI parsedUri) {
        String result;
        String valuePath = parsedUri.getValuePath();
        int start = parsedUri.getValuePathOffset();
        // Example: value path "contents/x" with offset 0 finds '/' at 8, returns "contents" and
        // moves the offset to 9; with no further '/', the rest is returned and the offset is set
        // to the path's length.
        int index = valuePath.indexOf('/',start);
        if (index == -1) {
            result = valuePath.substring(start);
            parsedUri.setValuePathOffset(valuePath.length());
        } else {
            result = valuePath.substring(start,index);
            parsedUri.setValuePathOffset(index+1);
        }
        return result;
    }
}
