/*
 * Emits particles from a circle around the track position. In edge-only mode buildCirclePoints
 * precomputes segmentCount directions once setSize supplies the aspect ratio, and both
 * computeDirection and getParticlePosition cycle through them by index, so particle i is placed at
 * radius along direction i from the track position. Otherwise directions are random within
 * emitAngle plus or minus emitRange, and particles start at the track position shifted by radius
 * on x and y. setSize must run before edge-only use, since an empty points list makes the modulo
 * throw.
 */
package particle;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Random;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CircleEmitter extends BaseEmitter {

    public static class CircleAttributes extends EmitterAttributes {

        public boolean edgeOnly = true;
        public float radius = 0.0f;
    }

    public CircleEmitter(String name, CircleAttributes attributes,
            Random random) {
        super(name, EmitterType.Circle, attributes, random);

        this.attributes = attributes;

        edgeOnly = attributes.edgeOnly;
        radius = attributes.radius;
    }

    /**
     * Parses the shared and then the circle-specific attributes, registers the emitter with the
     * engine, and only then parses its particles.
     */
    public static void parseCircleEmitter(Element e, String id,
            ParticleEngine g) {

        CircleAttributes attributes = new CircleAttributes();

        readAttributes(e, attributes);
        parseAttributes(e, attributes); // circle specific

        CircleEmitter emitter = new CircleEmitter(id, attributes,
                g.getRandom());

        g.addEmitter(emitter);
        ParticleEmitter.parseParticles(e, emitter);
    }

    /**
     * Requires an EmitterAttribExt element; without one, item(0) is null and getAttribute throws
     * NullPointerException.
     */
    public static void parseAttributes(Element e, CircleAttributes attribute) {

        NodeList eAttributesExt = e.getElementsByTagName("EmitterAttribExt");
        Element eAttribExt = (Element) eAttributesExt.item(0);

        String edgeOnly = eAttribExt.getAttribute("IsEdgeOnly");

        if (!TextUtils.isEmpty(edgeOnly)) {
            attribute.edgeOnly = Integer.parseInt(edgeOnly) != 0 ? true : false;
        }

        String radius = eAttribExt.getAttribute("Radius");

        if (!TextUtils.isEmpty(radius)) {
            attribute.radius = Float.parseFloat(radius);
        }
    }

    @Override
    public void log(String format, Object... args) {
    }

    @Override
    public EmitterAttributes getAttributes() {
        return attributes;
    }

    /**
     * The edge-only branch returns the stored point itself rather than a copy; getParticlePosition
     * copies it before scaling.
     */
    @Override
    public Vector3 computeDirection(int emitCount) {

        Vector3 dir = null;

        if (edgeOnly) {
            int segIndex = (emitCount % points.size());
            dir = points.get(segIndex);
        } else {
            float r2 = random.nextFloat() * 2.0f + -1.0f;
            float emitAngle = this.emitAngle + emitRange * r2;
            dir = BaseEmitter.directionFromAngle(emitAngle);
            dir.scaleAxes(1.0f, aspectRatio, 1.0f);
        }

        return dir;
    }

    @Override
    public Position getParticlePosition(int particleIndex) {

        Position p = null;

        if (edgeOnly) {

            int segIndex = (particleIndex % points.size());
            Vector3 point = new Vector3(points.get(segIndex));

            point.scale(radius);

            p = currentPosition();
            p.add(point);
        } else {
            p = currentPosition();
            p.translate(radius, radius, 0.0f);
        }

        return p;
    }

    @Override
    public void release() {

        super.release();

        points.clear();
    }

    @Override
    public void setSize(int width, int height) {

        super.setSize(width, height);

        log("EmitterCircle, setSize %dx%d", width, height);
        buildCirclePoints();
    }

    /**
     * Uses the same sampling as sequential computeDirection: emitAngle 0, emitRange 180 and 4
     * segments give 0, 90, 180 and 270 degrees, a full ring. Points are rebuilt only for a
     * positive segmentCount in edge-only mode.
     */
    public final void buildCirclePoints() {

        if (segmentCount > 0 && edgeOnly) {

            points.clear();

            for (int i = 0; i < segmentCount; i++) {

                float angle = emitAngle + 2.0f * emitRange
                        * ((float)(i % segmentCount) / segmentCount);
                Vector3 point = directionFromAngle(angle);

                point.scaleAxes(1.0f, aspectRatio, 1.0f); // for turning circle to oval case
                points.add(point);
            }
        }
    }

    public boolean edgeOnly;
    public float radius;

    public CircleAttributes attributes;

    public ArrayList<Vector3> points = new ArrayList<Vector3>();
}
