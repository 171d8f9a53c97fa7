/*
 * Draws a square, textured map quad inside a Lemur GUI element using a "MatDefs/Map.j3md" material
 * fed with terrain and fluid textures and a texture offset. The geometry and material are built
 * lazily on the first reshape through refreshBackground. Setters called before then only store
 * their values, which createMaterial applies. Each reshape takes a square as tall as the given
 * size from the element's top-left and shrinks the remaining size. Attach and detach move the kept
 * geometry on and off the node.
 */
package zenratia.client.ui;

import com.jme3.asset.AssetManager;
import com.jme3.material.Material;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.VertexBuffer;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.lemur.component.AbstractGuiComponent;
import com.simsilica.lemur.component.ColoredComponent;
import com.simsilica.lemur.core.GuiControl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  A GUI component that renders the terrain and fluid map textures
 *  on a square quad with an adjustable texture offset.
 */
public class MapComponent extends AbstractGuiComponent implements ColoredComponent {

    static Logger log = LoggerFactory.getLogger(MapComponent.class);
    
    private AssetManager assets;
    private Texture mapTexture;
    private Texture fluidTexture;
        
    /**
     * setTextureOffset changes this same vector in place, and the material receives it only once,
     * in createMaterial.
     */
    private Vector2f textureOffset = new Vector2f();
    
    private Geometry geometry;
    private Material material;
 
    private ColorRGBA color;
    private float alpha;
    
    public MapComponent( AssetManager assets, Texture mapTexture, Texture fluidTexture ) {
        this.assets = assets;
        this.mapTexture = mapTexture;
        this.fluidTexture = fluidTexture;
        }
 
    @Override
    public void attach( GuiControl parent ) {
        super.attach(parent);
        // Before the first reshape no geometry exists, so only later attaches re-add it.
        if( geometry != null ) {
            getNode().attachChild(geometry);
            }
        }    
        
    /**
     * The geometry is only detached here and kept, and attach puts it back.
     */
    @Override   
    public void detach( GuiControl parent ) {
        if( geometry != null ) {
            getNode().detachChild(geometry);
            }
        super.detach(parent);
        }
        
    @Override
    public void setColor( ColorRGBA newColor ) {
        this.color = newColor;
        // Unlike setAlpha, there is no equality check, so the color is reapplied on every call.
        resetColor();
        }
        
    /**
     * Does nothing until the material exists. createMaterial calls this again when a color or
     * alpha was set before.
     */
    protected void resetColor() { 
        if( material == null ) {
            return;
            }
            
        // At alpha 1 or above the stored color is used as is. Otherwise a clone is scaled so the
        // caller's color is not altered (color alpha 0.8 with alpha 0.5 gives 0.4). A null color
        // falls back to white.
        if( alpha >= 1 ) {
            material.setColor("Color", color);
        } else {
            ColorRGBA c = color != null ? color.clone() : ColorRGBA.White.clone();
            c.a *= alpha;            
            material.setColor("Color", c);
            }
        }    
     
    @Override
    public ColorRGBA getColor() {
        return color;
        }

    @Override
    public void setAlpha( float newAlpha ) {
        // An unchanged alpha skips recomputing the material color.
        if( this.alpha == newAlpha ) {
            return;
            }
        this.alpha = newAlpha;
        resetColor();
        }

    @Override
    public float getAlpha() {
        return alpha;
        }
        
    public void setMapTexture( Texture mapTexture ) {
        // Compared by identity. Without a material the texture is only stored and is set later by
        // createMaterial.
        if( this.mapTexture == mapTexture ) {
            return;
            }
        this.mapTexture = mapTexture;
        if( material != null ) {
            material.setTexture("TerrainMap", mapTexture);
            }
        }
        
    public Texture getMapTexture() {
        return mapTexture;
        }       

    public void setFluidTexture( Texture fluidTexture ) {
        if( this.fluidTexture == fluidTexture ) {
            return;
            }
        this.fluidTexture = fluidTexture;
        if( material != null ) {
            material.setTexture("FluidMap", fluidTexture);
            }
        }
        
    public Texture getFluidTexture() {
        return fluidTexture;
        }       

    public void setTextureOffset( double x, double y ) {
        // The doubles are narrowed to float.
        textureOffset.set((float)x, (float)y);
        }

    public Vector2f getTextureOffset() {
        return textureOffset;
        }
    
    /**
     * Leaves the size untouched, so this component adds nothing to the preferred size.
     */
    @Override    
    public void calculatePreferredSize( Vector3f size ) {
        }

    @Override
    public void reshape( Vector3f pos, Vector3f size ) {
        // The square's side is the given height, so a size of (300, 200) gives a 200 by 200 quad.
        refreshBackground(size.y);
        
        // Now we need to position it 
        geometry.setLocalTranslation(pos.x, pos.y - size.y, pos.z);
        // Consumes the square for later components: (300, 200) becomes (100, 0).
        size.x -= size.y;
        size.y -= size.y;
        }

    protected void createMaterial() {
        // Loaded on demand from the asset path, so the material definition must be available to
        // the asset manager.
        material = new Material(assets, "MatDefs/Map.j3md");
        if( mapTexture != null ) {
            material.setTexture("TerrainMap", mapTexture);
            }
        if( fluidTexture != null ) {
            material.setTexture("FluidMap", fluidTexture);
            }
        material.setVector2("TextureOffset", textureOffset);
        material.getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
        material.setFloat("AlphaDiscardThreshold", 0.1f);
        // Applies a color or alpha that was set before the material existed
        if( color != null || alpha != 0 ) {
            resetColor();
            }
        }
 
    protected void refreshBackground( float size ) { 
        log.info("refreshBackground(" + size + ")");
        
        // The first call builds the quad, geometry and material, and later calls only resize the
        // quad.
        if( geometry == null ) {
 
            Quad q = new Quad(size, size);
            
            // Texture coordinates skip one tile on the left and bottom
            // and are inset by half a tile on every edge.
            float tile = 1f / 16; 
            // With tile = 1/16, in = 1/32, so u runs from 3/32 to 31/32 and v from 1/32 to 29/32, a
            // 28/32 window.
            float in = tile * 0.5f;          
            // Pairs follow the quad's vertex order: bottom-left, bottom-right, top-right,
            // top-left.
            float textureCoords[] = new float[8];
            textureCoords[0] = tile + in; 
            textureCoords[1] = in;

            textureCoords[2] = 1 - in; 
            textureCoords[3] = in;
            
            textureCoords[4] = 1 - in; 
            textureCoords[5] = 1-tile-in;
            
            textureCoords[6] = tile + in;
            textureCoords[7] = 1-tile-in;
                                                
            q.setBuffer(VertexBuffer.Type.TexCoord, 2, textureCoords);
 
            geometry = new Geometry("map", q);            
             
            // Reuses an existing material, otherwise creates it with the stored textures, offset
            // and color.
            if( material == null ) {
                createMaterial();
                }
            geometry.setMaterial(material);

            getNode().attachChild(geometry);        
            
        } else {
            Quad q = (Quad)geometry.getMesh();
            // Resizes only when the height differs, and clears collision data cached for the old
            // dimensions.
            if( size != q.getWidth() || size != q.getHeight() ) {
                q.updateGeometry(size, size);
                q.clearCollisionData();
                }
            }
    } 
}
