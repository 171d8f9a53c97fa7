package zenratia.world.town;

import com.simsilica.mblock.BlockName;
import com.simsilica.mblock.BlockTypeIndex;
import com.simsilica.mworld.tile.insert.BlockRegistry;

/**
 *  Block names used by inserts ("name" for a cube, or "name:shape") to block types of the
 *  world's block set; unknown names give 0 (nothing).
 */
public class TestBlockRegistry implements BlockRegistry {

    public int getType( String name ) {
        // "stone" gives ("stone", "cube") and "glass:slab" gives ("glass", "slab"). Only the first
        // colon splits.
        int split = name.indexOf(':');
        BlockName block = split < 0 ? new BlockName(name, "cube")
                                    : new BlockName(name.substring(0, split), name.substring(split + 1));
        // Results below 0 become 0.
        return Math.max(0, BlockTypeIndex.findType(block, 0));
    }
}
