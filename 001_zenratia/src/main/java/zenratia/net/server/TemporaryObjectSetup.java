/*
 * Registers the server's object types and the actions each one offers, so entities of a type can
 * respond to player interaction. setupTypes takes the world, type registry, entity data, a lookup
 * from shape name to CellArray and the collision system. Each action is an anonymous class that
 * captures these, reads or writes entity components, and keeps per-environment state in variables
 * such as selectedType, selectedBlueprint, draggedObject and draggedOffset. Some actions depend on
 * others having run first, for example dragStart before drag, or equip inside the ObjectTool's
 * Equip. The same look instance sits in every type's list, and equip is shared by BuildWand,
 * BaseItem, Axe, Sword and Book. Type variables such as description and manipulator are stored on
 * each registered type, and Look and Equip read them here.
 */
package zenratia.net.server;

import com.google.common.collect.Iterables;
import com.simsilica.action.AbstractObjectAction;
import com.simsilica.action.ActionContext;
import com.simsilica.action.ActionEnvironment;
import com.simsilica.action.ObjectAction;
import com.simsilica.action.ObjectType;
import com.simsilica.action.ObjectTypeRegistry;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.es.ComponentFilter;
import com.simsilica.es.CreatedBy;
import com.simsilica.es.EntityComponent;
import com.simsilica.es.EntityData;
import com.simsilica.es.EntityId;
import com.simsilica.es.Filters;
import com.simsilica.es.Name;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mathd.Rayd;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.phys.MBlockCollisionSystem;
import com.simsilica.mworld.BlockIterator;
import com.simsilica.mworld.World;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Function;
import java.util.regex.Matcher;

