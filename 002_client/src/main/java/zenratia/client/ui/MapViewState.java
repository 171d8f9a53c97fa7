package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.material.RenderState;
import com.jme3.math.ColorRGBA;
import com.jme3.math.Quaternion;
import com.jme3.math.Vector2f;
import com.jme3.math.Vector3f;
import com.jme3.scene.Geometry;
import com.jme3.scene.Node;
import com.jme3.scene.shape.Quad;
import com.jme3.texture.Texture;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Name;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.BorderLayout;
import com.simsilica.lemur.component.QuadBackgroundComponent;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.view.FarTerrainState;

import zenratia.client.GuiState;
import zenratia.client.net.ConnectionState;
import zenratia.client.view.AvatarState;
import zenratia.net.AccountSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Displays a map of the world around the player, with a marker
 *  showing the player's facing direction.
 *
 *  Map screen registered as a "Map" submenu of the player menu; it is disabled until that menu
 *  enables it.
 */
public class MapViewState extends BaseAppState {
	
	static Logger log = LoggerFactory.getLogger(MapViewState.class);

	private EntityData ed;
	
	private Container mapContainer;
	private Container left, right;
	private Label map;
	private MapComponent mapComponent;
	 	
	// For showing a marker on the character's location: 
	private Node playerMarker;
	
	private VersionedReference<Vec3d> posRef;
	private VersionedReference<Quatd> orientRef;

 	public MapViewState() {   			
		setEnabled(false);
		}
 
	public Container getMap() {
 		return mapContainer;
		}	
  	 	
	@Override
	protected void initialize(Application app) {
		
		// The connection and player menu states must already be attached, since the required
		// lookup fails if they are missing.
		this.ed = getState(ConnectionState.class, true).getEntityData();
		getState(PlayerMenuState.class, true).addSubmenu( "Map", this );
		
		mapContainer = new Container(new BorderLayout()); 	 	 		
 	 		
 		left = mapContainer.addChild(new Container(), BorderLayout.Position.West);
 		right = mapContainer.addChild(new Container(), BorderLayout.Position.East);
 		 
 		// Very little map stuff right now
 		Texture terrain = getState(FarTerrainState.class, true).getFarTerrainTexture();
		Texture fluid = getState(FarTerrainState.class, true).getFarFluidTexture();
		
		map = mapContainer.addChild(new Label(""), BorderLayout.Position.Center);
		
		// Put a "paper" texture on the background
		Texture paper = app.getAssetManager().loadTexture("Textures/sand.jpg");
 		map.setBackground(new QuadBackgroundComponent(paper));
 
 		// The map itself is a separate foreground component; the
 		// background is managed on its own.
 		mapComponent = new MapComponent(app.getAssetManager(), terrain, fluid);
 		map.setIcon(mapComponent);
 		
 		AccountSession account = getState(ConnectionState.class, true).getService(AccountSession.class);
 		EntityId worldEntity = account.getWorldEntity();
 		// Assumes the world entity has a Name component; if it does not, name.getName() below
 		// throws.
 		Name name = ed.getComponent(worldEntity, Name.class);
 		
 		// Enough for debugging
 		left.addChild(new Label("TBD"));
  		right.addChild(new Label("World:" + name.getName()));
 				
		// Create linked values for tracking the player
 		posRef = getState(AvatarState.class).createPositionReference();
 		orientRef = getState(AvatarState.class).createOrientationReference();

		// Create the player marker
 		playerMarker = new Node();
		Quad quad = new Quad(64, 64);
 		Geometry geom = new Geometry("marker", quad);
 		geom.setLocalScale(0.15f);
 		Texture arrow = app.getAssetManager().loadTexture("Interface/arrow-right.png");
 		geom.setMaterial( GuiGlobals.getInstance().createMaterial(arrow, false).getMaterial() );
 		geom.getMaterial().getAdditionalRenderState().setBlendMode(RenderState.BlendMode.Alpha);
 		geom.getMaterial().setColor("Color", new ColorRGBA(0.75f, 0.1f, 0.1f, 0.75f));
 		geom.center();
 		playerMarker.attachChild(geom);
 		// This place is only for the start; updatePlayerMarker moves the marker to the map center
 		// once the map has a size.
 		playerMarker.setLocalTranslation(100, -100, 10);
 		map.attachChild(playerMarker);
 		
 		// Calculate the initial overall size
 		Vector2f guiSize = getState(GuiState.class).getGuiSize();
 		
 		// Simple scale for overall GUI
 		float scale = 1.5f;
 		mapContainer.setLocalScale(scale); 
 		// Map side is 90% of the screen height in unscaled units, for example 1080 * 0.9 / 1.5 =
 		// 648.
 		float mapSize = guiSize.y * 0.9f / scale;
		map.setPreferredSize(new Vector3f(mapSize, mapSize, 1)); 
		
		float maxWidth = guiSize.x * 0.8f;
		float maxHeight = guiSize.y * 0.9f;
		float minWidth = guiSize.x * 0.7f;
		float minHeight = guiSize.y * 0.9f;
		
  		Vector3f pref = mapContainer.getPreferredSize();
		// Adjust for local scale
		pref = pref.mult(scale);
 		float xDelta = 0;
		float yDelta = 0;
		if( pref.x > maxWidth ) {
			// Need to adjust it
 			xDelta = pref.x - maxWidth;
			}
		if( pref.y > maxHeight ) {
 			yDelta = pref.y - maxHeight;
			}	
		// Shrinks by the larger overflow so both limits are met. The square map side is cut by
		// that overflow divided by the scale.
		float sizeDelta = Math.max(xDelta, yDelta);		
		if( sizeDelta > 0 ) {
	 		mapSize -= sizeDelta / scale;
			map.setPreferredSize(new Vector3f(mapSize, mapSize, 1)); 	
			}
 		 	
		}
	
