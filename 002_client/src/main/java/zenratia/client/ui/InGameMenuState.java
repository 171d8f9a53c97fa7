/*
 * Shows a modal "Game Menu" popup while enabled and builds a debug panel of live-editable world
 * and terrain settings. The state starts disabled, and enabling it centers the window and shows it
 * modally. Its buttons call resume, leaveWorld, settings and exit by method name. During
 * initialize the debug panel is bound to the world view, tree, point cloud and terrain states and
 * added to the settings state's debug panel. Each logical update of that panel refreshes three
 * triangle-count labels, and the "Terrain Level" editor goes through setTerrainLevel to switch
 * terrain states and view distances.
 */
package zenratia.client.ui;

import com.jme3.app.Application;
import com.jme3.app.state.BaseAppState;
import com.jme3.math.ColorRGBA;
import com.simsilica.lemur.ActionButton;
import com.simsilica.lemur.Axis;
import com.simsilica.lemur.CallMethodAction;
import com.simsilica.lemur.Container;
import com.simsilica.lemur.FillMode;
import com.simsilica.lemur.GuiGlobals;
import com.simsilica.lemur.Label;
import com.simsilica.lemur.component.SpringGridLayout;
import com.simsilica.lemur.core.VersionedReference;
import com.simsilica.lemur.props.PropertyPanel;
import com.simsilica.lemur.style.ElementId;
import com.simsilica.mworld.view.FarTerrainState;
import com.simsilica.mworld.view.FogSettings;
import com.simsilica.mworld.view.PointCloudState;
import com.simsilica.mworld.view.TerrainState;
import com.simsilica.mworld.view.TreeState;
import com.simsilica.state.BlackboardState;

