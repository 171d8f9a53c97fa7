/*
 * clientRegistry returns a registry with two name-tested factories and one default factory, and
 * every shape it builds uses the info's scale. Names ending in ".rig" get no shape, and names
 * starting with "/" are loaded as resource cell arrays. Any other name is turned into a cell array
 * id; the bytes for that id are fetched from the session and decoded with CellArrayProtocol. A
 * missing array logs a warning and yields null, while a read error on a resource shape throws.
 */
package zenratia.shape;

import com.simsilica.es.EntityData;
import com.simsilica.ext.mphys.ShapeFactoryRegistry;
import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;
import com.simsilica.mblock.io.BlocksFileFormat;
import com.simsilica.mblock.phys.MBlockShape;
import com.simsilica.mworld.io.CellArrayProtocol;

import zenratia.net.GameSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Builds the shape registries: resource shapes ("/Models/...blocks"), blueprint shapes
 *  (stored cell array file names, optional "c_" prefix) fetched from the session, and
 *  character rigs (".rig", no block shape).
 */
public class ShapeRegistryBuilder {

    static Logger log = LoggerFactory.getLogger(ShapeRegistryBuilder.class);

    public static ShapeFactoryRegistry<MBlockShape> clientRegistry( EntityData ed, GameSession session ) {
        ShapeFactoryRegistry<MBlockShape> registry = new ShapeFactoryRegistry<>();
        // Rigs get a null shape, so no block collision shape is built for them.
        registry.registerFactory(name -> name.endsWith(".rig"), (info, data) -> null);
        registry.registerFactory(name -> name.startsWith("/"), (info, data) -> {
            String name = info.getShapeName(data);
            try {
                return new MBlockShape(BlocksFileFormat.loadCellArray(name), info.getScale());
            } catch( java.io.IOException e ) {
                // The checked IOException is wrapped because the factory lambda cannot throw it.
                throw new RuntimeException("Error loading shape:" + name, e);
            }
        });
        registry.setDefaultFactory((info, data) -> {
            String name = info.getShapeName(data);
            byte[] bytes = session.getCellArrayBytes(CellArrayId.fromFileName(name).getId());
            if( bytes == null ) {
                log.warn("No cell array for shape:" + name);
                // Returning null rather than throwing leaves the shape empty when the session has
                // no bytes for it.
                return null;
            }
            CellArray cells = CellArrayProtocol.fromBytes(bytes);
            return new MBlockShape(cells, info.getScale());
        });
        return registry;
    }
}
