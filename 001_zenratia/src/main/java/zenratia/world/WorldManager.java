/*
 * Builds and owns one generated voxel world described by a WorldInfo. initialize derives a fractal
 * from the seed, opens an entity store if none was passed in, and fills in a missing spawn point
 * and world entity. It then syncs the world's block and fluid type sets with the bundled global
 * sets, and wires tile layers and column processors into column storage. The column storage is
 * wrapped by a mask post processor, which the PhysicalWorld reads, and then by lighting
 * processors, which the DefaultWorld reads through an observable adapter. Most getters return null
 * until initialize runs, which loadWorld and createWorld do, and close releases what initialize
 * built.
 */
package zenratia.world;

import com.simsilica.es.ComponentFilter;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.es.ObservableEntityData;
import com.simsilica.es.sql.SqlEntityData;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mblock.FluidTypeIndex;
import com.simsilica.mblock.IntCombiner;
import com.simsilica.mblock.MaskUtils;
import com.simsilica.mblock.db.CellArrayStorage;
import com.simsilica.mblock.io.BlockTypeData;
import com.simsilica.mblock.io.FluidTypeData;
import com.simsilica.mworld.CellGenType;
import com.simsilica.mworld.ColumnData;
import com.simsilica.mworld.ColumnId;
import com.simsilica.mworld.TileId;
import com.simsilica.mworld.World;
import com.simsilica.mworld.base.DefaultWorld;
import com.simsilica.mworld.db.ColumnDb;
import com.simsilica.mworld.db.ColumnPostProcessor;
import com.simsilica.mworld.db.DefaultCellArrayStorage;
import com.simsilica.mworld.db.GeneratedColumnDb;
import com.simsilica.mworld.db.InitialSunlightProcessor;
import com.simsilica.mworld.db.InternalLightingProcessor;
import com.simsilica.mworld.db.LightingPostProcessor;
import com.simsilica.mworld.db.MaskPostProcessor;
import com.simsilica.mworld.db.ObservableColumnDb;
import com.simsilica.mworld.db.ObservableColumnDbAdapter;
import com.simsilica.mworld.db.PostProcColumnDb;
import com.simsilica.mworld.io.ObjectProtocol;
import com.simsilica.mworld.tile.ColumnStates;
import com.simsilica.mworld.tile.Resolution;
import com.simsilica.mworld.tile.TerrainImageDb;
import com.simsilica.mworld.tile.TerrainImageManager;
import com.simsilica.mworld.tile.TerrainImageType;
import com.simsilica.mworld.tile.TerrainTypeFunction;
import com.simsilica.mworld.tile.Tile;
import com.simsilica.mworld.tile.TileBasedColumnGenerator;
import com.simsilica.mworld.tile.TileColumnProcessor;
import com.simsilica.mworld.tile.TileFunction;
import com.simsilica.mworld.tile.TileManager;
import com.simsilica.mworld.tile.insert.ApplyInsertsFunction;
import com.simsilica.mworld.tile.insert.InsertColumnProcessor;
import com.simsilica.mworld.tile.insert.InsertLayer;
import com.simsilica.mworld.tile.insert.InsertLayerDb;
import com.simsilica.mworld.tile.insert.InsertLayerProtocol;
import com.simsilica.mworld.tile.morph.ApplyMorphologyFunction;
import com.simsilica.mworld.tile.morph.BoxFill;
import com.simsilica.mworld.tile.morph.BoxFillProtocol;
import com.simsilica.mworld.tile.morph.MorphologyColumnProcessor;
import com.simsilica.mworld.tile.morph.MorphologyLayerDb;
import com.simsilica.mworld.tile.morph.MorphologyLayerProtocol;
import com.simsilica.mworld.tile.morph.SphereFill;
import com.simsilica.mworld.tile.morph.SphereFillProtocol;
import com.simsilica.mworld.tile.pc.PointCloudManager;
import com.simsilica.mworld.tile.tree.TreeColumnProcessor;
import com.simsilica.mworld.tile.tree.TreeLayerDb;
import com.simsilica.mworld.tile.tree.TreeLayerProtocol;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Random;
import java.util.function.Function;

import javax.imageio.ImageIO;

