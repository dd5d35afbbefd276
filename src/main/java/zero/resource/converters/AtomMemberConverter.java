/*
 * Converts between a Member and the map form of an Atom entry in both directions. toObject decodes
 * the entry's content value as an XOXO ordered list through XoxoDecoder. It builds a Member of the
 * current type from that list and takes the numeric id from the last path segment of the entry id.
 * write does the reverse: it fills the entry map held in the global context under
 * /request/atom/entry with id, links, title, author, an optional summary and the Xoxo-encoded
 * member values, stores it back, then has the serializer emit an entry element. Both directions
 * take the type name from the request first and from the event's first collection second.
 */
package zero.resource.converters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import zero.atom.bind.AtomBind;
import zero.atom.utils.AtomUtils;
import zero.core.context.GlobalContext;
import zero.core.logging.LogHelper;
import zero.resource.Member;
import zero.util.MapFactory;
import zero.xml.codec.Converter;
import zero.xml.codec.Serializer;
import zero.xml.codec.exceptions.XMLDecodeException;
import zero.xml.codec.exceptions.XMLEncodeException;
import zero.xoxo.Xoxo;
import zero.xoxo.internal.XoxoDecoder;

/**
 * An implementation of the Converter interface producing and consuming a {@link zero.resource.Member} as an atom:entry.
 *
 * It relies on {@link XoxoDecoder} to convert atom:content to a {@link Member}
 * and {@link Xoxo} to convert a {@link Member} to atom:content.
 *
 */
public class AtomMemberConverter implements Converter {
    private static final String ATOM_FEED_TITLE = "atom_feed_title";
    private static final String SELF = "self";
    private static final String ATOM_SUMMARY = "atom_summary";
    private static final String ATOM_AUTHOR_NAME = "atom_author_name";
    private static final String ATOM_TITLE = "atom_title";
    private static final String EDIT = "edit";
    private static final String REL = "rel";
    private static final String SLASH = "/";
    private static final String QUERY_DELIM = "?";
    private static final String PARSE_ATOM_ENTRY = "parse_atom_entry";
    private static final String FIELD_NAME = "field_name";
    private static final String UPDATED = "updated";
    private static final String ID = "id";
    private static final String CLASS_NAME = AtomMemberConverter.class.getCanonicalName();
    private static final Logger logger = Logger.getLogger(CLASS_NAME, "zero.resource.messages");