	@Override
	protected void cleanup(Application app) {
		}
 		
	@Override
	protected void onEnable() {
		log.info("onEnable()");
		getState(GuiState.class).center(mapContainer);
		// Raises the container on z so it draws above other GUI after centering.
		mapContainer.move(0, 0, 10);
 		getState(GuiState.class).getGuiRoot().attachChild(mapContainer);
		}
		
	@Override
	protected void onDisable() {
		log.info("onDisable()");
		mapContainer.removeFromParent();
		}
 
	public void update( float tpf ) {
		// The marker is only placed again when orientation changes, so it stays at its start place
		// until the first orientation update.
		if( orientRef.update() ) {
			updatePlayerMarker();
			}
		if( posRef.update() ) {
			updateTextureOffset(posRef.get());
			}
		}
	
	protected void updateTextureOffset( Vec3d pos ) {
 		// Find the origin of the current map tile
 		TileId tile = TileId.fromWorld(pos.x, pos.z);
  		Vec3d offset = pos.subtract(tile.getWorld(null).toVec3d());
 
 		// Convert the block offset into a fraction of the texture
 		double x = offset.x / 16384.0;
 		double z = offset.z / 16384.0;
 		
 		// Shift back by half a texture tile
 		double remainder = 1/32.0;
 		x -= remainder;
 		z -= remainder;
 				
 		mapComponent.setTextureOffset(x, z);
 		}

	protected void updatePlayerMarker() {
		Vector3f size = map.getSize();
		if( size.y > 0 ) {
 			float center = size.y * 0.5f;
			playerMarker.setLocalTranslation(center, -center, 10);
			}
		
		// Update the player marker rotation 
		Quatd orient = orientRef.get();
		Vec3d dir = orient.mult(Vec3d.UNIT_Z);
		// The negated z makes world +z point down on screen, so angle 0 faces +x and the
		// right-pointing arrow texture needs no extra rotation.
		double rads = Math.atan2(-dir.z, dir.x);
		playerMarker.setLocalRotation(new Quaternion().fromAngles(0, 0, (float)rads));		
		}
}
