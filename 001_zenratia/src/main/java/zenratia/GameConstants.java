package zenratia;

import com.simsilica.mathd.Grid;

/**
 *  Constants shared by the server and the client.
 */
public class GameConstants {
    /**
     * One grid shared by server and client, with a cell size of 64 on each axis.
     */
    public static final Grid PHYSICS_GRID = new Grid(64, 64, 64);
}