import zenratia.GameConstants;
import zenratia.es.BlueprintInfo;
import zenratia.es.BlueprintSource;
import zenratia.es.ContainedIn;
import zenratia.es.Holding;
import zenratia.es.ObjectFocus;
import zenratia.es.ObjectName;
import zenratia.sim.Activator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemporaryObjectSetup {

    /**
     * Shared by all the actions; most of them log each call as context.name(args) before doing
     * anything.
     */
    static Logger log = LoggerFactory.getLogger( TemporaryObjectSetup.class );

    /**
     * Asks the entity data for every entity whose BlueprintInfo "parent" field equals the given
     * player, which gives that player's blueprints. Iteration order of the returned Set is not
     * relied upon here: ObjectTool's Equip copies it into a TreeSet and rotate sorts it, so both
     * see the same ordering.
     */
    protected static Set<EntityId> findPlayerBlueprints( EntityData ed, EntityId player ) {
        ComponentFilter<BlueprintInfo> filter = Filters.fieldEquals( BlueprintInfo.class, "parent", player );
        return ed.findEntities( filter, BlueprintInfo.class );
    }

    /**
     * Display name lookup with a fixed precedence. A null id returns the default at once,
     * ObjectName wins over Name, and the default is returned when the entity has neither. For
     * example, an entity carrying both components yields ObjectName.getName(ed).
     */
    protected static String name( EntityData ed, EntityId id, String defaultName ) {
        if( id == null ) {
            return defaultName;
        }
        ObjectName on = ed.getComponent( id, ObjectName.class );
        if( on != null ) {
            return on.getName(ed);
        }
        Name n = ed.getComponent( id, Name.class );
        if( n != null ) {
            return n.getName();
        }
        return defaultName;
    }

    /**
     * Each group of types gets its own action list, and `actions` is pointed at a fresh ArrayList
     * before the next group is built. That way later additions never land in a list already handed
     * to an earlier type. BaseItem, Axe, Sword and Book do share one list instance.
     */
    public static void setupTypes( World world, ObjectTypeRegistry<Activator,EntityId> objectTypes,
                                   EntityData ed, Function<String, CellArray> storage, MBlockCollisionSystem<EntityId> collisionSystem ) {

        // Look builds dialog text: a name line, then either the type's description with tokens
        // substituted, or a plain "ID:" and optional "Created by:" block when the type has no
        // description.
        ObjectAction<Activator, EntityId> look = new AbstractObjectAction<Activator, EntityId>( "Look" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                EntityId id = context.getTarget();
                StringBuilder sb = new StringBuilder();
                sb.append( name( ed, id, "Unknown" ) );
                sb.append( "\n" );
                CreatedBy creator = ed.getComponent( id, CreatedBy.class );
                // creatorName stays null when the target has no CreatedBy. That skips the
                // ${creator} substitution, so the token text remains in the description, and it
                // also omits the "Created by:" line.
                String creatorName = creator == null ? null : name( ed, creator.getCreatorId(), "Unknown" );
                String desc = context.getType().getTypeVar( "description", (String)null );
                if( desc != null ) {
                    // replaceAll treats its first argument as a regex, so $, { and } are escaped.
                    // The id is plain digits and needs no quoting. The creator name goes through
                    // quoteReplacement because a $ or backslash in it would otherwise be read as a
                    // group reference. Example: description "Item ${id}" with id 42 becomes "Item
                    // 42".
                    desc = desc.replaceAll( "\\$\\{id\\}", String.valueOf(id.getId()) );
                    if( creatorName != null ) {
                        desc = desc.replaceAll( "\\$\\{creator\\}", Matcher.quoteReplacement(creatorName) );
                    }
                    sb.append( desc );
                } else {
                    sb.append( "ID:" + id.getId() );
                    sb.append( "\n" );
                    if( creatorName != null ) {
                        sb.append( "Created by:" + creatorName );
                        sb.append( "\n" );
                    }
                }

                env.showPrompt( id, PromptType.Dialog, sb.toString() );
                // An empty option list is sent after the dialog prompt, so the dialog offers no
                // choices.
                env.showOptions( id, new ArrayList<Option<EntityId>>() );
                return true;
            }
        };

        // Holds only Look and is installed as the registry's default type.
        ObjectType<Activator,EntityId> defaultType = new ObjectType( "Default", Arrays.asList( look ) );
        objectTypes.setDefaultType( defaultType );

        // Equip succeeds only when the target's ContainedIn root equals the activating entity,
        // meaning the item is somewhere in the actor's own container tree. On success it sets a
        // Holding on the actor naming the target and the type's manipulator variable: "Default" if
        // unset, "Digger" for BuildWand, "Creator" for ObjectTool.
        ObjectAction<Activator, EntityId> equip = new AbstractObjectAction<Activator, EntityId>( "Equip" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                EntityId actor = env.getActivator().getId();

                ContainedIn in = ed.getComponent( context.getTarget(), ContainedIn.class );
                log.info( "  root:" + in.getRoot() + "  activator:" + actor );
                if( !Objects.equals( in.getRoot(), actor ) ) {
                    // Returning false here is what makes the ObjectTool's Equip stop before it
                    // touches any blueprint selection.
                    return false;
                }
                String manipulator = context.getType().getTypeVar( "manipulator", "Default" );
                ed.setComponents( actor, Holding.create( context.getTarget(), manipulator, ed ) );
                return true;
            }
        };

        List<ObjectAction<Activator, EntityId>> actions = new ArrayList<>();
        actions.add( equip );
        actions.add( look );
        // Only logs; the actual block removal happens when stopDigging runs.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "startDigging" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                // This would normally be on the environment already or some
                // activation data or something.
                return true;
            }
        });

        actions.add( new AbstractObjectAction<Activator, EntityId>( "stopDigging" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                // Only the first intersection from the activator's pick is used, and that block's
                // cell is set to 0. When nothing is hit the world is unchanged but the action
                // still reports success.
                Iterator<BlockIterator.Intersection> it = env.getActivator().pick();
                if( it.hasNext() ) {
                    BlockIterator.Intersection intersect = it.next();
                    world.setWorldCell( intersect.getBlock().toVec3d(), 0 );
                }
                return true;
            }
        });

        actions.add( new AbstractObjectAction<Activator, EntityId>( "startFilling" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                // This would normally be on the environment already or some
                // activation data or something.
                return true;
            }
        });

        actions.add( new AbstractObjectAction<Activator, EntityId>( "stopFilling" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                // Block type chosen by selectType in this environment; 1 is used if selectType has
                // never run.
                Integer selected = env.getVar( "selectedType", 1 );

                Iterator<BlockIterator.Intersection> it = env.getActivator().pick();
                if( it.hasNext() ) {
                    BlockIterator.Intersection intersect = it.next();
                    Vec3d pos = intersect.getBlock().toVec3d();
                    // Stepping along the face normal puts the new block in the empty cell next to
                    // the face that was hit, not inside the hit block. Example: hitting the top
                    // face (normal 0,1,0) of block (10,5,3) fills (10,6,3).
                    pos.addLocal( intersect.getNormal() );
                    world.setWorldCell( pos, selected );
                }
                return true;
            }
        });

        // selectType stores the chosen block type for stopFilling and also writes an ObjectFocus
        // of that type onto the target entity.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "selectType", Integer.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                env.setVar( "selectedType", (Integer)args[0] );

                // Make sure the representation of the focus knows
                ObjectFocus focus = ObjectFocus.blockType( (Integer)args[0] );
                ed.setComponent( context.getTarget(), focus );
                return true;
            }
        });


        // Accepts one Integer and logs it; it changes no state.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "rotate", Integer.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                return true;
            }
        });

        // registerType returns the registered type, and the type variables are set on that
        // returned object.
        ObjectType<Activator,EntityId> type = objectTypes.registerType( new ObjectType( "BuildWand", actions ) );
        type.setTypeVar( "handleLocation", new Vec3d( 1.5, 1.5, 3 ) );
        type.setTypeVar( "manipulator", "Digger" );
        // Look shows this text in place of the ID block. It contains no ${id} or ${creator}
        // tokens, so substitution leaves it as written.
        type.setTypeVar( "description", "The Build Wand is used for placing and removing blocks.\n\n"
                                + "The right mouse button will place the current block type\n"
                                + "and the left mouse button will remove the block under the\n"
                                + "cursor (highlighted yellow).\n\n"

                                + "Press 'e' to open the block type selector menu.\n"
                                + "Press 'c' to select the block under the cursor as the\n"
                                + "current type.\n\n"

                                + "The selected block will appear in the bottom center of the\n"
                                + "screen.  If the block supports multiple rotations then the\n"
                                + "mouse wheel will change the block rotation." );

        actions = new ArrayList<>();
        actions.add( equip );
        actions.add( look );
        // BaseItem, Axe, Sword and Book offer the same Equip and Look. They differ only in the
        // type variables set below, and Book alone also gets a handleRotation.
        objectTypes.registerType( new ObjectType( "BaseItem", actions ) );

        type = objectTypes.registerType( new ObjectType( "Axe", actions ) );
        type.setTypeVar( "handleLocation", new Vec3d( 6, 0, 5 ) );

        type = objectTypes.registerType( new ObjectType( "Sword", actions ) );
        type.setTypeVar( "handleLocation", new Vec3d( 3, 0, 4 ) );

        type = objectTypes.registerType( new ObjectType( "Book", actions ) );

        type.setTypeVar( "handleLocation", new Vec3d( 0, 4, 1 ) );
        type.setTypeVar( "handleRotation", new Quatd().fromAngles( Math.PI / 2, Math.PI, 0 ) );

        actions = new ArrayList<>();
        // ObjectTool's Equip first runs the shared equip and stops if that fails. It then settles
        // the selected blueprint: it clears the focus when the player owns none, keeps the current
        // focus when it is one of the player's blueprints, and otherwise focuses the
        // lowest-ordered blueprint.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "Equip" ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + ".subclass." + getName() + "(" + Arrays.asList( args ) + ")" );

                // Implement the base class operation
                if( !equip.run( env, context, args ) ) {
                    return false;
                }

                // Figure out the default blueprint.
                EntityId player = env.getActivator().getId();
                // The TreeSet sorts the ids, so "first" is deterministic and matches index 0 of
                // the sorted list used by rotate.
                Set<EntityId> bps = new TreeSet<>( findPlayerBlueprints( ed, player ) );

                if( bps.isEmpty() ) {
                    ed.removeComponent( context.getTarget(), ObjectFocus.class );
                    return true;
                }

                // The focus lives as a component on the tool entity, while selectedBlueprint lives
                // in the environment. When the existing focus is still valid, it is copied back
                // into the environment without rewriting the component.
                ObjectFocus focus = ed.getComponent( context.getTarget(), ObjectFocus.class );
                if( focus != null && focus.getEntityId() != null && bps.contains( focus.getEntityId() ) ) {
                    // Remember it
                    env.setVar( "selectedBlueprint", focus.getEntityId() );
                    // Nothing else to do
                    return true;
                }

                // Select the first one
                focus = ObjectFocus.entity( Iterables.getFirst( bps, null ) );
                ed.setComponent( context.getTarget(), focus );

                // Also make sure the selected blueprint is now set
                env.setVar( "selectedBlueprint", focus.getEntityId() );

                return true;
            }
        });
        actions.add( look );
        // place spawns a new object from the selected blueprint. If nothing is selected, it falls
        // back to any one of the player's blueprints and fails when there are none.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "place", Vec3d.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                EntityId player = env.getActivator().getId();
                EntityId bp = env.getVar( "selectedBlueprint", (EntityId)null );
                if( bp == null ) {
                    log.warn( "We have no selected blueprint somehow." );
                    bp = Iterables.getFirst( findPlayerBlueprints( ed, player ), null );
                    if( bp != null ) {
                        env.setVar( "selectedBlueprint", bp );
                    }
                }
                if( bp == null ) {
                    log.error( "No blueprint found." );
                    return false;
                }

                log.info( "Create object at:" + args[0] + " with blueprint:" + bp );
                ShapeInfo shape = ed.getComponent( bp, ShapeInfo.class );
                String shapeName = shape.getShapeName(ed);
                CellArray cells = storage.apply( shapeName );

                // Half the shape's x and z size, scaled by the shape scale, is subtracted so the
                // click point ends up at the footprint's center. Zeroing y keeps the point at the
                // object's base. Example: size 10x4x6 at scale 0.25 gives (1.25,0,0.75), so a
                // click at (100,2,50) spawns at (98.75,2,49.25).
                Vec3d size = cells.getSize().toVec3d();
                size.y = 0;
                size.multLocal( 0.5 ).multLocal( shape.getScale() );

                Vec3d loc = (Vec3d)args[0];
                loc.subtractLocal( size );
                SpawnPosition pos = new SpawnPosition( GameConstants.PHYSICS_GRID, loc,
                                                       new Quatd() );

                ObjectName name = ed.getComponent( bp, ObjectName.class );

                EntityId object = ed.createEntity();
                // The new object copies the blueprint's ShapeInfo and ObjectName, records its
                // source blueprint, and marks the player as creator. That CreatedBy later decides
                // whether deleteObject is offered and allowed.
                ed.setComponents( object, pos, shape, new BlueprintSource( bp ), name, new CreatedBy( player ) );
                return true;
            }
        });

        // dragStart remembers the dragged entity and its unrotated half-footprint offset, computed
        // the same way place does. drag later rotates that offset to follow the object's heading.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "dragStart", EntityId.class, Vec3d.class, Quatd.class, Vec3d.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                EntityId id = (EntityId)args[0];
                env.setVar( "draggedObject", id );

                // The drop operation is most logical if we consider the
                // drop point to be not the origin of the object necessarily
                // as much as the center.  This is especially true for big
                // things.
                ShapeInfo shape = ed.getComponent( id, ShapeInfo.class );
                String shapeName = shape.getShapeName(ed);
                CellArray cells = storage.apply( shapeName );

                Vec3d size = cells.getSize().toVec3d();
                size.y = 0;
                size.multLocal( 0.5 ).multLocal( shape.getScale() );
                env.setVar( "draggedOffset", size );
                return true;
            }
        });

        // drag keeps only the yaw of the given rotation so objects turn but stay upright. The
        // rotated x axis is projected onto the XZ plane and atan2(-z, x) recovers the angle about
        // y. Example: a 90° turn maps x to (0,0,-1), and atan2(1,0) gives π/2.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "drag", EntityId.class, Vec3d.class, Quatd.class, Vec3d.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {

                EntityId id = (EntityId)args[0];
                Vec3d v = (Vec3d)args[1];
                Quatd q = (Quatd)args[2];

                // Isolate out the y rotation so that objects turn
                // but stay upright.
                Vec3d xAxis = q.mult( new Vec3d( 1, 0, 0 ) );
                double rads = Math.atan2( -xAxis.z, xAxis.x );

                // Create a new quaternion for them for just the rotation
                q = new Quatd().fromAngles( 0, rads, 0 );

                // Without a prior dragStart there is no stored offset, so a zero offset is used
                // and the probe point equals the drag point.
                Vec3d offset = env.getVar( "draggedOffset", (Vec3d)null );
                if( offset == null ) {
                    offset = new Vec3d();
                }
                offset = q.mult( offset );
                Vec3d loc = v.add( offset );

                // Trying our best to keep objects on the ground.
                Rayd ray = new Rayd( loc.add( 0, 1, 0 ), new Vec3d( 0, -1, 0 ) );
                Iterator<BlockIterator.Intersection> it = collisionSystem.rayIterator( ray, 1 );
                if( it.hasNext() ) {
                    BlockIterator.Intersection hit = it.next();
                    if( v.y < hit.getPoint().y ) {
                        v.y = hit.getPoint().y;
                    }
                }

                SpawnPosition pos = new SpawnPosition( GameConstants.PHYSICS_GRID, v, q );
                ed.setComponent( id, pos );

                return true;
            }
        });

        // Clears both drag variables, so a later drag without a new dragStart falls back to the
        // zero offset.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "dragEnd", EntityId.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );
                env.setVar( "draggedObject", null );
                env.setVar( "draggedOffset", null );
                return true;
            }
        });

        // contextAction opens a list menu titled with the object's name, falling back to its
        // blueprint's name and then to "Unknown". Look and copyBlueprint are always offered, and
        // deleteObject only when the activating player is the object's creator. The copy and
        // delete options name this tool as target and pass the object as their argument.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "contextAction", EntityId.class, Vec3d.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                EntityId player = env.getActivator().getId();
                EntityId object = (EntityId)args[0];

                String name = null;
                ObjectName objectName = ed.getComponent( object, ObjectName.class );
                if( objectName == null ) {
                    log.warn( "Object is missing a name... looking at its blueprint." );
                    BlueprintSource bpSource = ed.getComponent( object, BlueprintSource.class );
                    if( bpSource != null ) {
                        objectName = ed.getComponent( bpSource.getBlueprintId(), ObjectName.class );
                    }
                }
                if( objectName != null ) {
                    name = objectName.getName( ed );
                } else {
                    name = "Unknown";
                }

                CreatedBy creator = ed.getComponent( object, CreatedBy.class );
                log.info( "Player:" + player + "  creator:" + creator.getCreatorId() );

                List<Option<EntityId>> options = new ArrayList<>();
                options.add( new Option<>( "Look" ) );
                options.add( new Option<>( context.getTarget(), "copyBlueprint", object ) );
                if( Objects.equals( creator.getCreatorId(), player ) ) {
                    options.add( new Option<>( context.getTarget(), "deleteObject", object ) );
                }

                env.showPrompt( object, PromptType.List, name );
                env.showOptions( object, options );

                return true;
            }
        });

        // copyBlueprint creates a new blueprint entity owned by the activating player, reusing the
        // object's ShapeInfo. BlueprintInfo gets the name with " Copy" appended, while the
        // ObjectName keeps the plain name.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "copyBlueprint", EntityId.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                EntityId player = env.getActivator().getId();

                EntityId object = (EntityId)args[0];
                log.info( "Need to copy:" + object );

                String name = null;
                ObjectName objectName = ed.getComponent( object, ObjectName.class );
                CreatedBy creator = null;
                BlueprintSource bpSource = null;
                if( objectName == null ) {
                    log.warn( "Object is missing a name... looking at its blueprint." );
                    bpSource = ed.getComponent( object, BlueprintSource.class );
                    if( bpSource != null ) {
                        objectName = ed.getComponent( bpSource.getBlueprintId(), ObjectName.class );
                        creator = ed.getComponent( bpSource.getBlueprintId(), CreatedBy.class );
                    }
                }
                if( objectName != null ) {
                    name = objectName.getName( ed );
                } else {
                    name = "Unknown";
                }

                // Create a duplicate blueprint for the player...
                ShapeInfo shape = ed.getComponent( object, ShapeInfo.class );
                String shapeName = shape.getShapeName(ed);
                CellArray cells = storage.apply( shapeName );
                // The offset's x and z become 5 minus half the size, using integer division, and y
                // becomes 0. Example: a 7x3x4 shape gives offset (2,0,3).
                Vec3i offset = cells.getSize();
                offset.y = 0;
                offset.x = 5 - offset.x/2;
                offset.z = 5 - offset.z/2;

                object = ed.createEntity();
                ed.setComponents( object, new BlueprintInfo( player, name + " Copy", offset ),
                                          ObjectName.create( name, ed ),
                                          shape,
                                          new CreatedBy( player ) );
                // bpSource is only looked up when the object itself lacks an ObjectName, so only
                // in that case is the source blueprint carried onto the copy.
                if( bpSource != null ) {
                    ed.setComponents( object, bpSource );
                }

                return true;
            }
        });


        // deleteObject removes the object only when its CreatedBy names the activating player. It
        // returns false without any change when CreatedBy is missing or names someone else.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "deleteObject", EntityId.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                EntityId player = env.getActivator().getId();

                EntityId object = (EntityId)args[0];
                log.info( "Need to delete:" + object );

                CreatedBy creator = ed.getComponent( object, CreatedBy.class );
                if( creator == null || !Objects.equals( creator.getCreatorId(), player ) ) {
                    return false;
                }

                ed.removeEntity( object );

                return true;
            }
        });


        // ObjectTool's rotate steps through the player's sorted blueprints by the given amount,
        // wrapping at both ends. It moves both the tool's ObjectFocus and selectedBlueprint to the
        // result.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "rotate", Integer.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                EntityId player = env.getActivator().getId();

                // Pull the list of blueprints from the current player
                List<EntityId> bps = new ArrayList<>( findPlayerBlueprints( ed, player ) );
                Collections.sort(bps);
                if( bps.isEmpty() ) {
                    return false;
                }

                EntityId bp = env.getVar( "selectedBlueprint", (EntityId)null );
                int nextIndex = 0;
                // With no current selection the first blueprint is chosen whatever the step. An id
                // missing from the list has index -1, so a step of +1 lands on 0.
                if( bp != null ) {
                    int index = bps.indexOf( bp );
                    nextIndex = (index + (Integer)args[0]) % bps.size();
                    // Java's % keeps the dividend's sign, so negative steps need this adjustment.
                    // Example: three blueprints, index 0, step -1 gives -1 % 3 = -1, then 2.
                    if( nextIndex < 0 ) {
                        nextIndex += bps.size();
                    }
                }

                bp = bps.get(nextIndex);

                ObjectFocus focus = ObjectFocus.entity( bp );
                ed.setComponent( context.getTarget(), focus );

                // Also make sure the selected blueprint is now set
                env.setVar( "selectedBlueprint", bp );

                return true;
            }
        });

        // Only Equip reads the manipulator variable here, and the description is the text Look
        // shows.
        type = objectTypes.registerType( new ObjectType( "ObjectTool", actions ) );

        // Set the default manipulators location
        type.setTypeVar( "manipulator", "Creator" );
        type.setTypeVar( "handleLocation", new Vec3d( 0, 3, 0 ) );
        type.setTypeVar( "handleRotation", new Quatd().fromAngles( Math.PI / 2, 0, 0 ) );
        type.setTypeVar( "description", "The Object Tool is used for placing and updating objects.\n\n"

                                    + "Clicking the right mouse button in an open location will\n"
                                    + "place the current object type centered over that location.\n\n"

                                    + "The mouse wheel will switch the object type.  The current\n"
                                    + "object type is displayed in the bottom middle of the screen.\n\n"

                                    + "Clicking the right mouse button on an existing object will\n"
                                    + "open its action menu.\n\n"

                                    + "Press the right mouse button down on an object and drag to\n"
                                    + "move it.\n"
                                    + "While dragging an object, the mouse wheel will rotate the\n"
                                    + "object.\n\n"

                                    + "New object types can be created in the blueprint editor\n"
                                    + "accessible from the player menu (tab)." );

        actions = new ArrayList<>();
        actions.add( look );
        // drop moves an item into the target container at slot (xSlot, ySlot). The root is copied
        // from the target's own ContainedIn, so the item stays in the same root tree that Equip
        // checks.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "drop", EntityId.class, Integer.class, Integer.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                EntityId item = (EntityId)args[0];
                int xSlot = (Integer)args[1];
                int ySlot = (Integer)args[2];

                log.info( context.getTarget() + ".drop(" + item + ", " + xSlot + ", " + ySlot + ")" );

                // A drop of the item is actually just a change of its
                // container, frankly.
                ContainedIn in = ed.getComponent( context.getTarget(), ContainedIn.class );
                ed.setComponent( item, new ContainedIn( in.getRoot(), context.getTarget(), xSlot, ySlot ) );
                return true;
            }
        });
        // itemActions answers only for items whose ContainedIn container is this target. It lists
        // the names of the item's type context actions that can run against the item's own
        // context, so actions refused by canRun are left out of the menu.
        actions.add( new AbstractObjectAction<Activator, EntityId>( "itemActions", EntityId.class ) {
            @Override
            public boolean run( ActionEnvironment<Activator, EntityId> env, ActionContext<Activator, EntityId> context, Object... args ) {
                log.info( context + "." + getName() + "(" + Arrays.asList( args ) + ")" );

                EntityId item = (EntityId)args[0];

                ContainedIn in = ed.getComponent( item, ContainedIn.class );
                if( !Objects.equals( in.getContainer(), context.getTarget() ) ) {
                    // The item is not in "us" so no interaction
                    return false;
                }

                // For now to the prompt we'll just send all of the
                // item's context actions.  Using the context here lets
                // internal data and environment/activator stuff work.
                ActionContext<Activator,EntityId> itemContext = objectTypes.getContext( item );
                String name = name( ed, item, String.valueOf(item) );
                ObjectType<Activator,EntityId> type = objectTypes.getType( item );
                List<Option<EntityId>> options = new ArrayList<>();
                for( ObjectAction<Activator, EntityId> action : type.getContextActions() ) {
                    if( !action.canRun( env, itemContext ) ) {
                        log.info( "Skipping:" + action );
                        continue;
                    }
                    options.add( new Option<>( action.getName() ) );
                }

                env.showPrompt( item, PromptType.List, name );
                env.showOptions( item, options );
                return true;
            }
        });

        // Backpack offers Look, drop and itemActions, but not Equip.
        objectTypes.registerType( new ObjectType( "Backpack", actions ) );
    }
}
