/*
 * Locates and parses a particle template stored as XML. loadTemplate first reads a title file for
 * the SCRIPTNAME of its first TEMPLATE and resolves that name against the title file's directory;
 * if that fails, it treats the given path as the script itself. parseTemplate then stores the
 * script's directory in basePath, applies the engine attributes and hands the first MetaLayer to
 * BaseEmitter.parseEmitters. Failures are logged rather than thrown.
 */
package particle;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ParticleTemplateParser {
    public static final String TAG = "x";

    /**
     * Directory of the template last opened by parseTemplate; null until parseTemplate runs.
     */
    public String basePath = null;

    public ParticleEngine engine;

    public ParticleTemplateParser(ParticleEngine engine) {
        this.engine = engine;
    }

    public final String getTag() {
        // Appending the hash code tells instances apart in log tags.
        return TAG + "[" + this.hashCode() + "]";
    }

    public final void logDebug(String format, Object... args) {
    }

    public final void logError(String format, Object... args) {
        // Formats the message with String.format and writes it at error level under getTag();
        // logDebug, by contrast, has an empty body.
        String logStr = String.format(format, args);
        Log.e(getTag(), logStr);
    }

    public String getBasePath() {
        return basePath;
    }

    public final String resolveScriptPath(String titlePath) {
        File titleFile = new File(titlePath);

        // expected layout:
        //    <TEMPLATE_LIST>
        //        <TEMPLATE SCRIPTNAME="..." ></TEMPLATE>
        //    </TEMPLATE_LIST>

        String scriptPath = null;
        try {
            FileInputStream is = new FileInputStream(titleFile);
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);

                // get root element
                Element context = doc.getDocumentElement();

                // Only the first TEMPLATE_LIST and its first TEMPLATE are used. A missing element
                // yields null, the next call on it throws, and the catch below turns that into a
                // null result.
                Element nodes = (Element) context.getElementsByTagName("TEMPLATE_LIST").item(0);
                Element node = (Element) nodes.getElementsByTagName("TEMPLATE").item(0);
                String scriptName = node.getAttribute("SCRIPTNAME");
                String parentPath = titleFile.getParent();
                // For example, the title file /a/b/title.xml with SCRIPTNAME s.xml resolves to
                // /a/b/s.xml.
                scriptPath = parentPath + "/" + scriptName;
            } finally {
                // The stream is closed whether parsing succeeded or threw.
                is.close();
            }
        } catch (Exception e) {
            logError("getScriptFileFromTitleTemplate, exception at process FileInputStream: %s", e);
        }

        logDebug("getScriptFileFromTitleTemplate, result %s", scriptPath);

        return scriptPath;
    }

    public void loadTemplate(String configPath) {
        String scriptPath = resolveScriptPath(configPath);
        // null means resolution failed, so configPath itself is parsed as the script.
        if (scriptPath != null) {
            parseTemplate(scriptPath);
        } else {
            parseTemplate(configPath);
        }
    }

    /**
     * parse the script file with DOM parser.
     */
    public final void parseTemplate(String templatePath) {
        File templateFile = new File(templatePath);

        logDebug("parseTemplate, %s", templatePath);

        try {
            FileInputStream is = new FileInputStream(templateFile);
            try {
                // Set before parsing, so basePath holds the template directory even when the parse
                // below fails.
                basePath = templateFile.getParent();

                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                DocumentBuilder db = dbf.newDocumentBuilder();
                Document doc = db.parse(is);

                // get root element
                Element root = doc.getDocumentElement();

                // Only the first LayerList and its first MetaLayer are used. If either is absent,
                // the next call throws and the catch below logs it.
                Element context = (Element) root.getElementsByTagName("LayerList").item(0);
                context = (Element) context.getElementsByTagName("MetaLayer").item(0);

                parseEngineAttributes(context);

                BaseEmitter.parseEmitters(context, this.engine);
            } finally {
                is.close();
            }
        } catch (Exception e) {
            logError("parseParticleTemplate, Exception at process FileInputStream: %s", e);
        }

        logDebug("parseParticleTemplate, done");
    }

    /**
     * parse global attributes
     * example:
     * <LayerList>
     * <MetaLayer>
     * <EngineAttrib CacheInterval="100" PlaybackSpeed="1.00" UpdateFPS="24" RandomAccess="1" />
     * ...
     * </MetaLayer>
     * </LayerList>
     */
    public final void parseEngineAttributes(Element parent) {
        Element attribNode = (Element) parent.getElementsByTagName("EngineAttrib").item(0);
        // These defaults apply when EngineAttrib lacks an attribute. If the node itself is absent,
        // attribNode is null and getAttribute throws, which parseTemplate's catch logs.
        long cacheInterval = 100;
        float playbackSpeed = 1.0f;
        float updateFPS = 30.0f;
        boolean randomAccess = true;

        String valueString = attribNode.getAttribute("CacheInterval");
        if (!TextUtils.isEmpty(valueString))
            cacheInterval = Long.parseLong(valueString);

        valueString = attribNode.getAttribute("PlaybackSpeed");
        if (!TextUtils.isEmpty(valueString))
            playbackSpeed = Float.parseFloat(valueString);

        valueString = attribNode.getAttribute("UpdateFPS");
        if (!TextUtils.isEmpty(valueString))
            updateFPS = Float.parseFloat(valueString);

        valueString = attribNode.getAttribute("RandomAccess");
        if (!TextUtils.isEmpty(valueString))
            randomAccess = Integer.parseInt(valueString) != 0;

        // Only updateFPS reaches the engine; cache interval, playback speed and random access are
        // parsed solely for the debug log.
        this.engine.setEmitRate(updateFPS);

        logDebug("parseEngineAttrib, cacheInterval %d, playSpeed %f, updateFPS %f, randomAccess %b",
                cacheInterval, playbackSpeed, updateFPS, randomAccess);
    }

}
