/*
 * Loads a motion-graphics template into a CompositeProject and renders frames of it into an
 * ARGB_8888 bitmap for a given progress value. load() reads the template file to find its script
 * file, then loadScript() parses the first CLGraphics node of that script into the project.
 * setOutputProfile() records the target size and other canvas settings, and render() creates the
 * bitmap and canvas from them when needed, clears the canvas and lets the project draw.
 * getResult() blocks until no render is running before handing back the bitmap, and text and
 * transform queries are forwarded to the ElegantTitle render context.
 */
package anim.curve;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.Region;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Renderer {
    /**
     * Log tag used by the two error logging methods; the verbose, info and trace methods discard
     * their messages.
     */
    public static final String TAG = "r0";

    /**
     * Prefixes each message with this instance's hash code so output from several renderers can be
     * told apart, and formats with Locale.US so numbers keep one format regardless of device
     * locale.
     */
    public final void logError(String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, "[" + this.hashCode() + "] " + format, args));
    }

    public final void logException(Throwable tr, String format, Object... args) {
        Log.e(TAG, String.format(Locale.US, "[" + this.hashCode() + "] " + format, args), tr);
    }

    public final void logVerbose(String format, Object... args) {
    }

    public final void logInfo(String format, Object... args) {
    }

    public final void logTrace(String format, Object... args) {
    }

    /**
     * Returns null until render() has allocated the bitmap and canvas, even if the render context
     * could already answer.
     */
    public float[] getBounds() {
        if (this.outputBitmap == null || this.outputCanvas == null) {
            this.logVerbose("getBounds(), not ready", new Object[0]);
            return null;
        }
        return this.renderContext.getBounds();
    }

    /**
     * Also serves as the monitor guarding size changes and buffer allocation; setOutputProfile
     * notifies on it to wake allocateBuffers when that method is waiting for a usable size.
     */
    public CanvasSettings outputProfile = new CanvasSettings();
    public CompositeProject graphics;

    public CanvasSettings getOutputProfile() {
        return this.outputProfile;
    }

    public CompositeProject getGraphics() {
        return this.graphics;
    }

    /**
     * Bitmap and canvas are created together in allocateBuffers and dropped together in
     * setOutputProfile when the size changes.
     */
    public Bitmap outputBitmap = null;
    public Canvas outputCanvas = null;
    public ElegantTitle renderContext = new ElegantTitle();
    /**
     * renderLock guards the rendering flag: render sets it for the whole draw, and getResult waits
     * on the lock until it is cleared.
     */
    public Object renderLock = new Object();
    public Boolean rendering = false;

    /**
     * An interrupt during the wait is logged and the loop keeps waiting, so the method does not
     * return while a render is running; the interrupt status is restored afterwards so callers can
     * still see it. The field itself is returned, which is null if nothing has been rendered yet.
     */
    public Bitmap getResult() {
        boolean interrupted = false;
        synchronized (this.renderLock) {
            while (this.rendering) {
                try {
                    this.logTrace("getResult(), wait", new Object[0]);
                    this.renderLock.wait();
                }
                catch (InterruptedException e) {
                    this.logError("getResult(), Interrupted! (exception %s)", e, e.getMessage());
                    interrupted = true;
                }
            }
            this.logTrace("getResult()", new Object[0]);
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return this.outputBitmap;
    }

    /**
     * Parses the template file as XML, takes the FILENAME attribute of the first TEMPLATE inside
     * the first TEMPLATE_LIST and joins it to the template's directory; e.g. /t/a.mgt with
     * FILENAME s.xml gives /t/s.xml. Any failure, including a missing element, is logged and
     * yields null.
     */
    public final String resolveTemplateScript(String mgtFileName) {
        String result = null;
        this.logVerbose("getScriptFileFromTitleTemplate(%s)", mgtFileName);
        FileInputStream fis = null;
        File mgtFile = new File(mgtFileName);
        try {
            fis = new FileInputStream(mgtFile);
            if (fis != null) {
                DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                Document xmlDoc = docBuilder.parse(fis);

                Element root = xmlDoc.getDocumentElement();
                Element templateListNode = (Element) root.getElementsByTagName("TEMPLATE_LIST").item(0);
                Element templateNode = (Element) templateListNode.getElementsByTagName("TEMPLATE").item(0);
                result = mgtFile.getParent() + '/' + templateNode.getAttribute("FILENAME");
            }
        }
        catch (Exception e) {
            this.logException(e, "getScriptFileFromTitleTemplate, exception at process FileInputStream");
        }
        finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            }
            catch (Exception e) {
                this.logException(e, "getScriptFileFromTitleTemplate, exception at process FileInputStream");
            }
        }
        this.logVerbose("getScriptFileFromTitleTemplate, result %s", result);
        return result;
    }

    public Region clipRegion(float w, int width, int height, int aw, int ah) {
        return this.renderContext.getTitleRegion(w, width, height, aw, ah);
    }

    public int getFrameCount() {
        return this.renderContext.getTitleCount();
    }

    public TextStyle getLayer(int index) {
        return this.renderContext.getTitleInfo(index);
    }

    public TransformValues getAnimationInfo() {
        return this.renderContext.getTransform();
    }

    public HResult updateScene() {
        return this.renderContext.initialize(this);
    }

    public HResult initialize() {
        this.logVerbose("initialize()");
        return HResult.S_OK;
    }

    /**
     * When the template cannot be resolved, loadScript receives null and returns E_INVALIDARG.
     */
    public HResult load(String tpl) {
        if (tpl == null) {
            return HResult.E_INVALIDARG;
        }
        this.logVerbose("load(%s)", tpl);
        String scriptFileName = this.resolveTemplateScript(tpl);
        return this.loadScript(scriptFileName);
    }

    /**
     * Returns E_FAIL when the name is empty, the file cannot be opened or the script fails to
     * parse; otherwise it returns the CompositeProject's own load result.
     */
    public HResult loadScript(String scriptFileName) {
        if (scriptFileName == null) {
            return HResult.E_INVALIDARG;
        }
        this.logVerbose("loadMotionGraphicsTemplateScript (%s)", scriptFileName);
        HResult hResult = HResult.E_FAIL;
        FileInputStream fis = null;
        boolean created = true;
        try {
            File file = null;
            // An empty name leaves both file and stream null, which is reported below as a failure
            // to create the stream while hResult stays E_FAIL.
            if (null != scriptFileName && !scriptFileName.isEmpty()) {
                file = new File(scriptFileName);
            }
            if (file != null) {
                fis = new FileInputStream(file);
            }
        }
        catch (Exception e) {
            this.logException(e, "load, exception at create FileInputStream");
            hResult = HResult.E_FAIL;
            created = false;
        }
        if (created) {
            if (fis == null) {
                this.logError("load, fail to new FileInputStream");
            } else {
                try {
                    DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
                    Document xmlDoc = docBuilder.parse(fis);
                    Element root = xmlDoc.getDocumentElement();
                    Element layerlistNode = (Element) root.getElementsByTagName("LayerList").item(0);
                    Element graphicNode = (Element) layerlistNode.getElementsByTagName("CLGraphics").item(0);
                    // Once this line runs the previous project is replaced before the new one
                    // loads, so a failed load leaves graphics pointing at the new, partly loaded
                    // project.
                    this.graphics = new CompositeProject();
                    if (this.graphics != null) {
                        hResult = this.graphics.load(graphicNode);
                    }
                } catch (Exception e) {
                    this.logException(e, "load, Exception at parse script");
                    hResult = HResult.E_FAIL;
                } finally {
                    try {
                        fis.close();
                    } catch (Exception e) {
                        this.logException(e, "load, exception at close FileInputStream");
                    }
                }
            }
        }
        this.logVerbose("loadMotionGraphicsTemplateScript(%s): %s", scriptFileName, hResult);
        if (HResult.isSucceeded(hResult) & false) {
            List<String> lines = this.describeLayers(0);
            for (String line : lines) {
                this.logInfo("%s", line);
            }
        }
        return hResult;
    }

    /**
     * Returns S_FALSE when no project is loaded: the canvas is still cleared but nothing draws on
     * it.
     */
    public HResult render(float progress) {
        HResult hResult = HResult.S_FALSE;
        long begin = 0;
        // rendering is raised before any work and cleared with notifyAll in the finally block, so
        // getResult waiters are released even if drawing throws.
        synchronized (this.renderLock) {
            this.rendering = true;
        }
        try {
            this.logTrace("render(%f)", progress);
            begin = System.currentTimeMillis();

            // Holding the profile monitor keeps setOutputProfile from releasing the bitmap
            // mid-draw; allocateBuffers re-enters this same monitor and may wait on it for a
            // non-zero size.
            synchronized (this.outputProfile) {
                this.allocateBuffers();

                // Each frame starts from a fully transparent canvas and an identity matrix, so
                // nothing from the previous frame carries over; the same matrix object is then
                // passed to applyTransform.
                Matrix matrix = new Matrix();
                matrix.reset();
                this.outputCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                this.outputCanvas.setMatrix(matrix);
                if (this.graphics != null) {
                    // applyTransform runs only when setResources succeeded; otherwise the
                    // setResources failure code is returned.
                    hResult = this.graphics.setResources(this.outputCanvas, this.outputProfile);
                    if (!HResult.failed(hResult)) {
                        hResult = this.graphics.applyTransform(progress, matrix);
                    }
                }
            }
            long end = System.currentTimeMillis();

            this.logTrace("render(%f), result %s, time elapsed %dms", progress, hResult, end - begin);
        } finally {
            synchronized (this.renderLock) {
                this.rendering = false;
                this.renderLock.notifyAll();
            }
        }
        return hResult;
    }

    /**
     * Copies each setting into the existing profile object instead of keeping the caller's object,
     * so the monitor other methods lock on stays the same.
     */
    public HResult setOutputProfile(CanvasSettings profile) {
        if (profile == null) {
            return HResult.E_INVALIDARG;
        }

        this.logVerbose("setOutputProfile(), size %dx%d, aspectRatio %dx%d duration %f, frameRate %f", profile.getWidth(), profile.getHeight(), profile.getAspectWidth(), profile.getAspectHeight(), profile.getFarPlane(), profile.getNearPlane());
        synchronized (this.outputProfile) {
            // The bitmap is recycled only when width or height differ; changing just the aspect
            // ratio or planes keeps the current buffers, and the next render reallocates them at a
            // new size.
            if (null != this.outputBitmap) {
                if (this.outputProfile.getWidth() != profile.getWidth() ||
                        this.outputProfile.getHeight() != profile.getHeight())
                {
                    this.logVerbose("setOutputProfile(), release output canvas and bitmap for size-change");
                    this.outputCanvas = null;
                    if (null != this.outputBitmap) {
                        this.outputBitmap.recycle();
                    }
                    this.outputBitmap = null;
                }
            }
            this.outputProfile.setSize(profile.getWidth(), profile.getHeight());
            this.outputProfile.setAspectRatio(profile.getAspectWidth(), profile.getAspectHeight());
            this.outputProfile.setFarPlane(profile.getFarPlane());
            this.outputProfile.setNearPlane(profile.getNearPlane());
            this.outputProfile.setViewport(profile.getViewport());
            // Wakes allocateBuffers if it is waiting for a non-zero size.
            this.outputProfile.notifyAll();
        }
        return HResult.S_OK;
    }

    /**
     * Does nothing once both buffers exist. With a zero or negative size it waits once on the
     * profile for the notify in setOutputProfile, then creates the bitmap from whatever size the
     * profile holds at that point; e.g. a 1280x720 profile gives a 1280x720 ARGB_8888 bitmap with
     * a canvas drawing into it.
     */
    public final void allocateBuffers() {
        if (this.outputBitmap == null || this.outputCanvas == null) {
            synchronized (this.outputProfile) {
                int width = this.outputProfile.getWidth();
                int height = this.outputProfile.getHeight();
                this.logVerbose("allocateBitmapAndCanvas(), size %dx%d", width, height);
                if (width <= 0 || height <= 0) {
                    try {
                        // wait() releases the profile monitor, which lets setOutputProfile run
                        // even when the caller is render() holding that same monitor.
                        this.outputProfile.wait();
                        width = this.outputProfile.getWidth();
                        height = this.outputProfile.getHeight();
                        this.logError("allocateBitmapAndCanvas(), size %dx%d (try again)", width, height);
                    }
                    catch (Exception e) {
                        this.logException(e, "allocateBitmapAndCanvas(), exception at m_outputProfile.wait(): %s", e.getMessage());
                    }
                }
                this.outputBitmap = Bitmap.createBitmap(this.outputProfile.getWidth(), this.outputProfile.getHeight(), Bitmap.Config.ARGB_8888);
                this.outputCanvas = new android.graphics.Canvas(this.outputBitmap);
            }
        }
    }

    /**
     * Requires a project; until loadScript has created one this returns E_NOT_VALID_STATE.
     */
    public HResult setEnabled(boolean enabled) {
        if (this.graphics == null) {
            this.logError("getBounds(), not ready", new Object[0]);
            return HResult.E_NOT_VALID_STATE;
        }
        this.graphics.setStillPreviewMode(enabled);
        return HResult.S_OK;
    }

    public HResult setLayerProperty(int index, TextStyle layerProperty) {
        return this.renderContext.setTitleInfo(index, layerProperty);
    }

    public HResult setProperty(TransformValues property) {
        return this.renderContext.setTransform(property);
    }

    /**
     * Produces an indented dump of the project tree, two dots per depth level, framed by begin and
     * end lines that carry this renderer's hash code; graphics must be set, since its describe()
     * is called directly.
     */
    public final List<String> describeLayers(int depth) {
        List<String> lines = new ArrayList<>();
        String indent = "";
        for (int i = 0; i < depth; ++i) {
            indent += "..";
        }
        lines.add(indent + "[CLGraphics " + this.hashCode() + "]\n");
        lines.addAll(this.graphics.describe(depth + 1));
        lines.add(indent + "[CLGraphics " + this.hashCode() + ", end]\n");
        return lines;
    }
}
