#import "Common/ShaderLib/GLSLCompat.glsllib"

#ifdef TERRAIN_MAP
uniform sampler2D m_TerrainMap;
#endif
#ifdef FLUID_MAP
uniform sampler2D m_FluidMap;
#endif
#ifdef TEXTURE_OFFSET
uniform vec2 m_TextureOffset;
#endif
#ifdef DISCARD_ALPHA
uniform float m_AlphaDiscardThreshold;
#endif
#ifdef HAS_COLOR
uniform vec4 m_Color;
#endif

varying vec2 texCoord;

void main() {
    // Image rows run with world +z, which is down on the map
    vec2 uv = vec2(texCoord.x, 1.0 - texCoord.y);
    #ifdef TEXTURE_OFFSET
    uv += m_TextureOffset;
    #endif

    vec4 color = vec4(1.0);
    #ifdef TERRAIN_MAP
    color = texture2D(m_TerrainMap, uv);
    #endif

    // Water is drawn over the terrain wherever the fluid map has any alpha
    #ifdef FLUID_MAP
    vec4 fluid = texture2D(m_FluidMap, uv);
    if( fluid.a > 0.0 ) {
        color.rgb = mix(color.rgb, fluid.rgb, fluid.a);
    }
    #endif

    #ifdef HAS_COLOR
    color *= m_Color;
    #endif

    #ifdef DISCARD_ALPHA
    if( color.a < m_AlphaDiscardThreshold ) {
        discard;
    }
    #endif

    gl_FragColor = color;
}
