#version 150

// The sharp glow and its half- and quarter-resolution blurs, weighted, for additive blending.
uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform sampler2D Sampler2;
uniform vec4 Strength; // x: sharp, y: half blur, z: quarter blur

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec3 col = texture(Sampler0, texCoord0).rgb * Strength.x
             + texture(Sampler1, texCoord0).rgb * Strength.y
             + texture(Sampler2, texCoord0).rgb * Strength.z;
    fragColor = vec4(col, 1.0);
}
