// Stand-in for an engine library that is not available: builds jME materials from the material set: one "name r g b a" per line.
package com.simsilica.mblock.config;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState.BlendMode;
import com.jme3.material.RenderState.FaceCullMode;
import com.jme3.math.ColorRGBA;
import com.simsilica.mblock.io.BlockTypeData;

public class MaterialRegistry {

    public static Map<String, Material> loadCompiledMaterials( AssetManager assets, InputStream in ) throws IOException {
        Map<String, Material> result = new LinkedHashMap<>();
        for( String line : BlockTypeData.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8)) ) {
            String[] p = line.split(" ");
            ColorRGBA color = new ColorRGBA(Float.parseFloat(p[1]), Float.parseFloat(p[2]),
                                            Float.parseFloat(p[3]), Float.parseFloat(p[4]));
            Material mat = new Material(assets, "Common/MatDefs/Misc/Unshaded.j3md");
            mat.setName(p[0]);
            mat.setBoolean("VertexColor", true);
            mat.setColor("Color", color);
            if( color.a < 1 ) {
                mat.getAdditionalRenderState().setBlendMode(BlendMode.Alpha);
                mat.getAdditionalRenderState().setFaceCullMode(FaceCullMode.Off);
            }
            result.put(p[0], mat);
        }
        return result;
    }
}
