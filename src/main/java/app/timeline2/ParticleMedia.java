/*
 * Particle media that builds a ParticleEngine and a ParticleGlfxEffect in its constructor and
 * makes the engine the effect's host. setPath stores the path attribute and then loads that path
 * as the engine's template. Orientation is ignored, and reading it always gives ORIENTATION_0.
 */
package app.timeline2;

import particle.ParticleEngine;
import particle.ParticleGlfxEffect;

public class ParticleMedia extends Media {
    public ParticleEngine colorPatternEffect = null;
    public ParticleGlfxEffect particleEffect = null;

    public ParticleMedia()
    {
        this.colorPatternEffect = new ParticleEngine();
        this.particleEffect = new ParticleGlfxEffect();
        // Because the link is made here, the effect returned by getParticleEffect is already
        // attached to the same engine that setPath later loads.
        this.particleEffect.setHost(this.colorPatternEffect);
    }

    @Override
    public void setOrientation(Orientation orientation) {

        //no need to set orientation for particle media.
    }

    @Override
    public void setPath(String source) {
        super.setPath(source);
        this.colorPatternEffect.loadTemplate(source);
    }

    public ParticleGlfxEffect getParticleEffect() {
        return particleEffect;
    }

    public ParticleEngine getColorPatternEffect() {
        return colorPatternEffect;
    }

    @Override
    public Orientation getOrientation() {

        //no need to get orientation for particle media.
        return Orientation.ORIENTATION_0;
    }

    @Override
    public String toString() {
        return "[MediaParticle " + this.hashCode() + " " + getPath() +"]";
    }
}
