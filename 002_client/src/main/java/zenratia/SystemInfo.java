/*
 * Gathers text facts about the machine into an ordered map: the build date, GL renderer strings
 * when a windowed GL context is given, OS, Java version and memory in MB. initialize replaces the
 * shared instance and logs the map; getInstance makes one with no context if none exists; write
 * prints each entry as a "key: value" line.
 */
package zenratia;

import com.jme3.renderer.opengl.GLRenderer;
import com.jme3.system.JmeContext;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A snapshot of the machine: renderer, OS, Java, memory and the build date.
 */
public class SystemInfo {

    static Logger log = LoggerFactory.getLogger(SystemInfo.class);

    /**
     * Shared by both static accessors, which are synchronized so the instance is only set under
     * the class lock.
     */
    private static SystemInfo instance;

    /**
     * LinkedHashMap keeps the insertion order, so the log and the written file list entries in the
     * order the constructor adds them.
     */
    private final Map<String, String> info = new LinkedHashMap<>();
    private final String buildDate;

    protected SystemInfo( JmeContext context ) {
        this.buildDate = findBuildDate();
        info.put("Build Date", buildDate);
        String renderer = "none";
        String vendor = "none";
        String version = "none";
        // GL strings are only read from a non-headless context with a GL renderer; in every other
        // case the three values stay "none".
        if( context != null && context.getType() != JmeContext.Type.Headless
            && context.getRenderer() instanceof GLRenderer ) {
            try {
                renderer = org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_RENDERER);
                vendor = org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VENDOR);
                version = org.lwjgl.opengl.GL11.glGetString(org.lwjgl.opengl.GL11.GL_VERSION);
            } catch( Throwable t ) {
                log.warn("Could not read GL strings", t);
            }
        }
        info.put("Renderer", renderer);
        info.put("Renderer Vendor", vendor);
        info.put("Renderer Version", version);
        info.put("OS", System.getProperty("os.name") + " " + System.getProperty("os.version")
                       + " " + System.getProperty("os.arch"));
        info.put("Java", System.getProperty("java.version") + " " + System.getProperty("java.vendor"));
        Runtime rt = Runtime.getRuntime();
        info.put("Processors", String.valueOf(rt.availableProcessors()));
        // Integer division by 1024 * 1024 turns bytes into whole MB, rounding down; 1,610,612,736
        // bytes gives 1536 MB.
        info.put("Max Memory", (rt.maxMemory() / (1024 * 1024)) + " MB");
        info.put("Total Memory", (rt.totalMemory() / (1024 * 1024)) + " MB");
        info.put("Free Memory", (rt.freeMemory() / (1024 * 1024)) + " MB");
    }

    /**
     * Each call builds a new snapshot and replaces any earlier one, including one made by
     * getInstance.
     */
    public static synchronized SystemInfo initialize( JmeContext context ) {
        instance = new SystemInfo(context);
        log.info("System info:" + instance.info);
        return instance;
    }

    public static synchronized SystemInfo getInstance() {
        if( instance == null ) {
            // Made without a context, so the renderer entries read "none".
            instance = new SystemInfo(null);
        }
        return instance;
    }

    /**
     *  The modification date of this class in its jar or class folder, i.e. when it was built.
     */
    protected static String findBuildDate() {
        try {
            URL url = SystemInfo.class.getResource("SystemInfo.class");
            long time = url.openConnection().getLastModified();
            // The lastModified time is formatted as yyyyMMdd in the default time zone.
            return new SimpleDateFormat("yyyyMMdd").format(new Date(time));
        } catch( IOException e ) {
            log.warn("Could not find build date", e);
            return "unknown";
        }
    }

    public String getBuildDate() {
        return buildDate;
    }

    public void write( File file ) {
        // PrintWriter's file and encoding exceptions are IOExceptions, so every write failure is
        // logged rather than thrown.
        try( PrintWriter out = new PrintWriter(file, "UTF-8") ) {
            for( Map.Entry<String, String> e : info.entrySet() ) {
                out.println(e.getKey() + ": " + e.getValue());
            }
        } catch( IOException e ) {
            log.error("Error writing:" + file, e);
        }
    }
}
