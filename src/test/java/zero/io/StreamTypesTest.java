package zero.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Test;

import com.ibm.phpj.resources.Resource;
import com.ibm.phpj.resources.ResourceService;
import com.ibm.phpj.sapi.RuntimeFactory;
import com.ibm.phpj.streams.ConfigurationOptions;
import com.ibm.phpj.streams.FileStream;
import com.ibm.phpj.xapi.RuntimeServices;
import com.ibm.phpj.xapi.XAPIException;

import zero.core.context.GlobalContext;

public class StreamTypesTest {

    @After
    public void endRequest() {
        GlobalContext.getContext().getZoneRegistry().getZoneHandler("request").deactivate();
    }

    /**
     * An opened resource wraps a FileStream; this reads its input stream to the end as UTF-8.
     */
    private static String read(Resource resource) throws Exception {
        InputStream in = ((FileStream) resource.getImplementation()).getInputStream();
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** What the engine does for fopen("php://input") and fopen("zero:///request/upload"). */
    @Test
    public void phpInputReadsTheBodyAndZeroOpensAStreamOfTheContext() throws Exception {
        RuntimeServices rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush makes sure warnings are already in the buffer when the test checks it.
        rs.getOutputService().setOutputStream(new PrintStream(out, true));
        ResourceService resources = rs.getResourceService();
        PHPInputStreamType input = new PHPInputStreamType(rs);
        resources.registerFileStreamType(input);
        // The body is set after registration, and open still reads it, so the stream in place at
        // open time is the one used.
        input.setInputStream(new ByteArrayInputStream("a=1&b=2".getBytes(StandardCharsets.UTF_8)));
        resources.registerFileStreamType(new ZeroStreamTypeImpl(rs));

        assertEquals("a=1&b=2", read(resources.getFileStreamType("php").open(new ConfigurationOptions(), null, "php://input", "rb")));

        GlobalContext.zput("/request/upload", new ByteArrayInputStream("kept".getBytes(StandardCharsets.UTF_8)));
        assertEquals("kept", read(resources.getFileStreamType("zero").open(new ConfigurationOptions(), null, "zero:///request/upload", "r")));

        // With no stream at the path, open returns null and writes a warning to the runtime
        // output.
        assertNull(resources.getFileStreamType("zero").open(new ConfigurationOptions(), null, "zero:///request/none", "r"));
        assertTrue(out.toString(), out.toString().contains("Warning: No stream is kept in the global context for zero:///request/none"));
    }

    @Test(expected = XAPIException.class)
    public void phpSchemeServesOnlyInput() throws Exception {
        RuntimeServices rs = RuntimeFactory.createRuntime(RuntimeFactory.createConfigurationService(), true).getRuntimeServices();
        new PHPInputStreamType(rs).open(new ConfigurationOptions(), null, "php://output", "w");
    }
}
