/*
 * Places particles along a polyline built from the Point elements of an emitter's XML element.
 * load creates a config with an empty point list, then fills the shared attributes and the points.
 * It then builds the emitter, registers it with the engine and parses its particles.
 * getParticlePosition adds to the emitter's current position either the single point or a point
 * interpolated along the path.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class LineEmitter extends BaseEmitter
{
    public LineEmitterConfig config;

    public int pointCount = 0;
    /**
     * Sequence steps across the whole path: segmentCount steps per segment, plus one for the end
     * point. E.g. segmentCount 10 and 3 points give 10 * 2 + 1 = 21.
     */
    public int pathLength = 0;

    public static class LineEmitterConfig extends EmitterAttributes
    {
        public LineEmitterConfig ()
        {
            // Points stay null until load assigns a list, and the LineEmitter constructor calls
            // size() on it, so the list must be set before construction.
            points = null;
        }

        public ArrayList<Vector3> points;
    }

    public LineEmitter(String name, LineEmitterConfig config, Random random)
    {
        super(name, EmitterType.Line, config, random);

        this.config = config;
        pointCount = config.points.size();
        pathLength = segmentCount * (pointCount - 1) + 1;
    }

    /**
     * Appends one point for each Point element found anywhere below the emitter element, in
     * document order. An absent or empty X, Y or Z attribute counts as 0, and duplicate points are
     * kept.
     */
    public static void parsePoints (Element emitter, LineEmitterConfig config)
    {
        NodeList pointList = emitter.getElementsByTagName("Point");
        for (int index = 0; index < pointList.getLength(); ++index)
        {
            Element pointElement = (Element) pointList.item(index);
            String value = pointElement.getAttribute("X");
            float x = TextUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value);
            value = pointElement.getAttribute("Y");
            float y = TextUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value);
            value = pointElement.getAttribute("Z");
            float z = TextUtils.isEmpty(value) ? 0.0f : Float.parseFloat(value);

            config.points.add(new Vector3(x, y, z));
        }
    }

    public static void load (Element emitter, String particleName, ParticleEngine engine)
    {
        LineEmitterConfig config = new LineEmitterConfig();
        config.points = new ArrayList<>();
        readAttributes(emitter, config);
        parsePoints(emitter,  config);

        LineEmitter emitterObject = new LineEmitter(particleName, config, engine.getRandom());
        engine.addEmitter(emitterObject);

        ParticleEmitter.parseParticles(emitter, emitterObject);
    }

    @Override
    public void log (String template, Object... args) {
    }

    @Override
    public EmitterAttributes getAttributes () {
        return config;
    }

    @Override
    public Position getParticlePosition (int seq) {
        Position p = currentPosition();
        if (1 == pointCount) {
            Vector3 startPoint = config.points.get(0);
            p.add(startPoint);
        }
        else if (pointCount > 1) {
            // Sequential mode walks the path by sequence number, e.g. seq 10 of pathLength 21
            // gives progress 0.476; otherwise the spot is uniform over the path.
            float progress = sequential  ? (float) seq / pathLength : random.nextFloat();
            p.add(interpolatePoint(progress));
        }
        return p;
    }

    @Override
    public void release () {
        super.release();
        config.points.clear();
    }

    /**
     * Expects at least two points and progress in [0, 1), so segment + 1 stays a valid index. E.g.
     * 3 points and progress 0.7 give segment length 0.5, segment 1 and segment progress 0.4, which
     * lies 40% of the way from point 1 to point 2.
     */
    public final Vector3 interpolatePoint (float progress) {
        float segmentLength = 1.0f / (pointCount - 1);
        int segment = (int) ((pointCount-1) * progress);
        float segmentProgress = (progress - segment * segmentLength) / segmentLength;
        Vector3 start = config.points.get(segment);
        Vector3 end = config.points.get(segment+1);
        float x = start.valueX + (end.valueX - start.valueX) * segmentProgress;
        float y = start.valueY + (end.valueY - start.valueY) * segmentProgress;
        float z = start.valueZ + (end.valueZ - start.valueZ) * segmentProgress;

        return new Vector3(x, y, z);
    }
}