    /*
    * (non-Javadoc)
    *
    * @see zero.xml.codec.Converter#toObject(java.lang.Object,
    * java.lang.String)
    */
    @SuppressWarnings("unchecked")
    @Override
    public Object toObject(Object data, String element) throws XMLDecodeException {
        final String METHOD_NAME = "toObject";
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { data, element });
        Object result = null;
        try {
            // The unchecked cast means a non-map input fails here with ClassCastException, which
            // the catch below rewraps as XMLDecodeException.
            Map<String, Object> memberMap = (Map<String, Object>) data;
            Map<String, Object> xoxoMap = new HashMap<String, Object>();
            // A null entry yields a null result rather than an exception, and the finally block
            // still logs the exit.
            if (memberMap == null)
                return result;
            Map<String, Object> contentMap = (Map<String, Object>) memberMap.get("content");
            // A missing content element, or a decoder that returns null, leaves an empty value
            // map, so the Member is still created with only id and updated set.
            if (contentMap != null) {
                xoxoMap = (Map<String, Object>) new XoxoDecoder((String) contentMap.get("value")).decode("ol");
                if (xoxoMap == null)
                    xoxoMap = new HashMap<String, Object>();
            }
            else
                xoxoMap = new HashMap<String, Object>();

            // The request-scoped type name wins and the event's first collection is the fallback;
            // unlike write, this second lookup passes no default.
            String typeName = (String) GlobalContext.zget("/request/zrm/typeName", null);
            if (typeName == null)
                typeName = (String) GlobalContext.zget("/event/collectionInfo#0/collection");
            Member member = new Member(typeName, xoxoMap);
            String memberUri = (String) memberMap.get("id");
            // Only the text after the last slash is kept, so an id of items/42 yields "42". An id
            // with no slash is used whole, because lastIndexOf returns -1 and the substring starts
            // at 0. A null id throws here and is reported as a decode failure.
            String idString = memberUri.substring(memberUri.lastIndexOf(SLASH) + 1);

            // A non-numeric tail such as "42a" throws NumberFormatException, which surfaces as
            // XMLDecodeException.
            Integer id = Integer.parseInt(idString);
            member.setProperty(ID, id);
            member.setProperty(UPDATED, memberMap.get(UPDATED));
            result = member;
        }
        catch (Exception e) {
            String errorMessage = "Exception occurring while decoding an atom:entry into a Member object  ";
            if (logger.isLoggable(Level.FINE))
                LogHelper.log(logger, Level.FINE, CLASS_NAME, METHOD_NAME, errorMessage + e.getMessage());
            throw new XMLDecodeException(errorMessage + e.getMessage(), e);
        }
        finally {
            if (logger.isLoggable(Level.FINER))
                logger.exiting(CLASS_NAME, METHOD_NAME, result);
        }
        return result;
    }


    /*
    * (non-Javadoc)
    *
    * @see zero.xml.codec.Converter#write(java.lang.Object, java.lang.String, zero.xml.codec.Serializer)
    */
    @SuppressWarnings("unchecked")
    @Override
    public Object write(Object object, String elementName, Serializer serializer) throws XMLEncodeException {
        final String METHOD_NAME = "write";
        if (logger.isLoggable(Level.FINER))
            logger.entering(CLASS_NAME, METHOD_NAME, new Object[] { object, elementName, serializer });
        String typeName = (String) GlobalContext.zget("/request/zrm/typeName", null);
        if (typeName == null)
            typeName = (String) GlobalContext.zget("/event/collectionInfo#0/collection", null);


        Member member = (Member) object;
        // An entry map already in the request context is reused and extended, so keys set there
        // earlier survive unless they are overwritten below.
        Map<String, Object> entryData = (Map<String, Object>) GlobalContext.zget("/request/atom/entry", new HashMap<String, Object>());
        try {
            String prefix = (String) GlobalContext.zget("/request/zrm/memberPrefix", null);
            if (prefix == null)
                prefix = AtomBind.getMemberPrefix();
            // The separator keeps the self URL well formed. Prefix /people and id 7 give
            // /people/7?format_as=atom, while a prefix that already holds a query, such as
            // /list?a=b, gives /list?a=b/7;format_as=atom.
            String ch = prefix.contains(QUERY_DELIM) ? ";" : QUERY_DELIM;
            // A member without an id fails at toString below, and the failure is reported as
            // XMLEncodeException.
            Object id = member.getProperty(ID);

            String memberId = prefix + SLASH + id.toString();
            entryData.put(ID, memberId);
            List<Map<String, Object>> links = new ArrayList<Map<String, Object>>();
            Map<String, Object> selfLink = new HashMap<String, Object>();
            selfLink.put("href", memberId + ch + "format_as" + "=" + "atom");
            selfLink.put(REL, SELF);
            links.add(selfLink);
            // The self link is always added; the edit link, which points at the bare member URI,
            // is added only for types AtomUtils reports as editable.
            if (AtomUtils.isEditableResource(typeName)) {
                Map<String, Object> editLink = new HashMap<String, Object>();
                editLink.put("href", memberId);
                editLink.put(REL, EDIT);
                links.add(editLink);
            }
            entryData.put("links", links);


            Object updated = member.getProperty(UPDATED);
            entryData.put(UPDATED, updated);

            // The atom_title and atom_author_name properties are required, because a null value
            // throws on toString and aborts the write.
            String atom_title = member.getProperty(ATOM_TITLE).toString();
            entryData.put("title", MapFactory.create(new Object[] { "type", "text", "value", atom_title }));

            String atom_author_name = member.getProperty(ATOM_AUTHOR_NAME).toString();
            entryData.put("authors", Arrays.asList(new Map[] { MapFactory.create(new Object[] { "name", atom_author_name }) }));

            if (logger.isLoggable(Level.FINER)) {
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_ID", id);
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_UPDATED", updated);
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, ATOM_TITLE, atom_title);
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_AUTHOR_NAME", atom_author_name);
            }

            // HINT process summary only if there is a calculated field named "atom_summary"
            if (member.getType().getCalculatedFields().containsKey(ATOM_SUMMARY)) {
                // This runs only after the check above, so types without that calculated field
                // produce entries with no summary element.
                String atom_summary = member.getProperty(ATOM_SUMMARY).toString();
                entryData.put("summary", MapFactory.create(new Object[] { "type", "text", "value", atom_summary }));
                if (logger.isLoggable(Level.FINER))
                    LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_SUMMARY", atom_summary);
            }
            // id and updated are removed so that they appear only as entry elements and not again
            // inside the XHTML content.
            Map<String, Object> map = member.getValues();
            map.remove(ID);
            map.remove(UPDATED);
            String atom_content = Xoxo.encode(map);
            Map<String, Object> contentMap = new HashMap<String, Object>();
            contentMap.put("type", "xhtml");
            contentMap.put("value", atom_content);
            entryData.put("content", contentMap);
            if (logger.isLoggable(Level.FINER))
                LogHelper.log(logger, Level.FINER, CLASS_NAME, METHOD_NAME, "ATOM_ENTRY_CONTENT", atom_content);

            // The completed entry is stored back in the context before serialization; the
            // serializer call itself passes a null object and only the element name entry.
            GlobalContext.zput("/request/atom/entry", entryData);


            return serializer.write(null, "entry", Boolean.FALSE);
        }
        catch (Exception e) {
            // Any failure, including a missing required property, is rethrown as
            // XMLEncodeException with the cause attached.
            throw new XMLEncodeException("Exception occurring while writing Member data as an atom:entry : " + e.getMessage(), e);
        }
        finally {
            if (logger.isLoggable(Level.FINER))
                logger.exiting(CLASS_NAME, METHOD_NAME, entryData);
        }
    }
}
