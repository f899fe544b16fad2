/*
 * Names a graphics effect that holds a ParticleEngine host, set through setHost. Both shader
 * getters return null, so the effect supplies no shader source of its own.
 */
package particle;

import app.effect2.Effect;

public class ParticleGlfxEffect extends Effect {

    public ParticleEngine host;

    public ParticleGlfxEffect() {
        super("ParticleGLFX", "0", "private_", null, null, null, null, null, null, null, null, false);
    }

    public ParticleEngine getHost() {
        return host;
    }

    public void setHost(ParticleEngine host) {
        this.host = host;
    }

    @Override
    public String getVertexShaderCode(String name) {
        return null;
    }

    @Override
    public String getFragmentShaderCode(String name) {
        return null;
    }

    @Override
    public String getLocalizedName() {
        return "ParticleGLFX";
    }

}
