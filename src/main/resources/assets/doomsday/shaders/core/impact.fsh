#version 150

// The captured plate (Sampler0) as an impact frame.
uniform sampler2D Sampler0;

uniform vec4 Look;  // x: 0 picture, 1 positive cut, 2 negative cut; y: cut hardness; z: cut gain; w: zoom
uniform vec4 Shock; // xy: the hit, 0..1 from bottom-left; z: ring radius; w: ring width (screen heights)
uniform vec4 Extra; // x: ring strength; y: speed-line strength; z: seed; w: aspect (width / height)
uniform vec4 Tint;  // rgb: tint; a: white flash
uniform vec4 Px;    // xy: one pixel in uv; z: reach of the speed lines; w: line weight in pixels

in vec2 texCoord0;

out vec4 fragColor;

float hash(float n) {
    return fract(sin(n) * 43758.5453);
}

void main() {
    vec2 c = Shock.xy;
    // Magnify the plate towards the hit.
    vec2 uv = c + (texCoord0 - c) / (1.0 + Look.w);
    vec3 col = texture(Sampler0, clamp(uv, Px.xy, 1.0 - Px.xy)).rgb;

    // The cuts: the picture inked to black and white, or its negative.
    if (Look.x > 0.5) {
        float luma = dot(col, vec3(0.299, 0.587, 0.114)) * Look.z;
        float soft = 0.5 * (1.0 - Look.y);
        float ink = smoothstep(0.5 - soft, 0.5 + soft, luma);
        col = vec3(Look.x > 1.5 ? 1.0 - ink : ink);
    }
    col *= Tint.rgb;

    vec2 d = (texCoord0 - c) * vec2(Extra.w, 1.0);
    float r = length(d);

    // Speed lines: thin radial streaks, thicker with the line weight, fading in away from the hit.
    if (Extra.y > 0.0) {
        float a = atan(d.y, d.x) / 6.2831853 + 0.5;
        float bins = 240.0;
        float bin = floor(a * bins);
        float on = step(1.0 - 0.35 * Extra.y, hash(bin * 12.9898 + Extra.z * 78.233));
        float width = clamp(Px.w * Px.y / max(r, 1e-4) * bins / 6.2831853, 0.0, 1.0);
        float across = abs(fract(a * bins) - 0.5) * 2.0;
        float line = on * step(across, width) * smoothstep(0.12, 0.5 * Px.z, r);
        col = mix(col, vec3(Look.x > 1.5 ? 0.0 : 1.0), line * min(Extra.y, 1.0));
    }

    // The shock ring.
    if (Shock.z > 0.0) {
        float ring = 1.0 - smoothstep(0.0, max(Shock.w, 1e-4), abs(r - Shock.z));
        col = mix(col, vec3(1.0), ring * Extra.x);
    }

    col = mix(col, vec3(1.0), clamp(Tint.a, 0.0, 1.0));
    fragColor = vec4(col, 1.0);
}
