/* Stand-in for the vendor PHP engine API (com.ibm.phpj), which cannot be had. It runs no PHP. */
package com.ibm.phpj.sapi;

/** A file of the request, handed to the runtime for $_FILES. */
public class UploadedFile {
    private String contentType;
    private String formElementName;
    private String originalName;
    private String tempPathname;

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public void setFormElementName(String formElementName) {
        this.formElementName = formElementName;
    }

    public void setOriginalName(String originalName) {
        this.originalName = originalName;
    }

    public void setTempPathname(String tempPathname) {
        this.tempPathname = tempPathname;
    }

    public String toString() {
        return formElementName + "=" + originalName + " (" + contentType + ", " + tempPathname + ")";
    }
}
