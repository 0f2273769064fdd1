#version 150

// An emissive hull surface: unlit, its albedo scaled by Emissive.
uniform sampler2D Sampler0;

uniform vec4 Tint;
uniform float Emissive;

in vec4 vertexColor;
in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 albedo = texture(Sampler0, texCoord0) * vertexColor * Tint;
    fragColor = vec4(albedo.rgb * Emissive, albedo.a);
}
