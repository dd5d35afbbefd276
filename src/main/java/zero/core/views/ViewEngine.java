/*
 * Picks one renderer for the current request's view and writes it to the request's writer.
 * Configured views are checked first, then the built-in names JSON, XML and error, then any name
 * ending in .gt as a template file. Each built-in renderer sets a default Content-Type before
 * writing. All failures leave as RuntimeExceptions, and the writer is flushed only when rendering
 * succeeds.
 */
package zero.core.views;

import java.io.File;
import java.io.Writer;
import java.util.Map;

import zero.core.context.GlobalContext;
import zero.core.groovysupport.GroovySupport;
import zero.core.utils.VDirectory;
import zero.json.Json;

/**
 * Renders the view that /request/view names to /request/writer: a view of /config/views (a class
 * with onRender()), JSON (/request/json/output), XML (the DOM node /request/xml/output), error (the status and /request/error/message) or a
 * Groovy template app/views/<name>.gt.
 */
public class ViewEngine {

    /** Set once the request's view is rendered, so that the start does not render it again. */
    public static final String RENDERED = "/request/viewRendered";

    public static void render() {
        String view = GlobalContext.zget("/request/view", null);
        if (view == null) {
            return;
        }
        // The flag is set before any output, so it stays set even when rendering below throws.
        GlobalContext.zput(RENDERED, Boolean.TRUE);
        Writer writer = GlobalContext.zget("/request/writer");
        try {
            Map<String, Object> views = GlobalContext.zget("/config/views", null);
            // A /config/views entry wins over the built-in names, so an entry keyed "JSON"
            // replaces the JSON renderer.
            if (views != null && views.get(view) != null) {
                Class<?> type = Class.forName((String) views.get(view));
                // The class needs a public no-argument constructor and a public onRender() taking
                // no parameters; anything it throws arrives wrapped in InvocationTargetException.
                type.getMethod("onRender").invoke(type.getDeclaredConstructor().newInstance());
            } else if ("JSON".equals(view)) {
                contentType("application/json; charset=UTF-8");
                Json.encode(GlobalContext.zget("/request/json/output"), writer, false);
            } else if ("XML".equals(view)) {
                contentType("text/xml; charset=UTF-8");
                javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
                        new javax.xml.transform.dom.DOMSource((org.w3c.dom.Node) GlobalContext.zget("/request/xml/output")),
                        new javax.xml.transform.stream.StreamResult(writer));
            } else if ("error".equals(view)) {
                contentType("text/plain; charset=UTF-8");
                writer.write("Error " + GlobalContext.zget("/request/status", 500) + ": "
                        + GlobalContext.zget("/request/error/message", ""));
            } else if (view.endsWith(".gt")) {
                // A view "index.gt" is looked up as app/views/index.gt, first under the app home,
                // then among module resources.
                File template = VDirectory.getVFile("app/views/" + view);
                if (template == null) {
                    throw new IllegalArgumentException("No view app/views/" + view);
                }
                contentType("text/html; charset=UTF-8");
                GroovySupport.invokeTemplate(template).writeTo(writer);
            } else {
                throw new IllegalArgumentException("No view named " + view);
            }
            writer.flush();
        } catch (RuntimeException e) {
            // Caught first so that runtime failures pass through as they are rather than being
            // wrapped by the generic handler below.
            throw e;
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps a failure thrown inside onRender(); a checked exception or Error cause is
            // wrapped in a RuntimeException.
            throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
        } catch (Exception e) {
            throw new RuntimeException("Cannot render the view " + view + ": " + e.getMessage(), e);
        }
    }

    private static void contentType(String type) {
        // Only a default: a Content-Type that a handler already put in the outgoing headers is
        // kept.
        if (!GlobalContext.zcontains("/request/headers/out/Content-Type")) {
            GlobalContext.zput("/request/headers/out/Content-Type", type);
        }
    }
}
