package zero.atom.encode;

import java.io.Writer;

import org.apache.abdera.Abdera;
import org.apache.abdera.writer.StreamWriter;

abstract class AtomEncoderImpl implements AtomEncoder {
	
	StreamWriter asw;
	Writer writer;
	Boolean createDocument;
	Boolean indent;  //Indent the output
	String parentElementName; // The name of the parent element
	String elementName;		// The name of the element
	String resourceName;	// The name of the resource being processed
	
	/**
	 * Creates a AtomEncoderImpl
	 * 
	 * @param parentEncoder the parent encoder
	 * @param elementName - name of elementbeing encoded
	 */
	AtomEncoderImpl(AtomEncoderImpl parentEncoder, String elementName)
	{
		this.asw = parentEncoder.getAsw();
		this.writer = parentEncoder.getWriter();
		this.createDocument = Boolean.FALSE;
		this.indent = parentEncoder.getIndent();
		this.elementName = elementName;
		this.parentElementName = parentEncoder.getElementName();
		this.resourceName = parentEncoder.getResourceName();
	}

	/**
	 * Creates a AtomEncoderImpl
	 * 
	 * @param writer - The writer where the atom will be written
	 * @param createDocument - Whether a document is created
	 * @param indent - Indent the output
	 * @param parentElementName - The name of the parent element
	 * @param elementName - name of elementbeing encoded
	 * @param resourceName - The name of the resource being processed
	 */
	public AtomEncoderImpl(Writer writer, Boolean createDocument, Boolean indent, String parentElementName, String elementName, String resourceName)
	{
		this.asw = (new Abdera()).newStreamWriter();
		this.asw.setWriter(writer);
		this.asw.setWriter(writer);
		this.writer = writer;
		this.createDocument = createDocument;
		this.indent = indent;
		this.parentElementName = parentElementName;
		this.resourceName = resourceName;
		this.elementName = elementName;
	}

	/**
	 * @return the asw
	 */
	public StreamWriter getAsw() {
		return asw;
	}

	/**
	 * @param asw the asw to set
	 */
	public void setAsw(StreamWriter asw) {
		this.asw = asw;
	}

	/**
	 * @return the writer
	 */
	public Writer getWriter() {
		return writer;
	}

	/**
	 * @param writer the writer to set
	 */
	public void setWriter(Writer writer) {
		this.writer = writer;
	}

	/**
	 * @return the createDocument
	 */
	public Boolean getCreateDocument() {
		return createDocument;
	}

	/**
	 * @param createDocument the createDocument to set
	 */
	public void setCreateDocument(Boolean createDocument) {
		this.createDocument = createDocument;
	}

	/**
	 * @return the indent
	 */
	public Boolean getIndent() {
		return indent;
	}

	/**
	 * @param indent the indent to set
	 */
	public void setIndent(Boolean indent) {
		this.indent = indent;
	}

	/**
	 * @return the parentElementName
	 */
	public String getParentElementName() {
		return parentElementName;
	}

	/**
	 * @param parentElementName the parentElementName to set
	 */
	public void setParentElementName(String parentElementName) {
		this.parentElementName = parentElementName;
	}

	/**
	 * @return the resourceName
	 */
	public String getResourceName() {
		return resourceName;
	}

	/**
	 * @param resourceName the resourceName to set
	 */
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	/**
	 * @return the elementName
	 */
	public String getElementName() {
		return elementName;
	}

	/**
	 * @param elementName the elementName to set
	 */
	public void setElementName(String elementName) {
		this.elementName = elementName;
	}

	
}
