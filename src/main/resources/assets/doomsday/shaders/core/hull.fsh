#version 150

// A lit hull surface, in view space.
uniform sampler2D Sampler0; // albedo
uniform sampler2D Sampler3; // normal map (flat = 0.5, 0.5, 1)
uniform sampler2D Sampler4; // mask: r metal, b window lights
uniform sampler2D Sampler5; // environment (equirectangular)
uniform sampler2D Sampler6; // environment, blurred

uniform vec4 Tint;
uniform vec3 SunDir;   // towards the sun, view space
uniform vec3 SunColor;
uniform vec3 Ambient;
uniform vec3 RimColor;
uniform vec4 Material; // x metal, y roughness, z uv scale, w bump
uniform vec4 Glow;     // x window brightness, y environment strength, z 1 in the glow pass
uniform mat4 EnvMat;   // view space to world space

in vec4 vertexColor;
in vec2 texCoord0;
in vec3 viewNormal;
in vec3 viewPos;

out vec4 fragColor;

void main() {
    vec2 uv = texCoord0 * Material.z;
    vec4 albedo = texture(Sampler0, uv) * vertexColor * Tint;
    vec4 mask = texture(Sampler4, uv);
    vec3 bump = texture(Sampler3, uv).xyz * 2.0 - 1.0;
    vec3 n = normalize(viewNormal + Material.w * vec3(bump.xy, 0.0));
    vec3 toEye = normalize(-viewPos);

    float metal = Material.x * mask.r;
    vec3 lit = albedo.rgb * (max(dot(n, normalize(SunDir)), 0.0) * SunColor + Ambient);

    vec3 w = normalize((EnvMat * vec4(reflect(-toEye, n), 0.0)).xyz);
    vec2 e = vec2(atan(w.z, w.x) / 6.2831853 + 0.5, asin(clamp(w.y, -1.0, 1.0)) / 3.1415927 + 0.5);
    vec3 env = mix(texture(Sampler5, e).rgb, texture(Sampler6, e).rgb, clamp(Material.y, 0.0, 1.0));
    vec3 spec = env * Glow.y * mix(vec3(0.04), albedo.rgb, metal);

    vec3 rim = RimColor * pow(1.0 - max(dot(n, toEye), 0.0), 3.0);
    vec3 windows = albedo.rgb * mask.b * Glow.x;

    vec3 col = Glow.z > 0.5 ? windows : lit * (1.0 - metal) + spec + rim + windows;
    fragColor = vec4(col, albedo.a);
}
