/*
 * Keeps an in-memory list of the worlds found under one parent directory, where each world is a
 * subdirectory ending in .world that holds a JSON info file. refreshList rebuilds the list by
 * scanning and loading each info file through loadWorldInfo, which also attaches the directory and
 * applies upgrade. createWorldInfo makes a new world directory and writes its info, and the static
 * store methods write an info back as pretty-printed JSON.
 */
package zenratia.world;

import com.google.common.base.Charsets;
import com.google.common.io.Files;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Handles listing and creation of worlds.
 *  Scans one parent directory for world directories and keeps the loaded infos in memory.
 *
 */
public class WorldLibrary {

    static Logger log = LoggerFactory.getLogger(WorldLibrary.class);

    private File dir;
    private List<WorldInfo> worlds = new ArrayList<WorldInfo>();

    public WorldLibrary( File dir ) {

        this.dir = dir;
        if( !dir.exists() ) {
            dir.mkdirs();
        }
        
        refreshList();
    }
    
    public void refreshList() {
 
        // Cleared first so repeated refreshes don't duplicate entries; a world whose info file
        // can't be read makes loading throw, ending the scan with only the worlds found so far.
        worlds.clear(); 

        // Look for all the directories with the ".world" extension.
        for( File f : dir.listFiles() ) {
            // The suffix test ignores case, so Forest.WORLD also counts, while plain files with
            // the suffix are skipped.
            if( f.isDirectory() && f.getName().toLowerCase().endsWith(WorldInfo.DIR_EXTENSION) ) {
                addWorld(f);
            }
        }
    }
    
    public List<WorldInfo> getWorlds() {
        // A read-only view of the same list, so later refreshes show through it.
        return Collections.unmodifiableList(worlds);
    }

    public WorldInfo createWorldInfo( String name, String fractalName, long seed ) {
        if( !dir.exists() ) {
            dir.mkdirs();
        }
        File worldDir = new File(dir, name + WorldInfo.DIR_EXTENSION);
        File infoFile = new File(worldDir, WorldInfo.WORLD_INFO_FILE);
        
        WorldInfo info = new WorldInfo(name, fractalName, seed);
 
        if( !worldDir.exists() ) {
            worldDir.mkdirs();
        }
        // The info file is written before the directory is attached, and the returned info is not
        // added to the list until the next refreshList.
        store(info, infoFile);
        
        info.setDirectory(worldDir);
        
        return info;
    } 

    protected void addWorld( File worldDir ) {
        File infoFile = new File(worldDir, WorldInfo.WORLD_INFO_FILE);
        WorldInfo info = loadWorldInfo(infoFile);
        worlds.add(info);
    }
    
    public WorldInfo loadWorldInfo( String worldDir ) {
        File f = new File(worldDir);
        // A relative path that exists from the working directory wins; otherwise it is resolved
        // inside the library directory, so "Forest.world" becomes that directory's Forest.world.
        // Returns null if neither exists.
        if( !f.isAbsolute() && !f.exists() ) {
            f = new File(dir, worldDir);
        }
        if( !f.exists() ) {
            return null;
        }
        File infoFile = new File(f, WorldInfo.WORLD_INFO_FILE);
        return loadWorldInfo(infoFile);
    }

    public static WorldInfo loadWorldInfo( File f ) {
        if( f.isDirectory() ) {
            f = new File(f, WorldInfo.WORLD_INFO_FILE);        
        }
        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create(); 
        try {
            String json = Files.toString(f, Charsets.UTF_8);
            WorldInfo info = gson.fromJson(json, WorldInfo.class);
            // The canonical parent, with . and .. segments resolved, becomes the world directory;
            // the defaults upgrade fills in stay in memory and are not written back here.
            info.setDirectory(f.getCanonicalFile().getParentFile());
            info.upgrade();
            return info;
        } catch( IOException e ) {
            throw new RuntimeException( "Error loading:" + f, e);
        }
    }
    
    /**
     *  Stores a worldInfo that supposedly came from this library.
     */
    public static void store( WorldInfo worldInfo ) {
    
        File f = worldInfo.getDirectory();
        if( f == null ) { 
            throw new IllegalArgumentException("WorldInfo has no directory set:" + worldInfo);
        }
        store(worldInfo, f);
    }

    public static void store( WorldInfo worldInfo, File f ) {
        // Passing a world directory writes its world.info; any other path is written as the file
        // itself, replacing its contents.
        if( f.isDirectory() ) {
            f = new File(f, WorldInfo.WORLD_INFO_FILE);        
        }

        GsonBuilder gsonBuilder = new GsonBuilder().setPrettyPrinting();
        Gson gson = gsonBuilder.create(); 
        try {
            log.info("Storing:" + f);
            String json = gson.toJson(worldInfo);
            Files.write(json, f, Charsets.UTF_8);
        } catch( IOException e ) {
            throw new RuntimeException( "Error storing:" + f, e);
        } 
    }
}
