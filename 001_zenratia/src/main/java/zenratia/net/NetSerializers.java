/*
 * Registers serializers for the component, math and RMI argument classes that travel between
 * client and server. initialize() does its work once per JVM, and later calls return at once
 * because of the flag. register() skips any class that already has an exact registration, so a
 * serializer set up earlier is kept.
 */
package zenratia.net;

import com.jme3.network.serializing.Serializer;
import com.jme3.network.serializing.serializers.ArraySerializer;
import com.jme3.network.serializing.serializers.EnumSerializer;
import com.jme3.network.serializing.serializers.FieldSerializer;
import com.simsilica.action.Option;
import com.simsilica.action.PromptType;
import com.simsilica.bpos.BodyPosition;
import com.simsilica.crig.es.AnimationConfig;
import com.simsilica.crig.es.LayerConfig;
import com.simsilica.es.net.EntitySerializers;
import com.simsilica.ext.mphys.Mass;
import com.simsilica.ext.mphys.ShapeInfo;
import com.simsilica.ext.mphys.SpawnPosition;
import com.simsilica.mathd.Quatd;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mathd.Vec3d;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mworld.tile.TerrainImage;

import zenratia.es.*;
import zenratia.world.es.WorldAge;
import zenratia.world.es.WorldSeed;

/**
 *  Registers with the jME Serializer every class that crosses the network as an entity
 *  component or an RMI argument.  Must run before the server starts; idempotent.
 */
public class NetSerializers {

    private static boolean initialized;

    public static synchronized void initialize() {
        if( initialized ) {
            return;
        }
        // The flag is set before any registering, so a call that throws part way through is not
        // repeated by later calls.
        initialized = true;

        // Zay-ES-net registers EntityId, Name, CreatedBy, filters...
        EntitySerializers.initialize();

        FieldSerializer fields = new FieldSerializer();
        // Every class in this list shares one FieldSerializer instance, which writes each object
        // by its fields.
        Class[] classes = {
            Vec3d.class, Vec3i.class, Quatd.class,
            AttachedTo.class, BlueprintInfo.class, BlueprintSource.class, ContainedIn.class,
            ContainerVolume.class, Holding.class, MovementInput.class, ObjectFocus.class,
            ObjectName.class, ObjectTypeInfo.class, ObjectVolume.class,
            WorldAge.class, WorldSeed.class,
            ShapeInfo.class, SpawnPosition.class, Mass.class, BodyPosition.class,
            LayerConfig.class, AnimationConfig.class,
            Option.class, BlueprintData.class, TerrainImage.class, CellArray.class, CellArrayId.class
        };
        for( Class c : classes ) {
            register(c, fields);
        }
        // PromptType is an enum, so it gets an EnumSerializer rather than the field serializer.
        register(PromptType.class, new EnumSerializer());

        // Object[] carries the varargs parms of the RMI calls, byte[] carries the cell array
        // bytes, and LayerConfig[] carries arrays of that component.
        ArraySerializer arrays = new ArraySerializer();
        register(Object[].class, arrays);
        register(byte[].class, arrays);
        register(LayerConfig[].class, arrays);
    }

    private static void register( Class type, Serializer serializer ) {
        // Registers only when the type has no exact registration yet, so a type that already has a
        // serializer keeps it.
        if( Serializer.getExactSerializerRegistration(type) == null ) {
            Serializer.registerClass(type, serializer);
        }
    }
}
