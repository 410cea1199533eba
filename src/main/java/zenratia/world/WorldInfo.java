/*
 * Holds one world's saved settings (name, creation time, seed, spawn point, fractal name and hash,
 * world entity, database versions) in a form Gson writes to and reads from the world's info file.
 * WorldLibrary builds or loads an instance, attaches its directory once through setDirectory, and
 * calls upgrade after loading so older files gain defaults. The directory field is transient, so
 * it is never written to the JSON and must be attached again after each load; getFile and
 * getPreview resolve paths inside it.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import javax.imageio.ImageIO;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WorldInfo {

    public static final String DIR_EXTENSION = ".world";
    public static final String WORLD_INFO_FILE = "world.info";

    static Logger log = LoggerFactory.getLogger(WorldInfo.class);

    private transient File dir;

    private String name;
    /**
     * Milliseconds since the epoch, set when built in code; an instance loaded from JSON takes the
     * stored value instead.
     */
    private long created = System.currentTimeMillis();
    private long seed;
    private Vec3d spawnPoint;
    private String fractalName;
    private Long fractalHash;
    private Long worldEntity;
    private WorldDbVersions worldDbVersions;

    public WorldInfo( String name, String fractalName, long seed ) {
        this.seed = seed;
        this.name = name;
        this.fractalName = fractalName;
    }
    
    /**
     * Fills defaults for fields missing from older files. Returns true only when fractalName had
     * to be filled; creating an empty WorldDbVersions does not count as a change.
     */
    public boolean upgrade() {
        boolean changed = false;
        
        if( fractalName == null ) {
            fractalName = "sample";
            changed = true;
        }
        
        if( worldDbVersions == null ) {
            worldDbVersions = new WorldDbVersions();
        }
        
        return changed;
    }

    /**
     * One-time attachment: a second call throws even when given the same directory.
     */
    protected void setDirectory( File dir ) {
        if( this.dir != null ) {
            throw new IllegalArgumentException("WorldInfo already has a directory");
        }
        this.dir = dir;
    }

    public File getDirectory() {
        return dir;
    }
    
    public File getFile( String file ) {
        return new File(dir, file);
    }

    public String getName() {
        return name;
    }

    public long getSeed() {
        return seed;
    }

    public String getFractalName() {
        return fractalName;
    }

    public Date getCreatedDate() {
        return new Date(created);
    }

    public void setSpawnPoint( Vec3d spawnPoint ) {
        this.spawnPoint = spawnPoint;
    }

    public Vec3d getSpawnPoint() {
        return spawnPoint;
    }

    public void setFractalHash( Long fractalHash ) {
        this.fractalHash = fractalHash;
    }

    public Long getFractalHash() {
        return fractalHash;
    }

    public void setWorldDbVersions( WorldDbVersions worldDbVersions ) {
        this.worldDbVersions = worldDbVersions;
    }

    public WorldDbVersions getWorldDbVersions() {
        return worldDbVersions;
    }

    public void setWorldEntity( long worldEntity ) {
        // The primitive is boxed here, so getWorldEntity returns null only until this is first
        // called.
        this.worldEntity = worldEntity;
    }

    public Long getWorldEntity() {
        return worldEntity;
    }

    /**
     * Returns null when the world has no preview.png; a read failure surfaces as a
     * RuntimeException rather than an IOException.
     */
    public BufferedImage getPreview() {
        File f = getFile("preview.png");
        if( !f.exists() ) {
            return null;
        }
        try {
            return ImageIO.read(f);
        } catch( IOException e ) {
            throw new RuntimeException("Error reading preview:" + f, e);
        }
    }

    @Override
    public String toString() {
        return "WorldInfo[" + name + "]";
    }
}