import zenratia.client.GameSessionState;
import zenratia.client.GameSettingsState;
import zenratia.client.GuiState;
import zenratia.client.MainMenuState;
import zenratia.client.view.HudStatsState;
import zenratia.client.view.WorldViewState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InGameMenuState extends BaseAppState {

	static Logger log = LoggerFactory.getLogger(InGameMenuState.class);
	 
	private Container window;
	private Container inGameDebug;
	
	private Label farTerrainTriangleCountLabel;
	/**
	 * Polled by updateCounts, where update() is true only when the value has changed since the
	 * last check, so a label is reformatted only on change.
	 */
	private VersionedReference<Integer> farTerrainTriangleCount;
	private Label farFluidTriangleCountLabel;
	private VersionedReference<Integer> farFluidTriangleCount;
	private Label nearTriangleCountLabel;
	private VersionedReference<Integer> nearTriangleCount;
	
	/**
	 * Starts at 2, which matches the default branch of resetTerrainLevel, but within this class
	 * the level is applied only through setTerrainLevel, so this initial value is never applied
	 * here.
	 */
	private int terrainLevel = 2;
	
	public InGameMenuState() {
		// Starting disabled keeps the popup hidden when the state is attached, and BaseAppState
		// runs onEnable only once the state is enabled.
		setEnabled(false);
		}
				
	public void toggleEnabled() {
		setEnabled(!isEnabled());
		}
 
	protected void resume() {
		// Unlike settings, this does not call setEnabled and only fires the session trigger.
		getState(GameSessionState.class).trigger(GameSessionState.T_RETURN_TO_GAME);		
		} 
		
	protected void leaveWorld() {
		log.info("Leave world...");
		getState(MainMenuState.class).messagePopup("Notification", "Feature not yet implemented.");
		}
		
	protected void settings() {
		// Disabling first runs onDisable, which removes the modal window before the settings menu
		// is opened.
		setEnabled(false);
		getState(GameSessionState.class).trigger(GameSessionState.T_OPEN_SETTINGS_MENU);		
		}	
		
	protected void exit() {
		log.info("Exit.");
		getState(GameSessionState.class).exit();		
		} 
		
	@Override
	protected void initialize(Application app) {
	
		window = new Container();
		window.setLocalScale(1.5f);
		window.addChild(new Label("Game Menu", new ElementId("window.title")));
 
		Container menu = window.addChild(new Container());
		// The action finds the method by name, so renaming resume, leaveWorld, settings or exit
		// breaks its button, and only Exit gets an explicit caption.
		menu.addChild(new ActionButton(  new CallMethodAction(this, "resume") ));
		menu.addChild(new ActionButton(  new CallMethodAction(this, "leaveWorld") ));
		menu.addChild(new ActionButton(  new CallMethodAction(this, "settings") ));
		menu.addChild(new ActionButton(  new CallMethodAction("Exit Game", this, "exit") ));
		
		// Debug stuff
		inGameDebug = new Container(new SpringGridLayout(Axis.X, Axis.Y)) {
			public void updateLogicalState( float tpf ) {
				super.updateLogicalState(tpf);
				updateCounts();
				}
			};
		Container column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even))); 
		
		PropertyPanel general = column.addChild( new PropertyPanel(null) );
		// The true flag makes getState throw if the state is not attached, instead of returning
		// null.
		general.addBooleanProperty("Show Debug HUD", getState(HudStatsState.class, true), "enabled");
 		
 		// View radius
 		column.addChild(new Label("Blocks:"));
		PropertyPanel blockDebug = column.addChild( new PropertyPanel(null) );
		blockDebug.addBooleanProperty("Enabled", getState(WorldViewState.class, true), "enabled");
		// Viewing radius from 1 to 7 in steps of 1, which level 0 turns into a fog and clip
		// distance (radius 5 gives 5 * 32 = 160).
		blockDebug.addIntProperty("Clip", getState(WorldViewState.class, true), "viewRadius", 1, 7 , 1);
		blockDebug.addBooleanProperty("Smooth Lighting", getState(WorldViewState.class, true), "smoothLighting");		
		blockDebug.addBooleanProperty("View Mask Debug", getState(WorldViewState.class, true), "maskDebug");
				
 		// Vegetation
 		column.addChild(new Label("Level of Detail:"));
		PropertyPanel lodDebug = column.addChild( new PropertyPanel(null) );
		lodDebug.addBooleanProperty("Far Trees", getState(TreeState.class, true), "enabled");
		lodDebug.addBooleanProperty("Far Structures", getState(PointCloudState.class, true), "enabled");

		// Bound to this object's own property, so edits go through getTerrainLevel and
		// setTerrainLevel, limited to levels 0 to 2.
		lodDebug.addIntProperty("Terrain Level", this, "terrainLevel", 0, 2, 1);
		// These lookups pass no fail flag, and the next lines dereference the results, so both
		// terrain states must already be attached when this runs.
		TerrainState nearTerrain = getState(TerrainState.class); 
		FarTerrainState farTerrain = getState(FarTerrainState.class);
		farTerrainTriangleCount = farTerrain.getTerrainTriangleCount();
		farFluidTriangleCount = farTerrain.getFluidTriangleCount();
		nearTriangleCount = nearTerrain.getTriangleCount();
		
		column.addChild(new Label(""));
		
		column = inGameDebug.addChild(new Container(new SpringGridLayout(Axis.Y, Axis.X, FillMode.Last, FillMode.Even))); 
		column.addChild(new Label("Mid Terrain:"));
		
		PropertyPanel nearDebug = column.addChild( new PropertyPanel(null) );
		nearDebug.addBooleanProperty("Wire Frame", nearTerrain, "wireframe");			
		nearDebug.addIntProperty("Radials", nearTerrain, "radials", 90, 1440, 90);			
		nearDebug.addDoubleProperty("Ring Min. Step", nearTerrain, "minStep", 0.1, 5, 0.1);			
		nearDebug.addDoubleProperty("Ring Growth", nearTerrain, "growth", 0.1, 5, 0.1);			
		nearDebug.addFloatProperty("Horz. Limit", nearTerrain, "horizontalLimit", 0f, 1f, 0.001f);
		nearDebug.addFloatProperty("Vert. Limit", nearTerrain, "verticalLimit", 0f, 1f, 0.001f);
		nearDebug.getContainer().addChild(new Label("Mesh:"));
		// The column index 1 puts the count in the column beside its "Mesh:" caption, and the
		// returned label is kept so updateCounts can rewrite it.
		nearTriangleCountLabel = nearDebug.getContainer().addChild(new Label(String.format("%,d tris", nearTriangleCount.get())), 1);
 	
		column.addChild(new Label("Far Terrain:"));
		
		PropertyPanel farDebug = column.addChild( new PropertyPanel(null) );
		farDebug.addBooleanProperty("Wire Frame", farTerrain, "wireframe");			
		farDebug.addIntProperty("Radials", farTerrain, "radials", 90, 1440, 90);			
		farDebug.addDoubleProperty("Ring Min. Step", farTerrain, "minStep", 0.1, 5, 0.1);			
		farDebug.addDoubleProperty("Ring Growth", farTerrain, "growth", 0.1, 5, 0.1);			
		farDebug.addFloatProperty("Horz. Limit", farTerrain, "horizontalLimit", 0f, 1f, 0.001f);
		farDebug.addFloatProperty("Vert. Limit", farTerrain, "verticalLimit", 0f, 1f, 0.001f);
		farDebug.getContainer().addChild(new Label("Terrain mesh:"));
		farTerrainTriangleCountLabel = farDebug.getContainer().addChild(new Label(String.format("%,d tris", farTerrainTriangleCount.get())), 1);
		farDebug.getContainer().addChild(new Label("Fluid mesh:"));
		farFluidTriangleCountLabel = farDebug.getContainer().addChild(new Label(String.format("%,d tris", farFluidTriangleCount.get())), 1);
 		column.addChild(new Label(""));
		
		// Added into the settings state's panel rather than this window, and cleanup removes it
		// from the same panel.
		getState(GameSettingsState.class).getDebugPanel().addChild(inGameDebug);
	
		}
	
	public void setTerrainLevel( int level ) {
		// Reselecting the current level returns early, so the terrain states and distances are not
		// reapplied.
		if( terrainLevel == level )
			return;
		terrainLevel = level;
		resetTerrainLevel();
		} 
	
	public int getTerrainLevel() {
		return terrainLevel;
		} 
	
	protected void resetTerrainLevel() {
		// The blackboard's FogSettings is dereferenced without a check, so it must be present
		// before the level changes.
		FogSettings fogSettings = getState(BlackboardState.class).get(FogSettings.class);	
		// Level 0 disables both terrain states and uses the block radius times 32 (radius 7 gives
		// 224). Level 1 keeps only the near terrain at 16 * 32 = 512. Level 2, or any other value,
		// enables both at 96 * 32 = 3072.
		switch( terrainLevel ) {
			case 0:
				getState(FarTerrainState.class).setEnabled(false);
				getState(TerrainState.class).setEnabled(false);
				fogSettings.setFogDistance(getState(WorldViewState.class, true).getViewRadius() * 32);
				getState(PointCloudState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius() * 32);
				getState(TreeState.class).setClipDistance(getState(WorldViewState.class, true).getViewRadius() * 32);
				break;
			case 1: 				
				getState(FarTerrainState.class).setEnabled(false);
				getState(TerrainState.class).setEnabled(true);
				fogSettings.setFogDistance(16 * 32);
				getState(PointCloudState.class).setClipDistance(16 * 32);
				getState(TreeState.class).setClipDistance(16 * 32);
				break;
			default:
				getState(TerrainState.class).setEnabled(true);
				getState(FarTerrainState.class).setEnabled(true);
				fogSettings.setFogDistance(96 * 32);
				getState(PointCloudState.class).setClipDistance(96 * 32);
				getState(TreeState.class).setClipDistance(96 * 32);
				break;	
			}
				
		} 
	
	protected void updateCounts() {
		// Update the counts for the meshes
		if( farTerrainTriangleCount.update() ) {
 			farTerrainTriangleCountLabel.setText(String.format("%,d tris", farTerrainTriangleCount.get()));
			}
		if( farFluidTriangleCount.update() ) {
 			farFluidTriangleCountLabel.setText(String.format("%,d tris", farFluidTriangleCount.get()));
			}
		if( nearTriangleCount.update() ) {
 			nearTriangleCountLabel.setText(String.format("%,d tris", nearTriangleCount.get()));
			}
		}
	
	@Override
	protected void cleanup(Application app) {
		// Pairs with the addChild at the end of initialize.
		getState(GameSettingsState.class).getDebugPanel().removeChild(inGameDebug); 		
 		}
 		
	@Override
	protected void onEnable() {
		// Enqueued to run on a later update pass rather than inside onEnable, so the window is
		// centered and then shown over a 75% black overlay.
		getApplication().enqueue(() -> {
			getState(GuiState.class).center(window);
			GuiGlobals.getInstance().getPopupState().showModalPopup( window, new ColorRGBA(0,0,0,0.75f ));
			});		
		
		}
		 
	public void update( float tpf ) {
		}
 
	@Override
	protected void onDisable() {
		// Both the settings path and any external setEnabled(false) close the menu through this
		// removal.
		window.removeFromParent();
		}
}
