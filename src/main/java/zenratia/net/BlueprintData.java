package zenratia.net;

import com.simsilica.mblock.CellArray;
import com.simsilica.mblock.db.CellArrayId;

/**
 *  A blueprint saved by a player: its name, the id its cells are stored
 *  under, and the cells.  The cells travel separately as bytes, so the
 *  array is not serialized with the rest.
 */
public class BlueprintData {

    public String name;
    public CellArrayId arrayId;
    /**
     * Transient, so a deserialized copy has a null array until the cells are supplied separately.
     */
    public transient CellArray array;

    /**
     *  For the serializer.
     */
    protected BlueprintData() {
    }

    /**
     * The array is kept as given, not copied.
     */
    public BlueprintData( String name, CellArrayId arrayId, CellArray array ) {
        this.name = name;
        this.arrayId = arrayId;
        this.array = array;
    }

    @Override
    public String toString() {
        return "BlueprintData[name=" + name + ", arrayId=" + arrayId + ", array=" + array + "]";
    }
}
