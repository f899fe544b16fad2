precision mediump float;
uniform sampler2D u_texture0;   // the outgoing clip
uniform sampler2D u_texture1;   // the incoming clip
uniform float IDS_Tr_Param_Percentage_Name;   // the transition's progress, 0 to 1
varying vec2 v_texCoords;
// Crystalize: the picture breaks into crystal facets of one colour each, most at the midpoint;
// facet by facet, in a random order, they turn to the incoming clip.
float hash(vec2 c) {
    return fract(sin(dot(c, vec2(12.9898, 78.233))) * 43758.5453);
}
void main() {
    float p = clamp(IDS_Tr_Param_Percentage_Name, 0.0, 1.0);
    vec2 uv = v_texCoords;
    vec4 a = texture2D(u_texture0, uv);
    vec4 b = texture2D(u_texture1, uv);
    vec2 g = uv * 10.0;
    vec2 cell = floor(g);
    vec2 id = cell;
    vec2 centre = cell + 0.5;
    float best = 8.0;
    for (int y = -1; y <= 1; y++) {
        for (int x = -1; x <= 1; x++) {
            vec2 c = cell + vec2(float(x), float(y));
            vec2 point = c + vec2(hash(c), hash(c + 17.0));
            float d = distance(g, point);
            if (d < best) {
                best = d;
                id = c;
                centre = point;
            }
        }
    }
    bool incoming = hash(id + 31.0) < p;
    vec4 sharp = incoming ? b : a;
    vec2 q = clamp(centre / 10.0, 0.0, 1.0);
    vec4 facet = incoming ? texture2D(u_texture1, q) : texture2D(u_texture0, q);
    gl_FragColor = mix(sharp, facet, sin(3.14159265 * p));
}
