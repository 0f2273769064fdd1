#version 150

// One pass of a separable Gaussian blur along Direction (uv per tap).
uniform sampler2D Sampler0;
uniform vec2 Direction;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 sum = texture(Sampler0, texCoord0) * 0.2270270;
    sum += texture(Sampler0, texCoord0 + Direction * 1.3846154) * 0.3162162;
    sum += texture(Sampler0, texCoord0 - Direction * 1.3846154) * 0.3162162;
    sum += texture(Sampler0, texCoord0 + Direction * 3.2307692) * 0.0702703;
    sum += texture(Sampler0, texCoord0 - Direction * 3.2307692) * 0.0702703;
    fragColor = sum;
}