import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;
import zenratia.world.river.RiverSection;
import zenratia.world.river.RiverSectionProtocol;
import zenratia.world.river.RiverTileFunction;
import zenratia.world.town.TestBlockRegistry;
import zenratia.world.town.TownTestTileFunction;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldManager {

    static Logger log = LoggerFactory.getLogger(WorldManager.class);

    private WorldInfo info;
    private WorldFractal worldFractal;
    private DefaultWorld world;
    private TileManager tileManager;
    private TreeLayerDb treeDb;
    private MorphologyLayerDb morphDb;
    private InsertLayerDb insertDb;

    private ObservableEntityData entityData;
    /**
     * Set only when initialize creates its own SqlEntityData, so a store passed to the constructor
     * is left open by close.
     */
    private boolean closeEntityData;
    /**
     * Column storage with only mask post processing applied. It is shared with physWorld, which
     * therefore never sees the lighting wrappers added after it.
     */
    private ColumnDb rawColDb;
    private PhysicalWorld physWorld;
    private CellArrayStorage cellArrayDb;

    /**
     * With null entity data, initialize later opens an SQL entity store from the world's
     * "entities" file.
     */
    public WorldManager( WorldInfo info ) {
        this(info, null);
    }

    /**
     * Only stores its arguments. Every world structure is built in initialize, so getWorld,
     * getPhysicalWorld and getCellArrayStorage return null before it runs.
     */
    public WorldManager( WorldInfo info, ObservableEntityData entityData ) {
        this.info = info;
        this.entityData = entityData;
    }

    public WorldInfo getInfo() {
        return info;
    }

    public World getWorld() {
        return world;
    }

    public World getPhysicalWorld() {
        return physWorld;
    }

    /**
     * The id is stored in WorldInfo as a nullable long, and it stays null until initialize creates
     * the world entity.
     */
    public EntityId getWorldEntity() {
        Long id = info.getWorldEntity();
        return id == null ? null : new EntityId(id.longValue());
    }

    public CellArrayStorage getCellArrayStorage() {
        return cellArrayDb;
    }

    /**
     * Rounds the fractal height to the nearest block and moves a result of 0 up to 1. For example,
     * 0.4 and -0.5 both round to 0 and return 1, while 63.7 returns 64 and -0.6 returns -1.
     * worldFractal is assigned in initialize, so this needs initialize first.
     */
    public int getElevation( int x, int z ) {
        double elevation = worldFractal.getElevation(x, z);

        int e = (int)Math.round(elevation);

        // Until we can seriously re-think what happens when
        // a block is at world coordinate 0, 0, 0, we have
        // to make sure that that isn't the resulting block :P
        if( e == 0 )
            e = 1;

        return e;
    }

    public ObservableEntityData getEntityData() {
        return entityData;
    }

    /**
     * Matches entities whose Name component has a name field equal to the argument, and asks the
     * entity store for one of them.
     */
    public EntityId findNamedEntity( String name ) {
        ComponentFilter<Name> filter = Filters.fieldEquals(Name.class, "name", name);
        return entityData.findEntity(filter, Name.class);
    }

    /**
     * Returns null when the entity has no Name component.
     */
    public String getName( EntityId entity ) {
        Name name = entityData.getComponent(entity, Name.class);
        return name == null ? null : name.getName();
    }

    /**
     * Steps depend on earlier ones. The fractal must exist before spawn search and elevation, and
     * the entity store before the world entity. The type indexes must be loaded before the
     * findType lookups, and the spawn point must be set before the town tile function reads it.
     * Each first-time value is persisted with WorldLibrary.store.
     */
    protected void initialize() {

        worldFractal = WorldFractalFactory.createSample(info.getSeed());
        // A missing hash is recorded for this world. A mismatch only logs a warning and loading
        // continues with the current fractal.
        if( info.getFractalHash() == null ) {
            log.info("Resetting fractal hash...");
            info.setFractalHash(worldFractal.getFractalHash());
            WorldLibrary.store(info);
        } else {
            log.info("Checking fractal hash...");
            if( info.getFractalHash().longValue() != worldFractal.getFractalHash() ) {
                log.warn("Current world fractal does not match stored world data.");
            }
        }

        if( entityData == null ) {
            try {
                log.info("DB URI:" + info.getFile("entities").toURI().toString());
                this.entityData = new SqlEntityData(info.getFile("entities"), 1000);
                this.closeEntityData = true;
            } catch( Exception e ) {
                throw new RuntimeException("Error starting entity database", e);
            }
        }

        // Only the x and z from findSpawn are kept. y is replaced with the rounded surface height
        // plus one, so an elevation of 63.7 gives y = 65, one block above the surface block at 64.
        if( info.getSpawnPoint() == null ) {
            log.warn("World is missing spawn location:" + info);
            Vec3d spawn = WorldUtils.findSpawn(worldFractal);
            log.info("Calculated spawn:" + spawn);
            spawn.y = getElevation((int)spawn.x, (int)spawn.z);
            spawn.y += 1;

            info.setSpawnPoint(spawn);
            WorldLibrary.store(info);
        }

        // Runs once per world, when no world entity id is stored yet.
        if( info.getWorldEntity() == null ) {
            // Generate a world start time between 400 years and 500 years
            Random rand = new Random(info.getSeed());
            // Random is seeded with the world seed, so the same seed always gets the same age.
            // nextInt(100) yields 0..99, so the age is 400 to 499 years with zero months.
            int worldYears = 400 + rand.nextInt(100);
            int months = 0;
            WorldTime wt = new WorldTime(worldYears, months, 0);
            log.info("Generating world time offset:" + wt.asFullString() + "  realNanos:" + wt.getRealTimeNanos());

            EntityId worldEntity = entityData.createEntity();
            entityData.setComponent(worldEntity, new WorldAge(wt.getRealTimeNanos()));
            entityData.setComponent(worldEntity, new Name(info.getName()));
            entityData.setComponent(worldEntity, new WorldSeed(info.getSeed()));
            info.setWorldEntity(worldEntity.getId());
            WorldLibrary.store(info);
        }

        // There are three cases. With no local set, the global set is copied and marked changed.
        // With a local set and a stored snapshot of the last global, the result of comparing that
        // snapshot to the current global decides. With no snapshot, the global is assumed to have
        // changed. Files are rewritten only when the set changed.
        try {
            // Check to see if there is a master bset file or not
            BlockTypeData global = BlockTypeData.load("/blocks.bset");
            if( global == null ) {
                throw new RuntimeException("No base blockset data found for resource: blocks.bset");
            }

            boolean changed = false;
            File bsetFile = info.getFile("blocks.bset");
            File lastBsetFile = info.getFile("last-global-blocks.bset");
            BlockTypeData local = BlockTypeData.load(bsetFile);
            if( local == null ) {
                log.info("Initializing world blockset file.");
                local = global;
                changed = true;
            } else {
                log.info("Checking for blockset upgrades.");

                BlockTypeData lastGlobal = BlockTypeData.load(lastBsetFile);
                if( lastGlobal != null ) {
                    log.info("Comparing global blockset snapshot...");
                    // The snapshot is updated here only as a comparison, and its return value
                    // becomes the change flag. Only the local set is upgraded below.
                    changed = lastGlobal.update(global);
                } else {
                    changed = true;
                }
                if( changed ) {
                    log.info("Upgrading local version to latest global...");
                    local.update(global);
                }
            }

            if( changed ) {
                // Then we need to store the local, the master as last-global,
                // and the index.
                log.info("Storing world blockset:" + bsetFile);
                BlockTypeData.store(local, bsetFile);

                log.info("Storing global blockset snapshot:" + lastBsetFile);
                BlockTypeData.store(global, lastBsetFile);

                File indexFile = info.getFile("block.index");
                log.info("Writing block.index:" + indexFile);
                // The index file is written from the local set, so it reflects the world's own
                // types after any upgrade.
                local.writeIndex(indexFile);
            }

            // Get the types synced up
            BlockTypeIndex.reset();
            BlockTypeIndex.initialize(local);
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world blockset", e);
        }

        // Uses the same three-case sync as the blockset above, applied to the fluid set and
        // FluidTypeIndex.
        try {
            // Check to see if there is a master fluid set file or not
            FluidTypeData global = FluidTypeData.load("/fluids.fset");
            if( global == null ) {
                throw new RuntimeException("No base fluidset data found for resource: fluids.fset");
            }

            boolean changed = false;
            File fsetFile = info.getFile("fluids.fset");
            File lastFsetFile = info.getFile("last-global-fluids.fset");
            FluidTypeData local = FluidTypeData.load(fsetFile);
            if( local == null ) {
                log.info("Initializing world fluidset file.");
                local = global;
                changed = true;
            } else {
                log.info("Checking for fluidset upgrades.");

                FluidTypeData lastGlobal = FluidTypeData.load(lastFsetFile);
                if( lastGlobal != null ) {
                    log.info("Comparing global fluidset snapshot...");
                    changed = lastGlobal.update(global);
                } else {
                    changed = true;
                }
                if( changed ) {
                    log.info("Upgrading local version to latest global...");
                    local.update(global);
                }
            }

            if( changed ) {
                // Then we need to store the local, the master as last-global,
                // and the index.
                log.info("Storing world fluidset:" + fsetFile);
                FluidTypeData.store(local, fsetFile);

                log.info("Storing global fluidset snapshot:" + lastFsetFile);
                FluidTypeData.store(global, lastFsetFile);

                File indexFile = info.getFile("fluid.index");
                log.info("Writing fluid.index:" + indexFile);
                local.writeIndex(indexFile);
            }

            // Get the types synced up
            FluidTypeIndex.reset();
            FluidTypeIndex.initialize(local);
        } catch( IOException e ) {
            throw new RuntimeException("Error initializing world fluidset", e);
        }

        // These ids are looked up after the index is initialized, and the anonymous functions
        // below capture them.
        int sandType = BlockTypeIndex.findType(new BlockName("sand", "cube"), 1);
        int dirtType = BlockTypeIndex.findType(new BlockName("dirt", "cube"), 1);
        int grassType = BlockTypeIndex.findType(new BlockName("grass", "cube"), 1);
        int stoneType = BlockTypeIndex.findType(new BlockName("stone", "cube"), 1);

        // This function is used when applying inserts to map
        // the block type to a terrain type.
        TerrainTypeFunction insertTypeFunction = new TerrainTypeFunction() {
                public int apply( int rawType, int blockType ) {
                    if( blockType == sandType )
                        return 0;
                    else if( blockType == dirtType )
                        return 1;
                    else if( blockType == grassType )
                        return 9;
                    else if( blockType == stoneType )
                        return 2;

                    return -1;
                }
            };

        final int TERRAIN_BITS = CellGenType.Terrain.getBits();

        // This function is used during terrain image generation
        // to map terrain blocks to terrain types.
        TerrainTypeFunction imageTypeFunction = new TerrainTypeFunction() {
                // A sand block whose raw type carries non-terrain generation bits still yields -1,
                // so only terrain-generated cells count in images.
                public int apply( int rawType, int blockType ) {
                    int typeBits = CellGenType.getTypeBits(rawType);
                    if( typeBits != TERRAIN_BITS )
                        return -1;

                    if( blockType == sandType )
                        return 0;
                    else if( blockType == dirtType )
                        return 1;
                    else if( blockType == grassType )
                        return 9;
                    else if( blockType == stoneType )
                        return 2;
                    return -1;
                }
            };

        // This combiner is used when applying inserts
        // to merge terrain types
        IntCombiner typeMerge = new IntCombiner() {
                // Worked cases. With type -1, the result is the base type of existing. A type
                // whose base type is 0 yields -2 whatever existed. A base type 1 with foliage
                // level 0 yields its own base type. A base type 1 with foliage keeps existing
                // unchanged. Any other type replaces existing.
                public int apply( int existing, int type ) {
                    if( type == -1 ) {
                        // If we have default then we just take the
                        // base type of what's already there.
                        return TerrainTypes.getBaseType(existing);
                    }

                    // Else base type 0 becomes a delete marker and
                    // base type 1 without foliage resets to its base type
                    int baseType = TerrainTypes.getBaseType(type);
                    if( baseType == 0 ) {
                        return -2;
                    } else if( baseType == 1 ) {
                        int foliage = TerrainTypes.getFoliageLevel(type);
                        if( foliage == 0 ) {
                            existing = TerrainTypes.getBaseType(type);
                        }
                        return existing;
                    }
                    return type;
                }
            };

        // This combiner is used during column generation
        // to merge inserted blocks
        IntCombiner blockMerge = new IntCombiner() {
                // Comparisons use the masked type ids, but raw values are returned, so the winning
                // cell keeps its own extra bits.
                public int apply( int rawExisting, int rawType ) {

                    int existing = MaskUtils.getType(rawExisting);
                    int type = MaskUtils.getType(rawType);

                    // Sand never replaces what is there
                    if( type == sandType ) {
                        return rawExisting;
                    }

                    // If existing is none then we replace it with anything
                    // that isn't sand, which was filtered above
                    if( existing == 0 ) {
                        return rawType;
                    }

                    // If the new type is empty then keep
                    // the existing
                    if( type == 0 ) {
                        return rawExisting;
                    }

                    // If the new type is dirt or grass then it only
                    // fills empty space.
                    if( type == dirtType || type == grassType ) {
                        if( existing == 0 ) {
                            return rawType;
                        }
                        return rawExisting;
                    }

                    // Otherwise it replaces whatever may be there
                    return rawType;
                }
            };

        // The terrain image store and the morph, insert and tree layer stores all share this
        // tile.db root.
        File tileRoot = info.getFile("tile.db");
        TerrainImageDb terrainImageDb = new TerrainImageDb(tileRoot);
        tileManager = new TileManager(terrainImageDb);
        // Added without a resolution argument, unlike the layer functions below.
        tileManager.addTileFunction(new FractalTerrainImageGenerator2(worldFractal));

        TestBlockRegistry blockRegistry = new TestBlockRegistry();

        // Create the morph layer storage
        morphDb = new MorphologyLayerDb(tileRoot, new MorphologyLayerProtocol());
        morphDb.getProtocol().registerProtocol(BoxFill.class, new BoxFillProtocol());
        morphDb.getProtocol().registerProtocol(SphereFill.class, new SphereFillProtocol());
        morphDb.getProtocol().registerProtocol(RiverSection.class, new RiverSectionProtocol());

        // Create the insert storage block
        insertDb = new InsertLayerDb(tileRoot, new InsertLayerProtocol());

        // Within this call the functions are listed as load stored morphs, add river sections,
        // then apply all morphs to the tile.
        tileManager.addTileFunction(Resolution.High,
                                    morphDb.getLoadFunction(), // load existing morphs
                                    new RiverTileFunction(), // add river morph changes
                                    new ApplyMorphologyFunction() // then apply all morph changes
                                    );
        // Uses the spawn point set earlier in initialize, so the test town is placed around spawn.
        tileManager.addTileFunction(Resolution.High,
                                    insertDb.getLoadFunction(), // load existing inserts
                                    new TownTestTileFunction(blockRegistry, info.getSpawnPoint()), // add spawn town
                                    new ApplyInsertsFunction(blockRegistry, insertTypeFunction, typeMerge)
                                    );

        // Tree generation tile function will be responsible for loading and saving
        // the tree entities.
        treeDb = new TreeLayerDb(tileRoot, new TreeLayerProtocol());
        tileManager.addTileFunction(Resolution.High,
                                    treeDb.getLoadFunction(),
                                    new TreeGenerator(worldFractal)
                                    );
        // The save functions are registered after the generators whose output they persist.
        tileManager.addTileFunction(Resolution.High,
                                    // Save out any trees that were created
                                    treeDb.getSaveFunction());                 

        // Save out any morphology that was created
        tileManager.addTileFunction(Resolution.High, morphDb.getSaveFunction());
        // Save out any inserts
        tileManager.addTileFunction(Resolution.High, insertDb.getSaveFunction());
        // Save out any newly generated image
        tileManager.addTileFunction(terrainImageDb.getSaveFunction());

        // The column data will be in a GeneratedColumnDb
        File worldDb = info.getFile("world.db");

        // The same 21 appears as the factor in the 32 * 21 passed to PhysicalWorld and
        // DefaultWorld.
        int leafCount = 21;
        // Columns are built from high-resolution tiles by the processors in the order given: base
        // terrain, morphology, inserts, then trees. The insert processor uses blockMerge to
        // combine blocks.
        Function<ColumnId, ColumnData> colGenerator
                = new TileBasedColumnGenerator(tileManager, leafCount, 
                        new BaseColumnProcessor(worldFractal, tileManager),
                        new MorphologyColumnProcessor(),
                        new InsertColumnProcessor(blockRegistry, blockMerge, null),
                        new TreeColumnProcessor()
                        );
        // Generated columns are kept in world.db, and colGenerator is supplied to build the column
        // data.
        ColumnDb cdb = new GeneratedColumnDb(worldDb, colGenerator);

        // Wrap the col db with post processors
        cdb = rawColDb = new PostProcColumnDb(cdb, new MaskPostProcessor());

        physWorld = new PhysicalWorld(rawColDb, 32 * 21);

        // Each lighting processor wraps the previous db, so colDb below sees mask, sunlight,
        // internal and general lighting processing.
        cdb = new PostProcColumnDb(cdb, new InitialSunlightProcessor());
        cdb = new PostProcColumnDb(cdb, new InternalLightingProcessor());
        cdb = new PostProcColumnDb(cdb, new LightingPostProcessor());

        // Need an observable version
        ObservableColumnDb colDb = new ObservableColumnDbAdapter(cdb);

        TerrainImageManager terrainImageManager = new TerrainImageManager(tileRoot, terrainImageDb, colDb, tileManager, imageTypeFunction);
        PointCloudManager pointCloudManager = new PointCloudManager(tileRoot, colDb, tileManager, terrainImageManager) {
        
            // For a tile, every active insert bin is marked dirty in the column states. If any bin
            // was newly dirtied, the high-resolution terrain image is requested again and true is
            // returned. The tile's InsertLayer is read directly, relying on the insert load
            // function registered above.
            protected boolean initializeStates( TileId id, ColumnStates states ) {

                boolean changed = false;

                // Check the insert layer and any that have data need to have
                // the terrain images marked as dirty.
                Tile tile = getTileManager().getTile(id, Resolution.High);
                InsertLayer inserts = tile.get(InsertLayer.class);
                if( WorldManager.log.isTraceEnabled() )
                    WorldManager.log.trace("PointCloud total active morph bins:" + inserts.getActiveBinIds().size());
                for( Short s : inserts.getActiveBinIds() ) {
                    if( states.markDirty(s) ) {
                        changed = true;
                    }
                }

                if( changed ) {
                    // The images aren't dirty, but the actual terrain is.
                    // Refresh so that any newly added points have had a chance
                    // to change the terrain image cell.
                    terrainImageManager.getTerrainImage(id, TerrainImageType.Terrain, Resolution.High);
                }

                return changed;
            }        
        };
        // Installs PointTypeMapping as the function that maps points to indexes.
        pointCloudManager.setPointIndexFunction(new PointTypeMapping());

        // Set up the blueprint database
        cellArrayDb = new DefaultCellArrayStorage(info.getFile("blueprints"));

        // The layer stores are initialized after all tile functions are registered and before the
        // world that uses them is created.
        treeDb.initialize();
        morphDb.initialize();
        insertDb.initialize();

        // Given the observable lit column db rather than rawColDb, so rendering-side readers see
        // lighting data.
        this.world = new DefaultWorld(colDb, tileManager, terrainImageManager, pointCloudManager, 32 * 21);
        world.initialize();
    }

    /**
     * The world is terminated before the layer stores it reads from. The SQL entity store is
     * closed only when initialize opened it.
     */
    public void close() {
        // Dereferences fields set in initialize, so it can only run after initialize.
        world.terminate();
        treeDb.terminate();
        morphDb.terminate();
        insertDb.terminate();
        if( closeEntityData ) {
            entityData.close();
        }
    }

    /**
     * Uses the constructor with no entity data, so the world opens its own SQL entity store and
     * close shuts it.
     */
    public static WorldManager loadWorld( WorldInfo info ) {
        WorldManager result = new WorldManager(info);
        result.initialize();
        return result;
    }

    /**
     * The world is initialized first, which guarantees a spawn point for the preview centre, and
     * WorldInfo is stored again at the end.
     */
    public static WorldManager createWorld( WorldInfo info ) {
        WorldManager result = new WorldManager(info);
        result.initialize();

        Vec3d spawn = info.getSpawnPoint();

        log.info("Generating preview image...");
        // 32 * 256 * 8 = 65536 world units on each side. The corner lies half of that, 32768,
        // before the spawn in x and z. For example, a spawn at (100, 65, 200) gives a corner at
        // (-32668, 65, -32568). Over 512 pixels, each pixel covers 128 units.
        double previewSize = 32 * 256 * 8;
        Vec3d corner = spawn.subtract(previewSize * 0.5, 0, previewSize * 0.5);
        BufferedImage image = WorldUtils.createMapImage(result.worldFractal, 512, corner.x, corner.z, previewSize);

        try {
            File imgFile = info.getFile("preview.png");
            ImageIO.write(image, "png", imgFile);
        } catch( IOException e ) {
            throw new RuntimeException("Error generating preview", e);
        }

        WorldLibrary.store(info);

        return result;
    }
}
