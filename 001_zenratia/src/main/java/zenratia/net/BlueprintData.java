package zenratia.net;

import com.simsilica.es.EntityId;
import com.simsilica.mathd.Vec3i;
import com.simsilica.mblock.CellArray;

/**
 *  A blueprint as the editor sends it to the server.  The cells travel separately as bytes.
 */
public class BlueprintData {
    public EntityId blueprintId;
    public String name;
    public String objectName;
    public Vec3i offset;
    public double scale;
    public boolean carved;
    /**
     * Transient, so the serializer skips it; saveBlueprintData(bpData) turns it into bytes before
     * sending.
     */
    public transient CellArray array;

    @Override
    public String toString() {
        return "BlueprintData[" + blueprintId + ", " + name + ", " + objectName + ", " + offset
                + ", scale=" + scale + ", carved=" + carved + "]";
    }
}
