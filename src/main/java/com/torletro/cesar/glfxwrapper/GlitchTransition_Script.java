/*
 * Loads a list of keyframes on init, then on each prepare turns the frame time into a clamped 0..1
 * progress. It finds the keys on either side of that progress and fills mCurrent with the
 * interpolated attribute values. drawRenderObj writes mCurrent into the program as float uniforms
 * before the base class draws. Keys are searched in file order, so the script's times are expected
 * to rise. mCurrent is rebuilt on every prepare and read by the next draw.
 */
package com.torletro.cesar.glfxwrapper;

import android.opengl.GLES20;
import android.util.Log;
import android.util.Xml;

import gl.render.EffectRenderer;
import gl.render.GLShape;
import gl.render.RenderThread;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Glitch transitions played from a script: an XML file in the effect's folder whose elements are
 * keys, each with a "time" (transition progress 0..1) and any number of float attributes. Every
 * frame the attributes are interpolated between the keys around the progress and handed to the
 * effect's shader as uniforms named u_ + attribute. Subclasses only name their script.
 */
public abstract class GlitchTransition_Script extends EffectRenderer {

    private static final String TAG = "GlitchTransition_Script";

    /** Keys in file order: progress, then the values by attribute name. */
    private final List<Float> mKeyTimes = new ArrayList<>();
    private final List<Map<String, Float>> mKeyValues = new ArrayList<>();
    private final Map<String, Float> mCurrent = new HashMap<>();

    public GlitchTransition_Script(Map<String, Object> params) {
        super(params);
        mGLShapeList.add(new GLShape.ShapeBuilder()
                .setCrop(mGLFX.getParameter("cropLeft"),
                        mGLFX.getParameter("cropTop"),
                        mGLFX.getParameter("cropWidth"),
                        mGLFX.getParameter("cropHeight"))
                .build());
    }

    /** The script's file name inside the effect's folder. */
    public abstract String getScriptFileName();

    @Override
    public void init(Map<String, Object> settings) {
        super.init(settings);
        // An empty list means nothing was loaded. A load skipped for missing resources or ended
        // before any key is read is retried at the next init, while a loaded script is kept.
        if (mKeyTimes.isEmpty()) {
            loadScript();
        }
    }

    private void loadScript() {
        if (mGLFX.getResources() == null) {
            return;
        }
        String path = mGLFX.getFilePath() + "/" + getScriptFileName();
        try (InputStream in = mGLFX.getResources().getAssets().open(path)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                // Any start tag carrying a time attribute is a key; other tags, such as the root,
                // are skipped.
                if (event != XmlPullParser.START_TAG || parser.getAttributeValue(null, "time") == null) {
                    continue;
                }
                Map<String, Float> values = new HashMap<>();
                float time = 0f;
                for (int i = 0; i < parser.getAttributeCount(); i++) {
                    // Every attribute must parse as a float. One that does not throws, and the
                    // catch ends the load, keeping the keys read so far.
                    float value = Float.parseFloat(parser.getAttributeValue(i));
                    if ("time".equals(parser.getAttributeName(i))) {
                        time = value;
                    } else {
                        values.put(parser.getAttributeName(i), value);
                    }
                }
                mKeyTimes.add(time);
                mKeyValues.add(values);
            }
        } catch (Exception e) {
            Log.e(TAG, "loadScript " + path + ": " + e);
        }
    }

    @Override
    public void prepare(Map<String, Object> settings) {
        super.prepare(settings);
        long start = (Long) settings.get("startTime");
        long end = (Long) settings.get("endTime");
        long time = (Long) settings.get("timeUs");
        // Progress is clamped to 0..1; a zero-length or inverted span gives 0.
        float progress = end > start ? Math.min(1f, Math.max(0f, (float) (time - start) / (end - start))) : 0f;
        mCurrent.clear();
        if (mKeyTimes.isEmpty()) {
            return;
        }
        int next = 0;
        // next becomes the first key whose time is not below progress. With keys at 0, 0.5 and 1
        // and progress 0.25, next is 1 and the values land halfway between the first two keys.
        while (next < mKeyTimes.size() && mKeyTimes.get(next) < progress) {
            next++;
        }
        // At or before the first key, or past the last one, the nearest key's values are held
        // unchanged.
        if (next == 0 || next == mKeyTimes.size()) {
            mCurrent.putAll(mKeyValues.get(next == 0 ? 0 : next - 1));
            return;
        }
        float t0 = mKeyTimes.get(next - 1);
        float t1 = mKeyTimes.get(next);
        // A guard for equal key times, which would divide by zero; the later key is taken whole.
        float f = t1 > t0 ? (progress - t0) / (t1 - t0) : 1f;
        Map<String, Float> from = mKeyValues.get(next - 1);
        Map<String, Float> to = mKeyValues.get(next);
        for (Map.Entry<String, Float> e : from.entrySet()) {
            // Attributes present only in the earlier key are held. Those only in the later key are
            // left out until it becomes the earlier one.
            Float target = to.get(e.getKey());
            mCurrent.put(e.getKey(), target == null ? e.getValue() : e.getValue() + (target - e.getValue()) * f);
        }
    }

    @Override
    public void drawRenderObj(Map<String, Object> settings) {
        if (mProgramObject != -1 && !mCurrent.isEmpty()) {
            // The values go in first; EffectRenderer keeps the program in use while it draws.
            GLES20.glUseProgram(mProgramObject);
            for (Map.Entry<String, Float> e : mCurrent.entrySet()) {
                // An attribute with no matching uniform gets location -1, which glUniform1f
                // ignores.
                GLES20.glUniform1f(GLES20.glGetUniformLocation(mProgramObject, "u_" + e.getKey()), e.getValue());
            }
            RenderThread.checkGlError("script uniforms");
        }
        super.drawRenderObj(settings);
    }
}
