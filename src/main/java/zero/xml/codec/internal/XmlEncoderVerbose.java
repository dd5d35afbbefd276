/*
 * Pretty-printing form of XmlEncoder: it overrides the whitespace hooks so spaces, newlines and
 * indentation are written as character data through xsw, with the nesting depth tracked in indent.
 */
package zero.xml.codec.internal;

import java.io.OutputStream;
import java.io.Writer;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import zero.xml.codec.exceptions.XMLEncodeException;

public class XmlEncoderVerbose extends XmlEncoder {

   
    /**
     * Nesting depth, written as three spaces per level by indent(). Calls to indentPush and
     * indentPop must be paired; a pop below zero throws IllegalStateException and leaves the depth
     * at -1.
     */
    private int              indent = 0;


	public XmlEncoderVerbose(XMLStreamWriter streamWriter) throws XMLEncodeException {
		super(streamWriter);
	}
	
	public XmlEncoderVerbose(Writer writer) throws XMLEncodeException {
		super(writer);
	}
	
	public XmlEncoderVerbose(OutputStream os) throws XMLEncodeException {
		super(os);
	}
	
	@Override
	protected void space() throws XMLStreamException {
        xsw.writeCharacters(" ");
    }

    @Override
    protected void newLine() throws XMLStreamException {
        xsw.writeCharacters("\n");
    }

    @Override
    protected void indent() throws XMLStreamException {
        for (int i = 0; i < indent; i++) {
            xsw.writeCharacters("   ");
        }
    }
    
    @Override
    protected void indentPush() {
    	indent++;
    }
    
    @Override
    protected void indentPop() {
    	indent--;
    	if (indent < 0) throw new IllegalStateException();
    }

}
