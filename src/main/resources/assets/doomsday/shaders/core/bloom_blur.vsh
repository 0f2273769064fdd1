#version 150

// A unit quad (positions 0..1) covering the whole target.
in vec3 Position;
in vec2 UV0;

out vec2 texCoord0;

void main() {
    gl_Position = vec4(Position.xy * 2.0 - 1.0, 0.0, 1.0);
    texCoord0 = UV0;
}
