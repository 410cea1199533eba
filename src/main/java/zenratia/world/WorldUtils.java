/*
 * Searches a WorldFractal's estimated elevations for a spawn point and renders a top-down
 * coastline map from them. Both spawn searches sample a square grid: findSpawnOld keeps the single
 * highest sample, while findSpawn tests each new height record by casting rays outward and accepts
 * it only if some ray reaches its end without meeting ground below zero. createPreview classifies
 * each pixel as land or water against the fractal's water level, marks the boundaries, paints
 * fading bands beside them and packs the result as ARGB bytes, which createMapImage wraps into a
 * BufferedImage.
 */
package zenratia.world;

import com.simsilica.mathd.Vec3d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 *  Utility methods for working with world fractals.
 *
 */
public class WorldUtils {

    static Logger log = LoggerFactory.getLogger(WorldUtils.class);
    
    /**
     *  Finds a spawn point by first locating the highest estimated
     *  elevation over a wide area and then refining the search around it.
     */
    public static Vec3d findSpawnOld( WorldFractal fractal ) {

       // Coarse search first, then a finer search around the result.
        Vec3d result = findSpawnOld(fractal, 15808, 15808, 32768, 1024);
        // The refinement uses findSpawn, the ray-tested search, over a 1024 radius at 32 steps,
        // that is 64-unit spacing around the coarse winner.
        result = findSpawn(fractal, result.x, result.z, 1024, 32);
        return result;
    }

    /**
     * Walks a grid spaced radius*2/resolution apart and keeps the first sample of the highest
     * elevation seen, since later equal heights don't replace it. With the default 32768 radius
     * and 1024 resolution the spacing is 64 units.
     */
    public static Vec3d findSpawnOld( WorldFractal fractal, double xStart, double zStart, double radius, double resolution ) {

        Vec3d best = null;
        double max = 0;
        double step = radius * 2 / resolution;

        for( double x = xStart - radius; x <= xStart + radius; x += step ) {
            for( double z = zStart - radius; z <= zStart + radius; z += step ) {
                
                double y = fractal.getEstimatedElevation(x, z);        
                 
                // The first sample seeds max, so a negative elevation can still win here, unlike
                // in findSpawn.
                if( best == null ) {
                    max = y;
                    best = new Vec3d(x, y, z);
                } else if( y > max ) {
                    max = y;
                    best.set(x, y, z);
                } 
            }           
        }

        best.addLocal(0.5, 0, 0.5);

        return best;
    }
        
    public static Vec3d findSpawn( WorldFractal fractal ) {
        // Default search: 256 steps across ±32768 around the origin, so samples are 256 units
        // apart, 257 per axis.
        return findSpawn(fractal, 0, 0, 32768, 256);
    }
 
    public static Vec3d findSpawn( WorldFractal fractal, double xStart, double zStart, double radius, double resolution ) {

        double scanRads = Math.toRadians(15);
        int radialCount = 24;
        double scanRadius = 4096;
        double radiusDelta = 64;
        // 24 rays at 15° steps cover the full circle; each ray samples 65 points, j = 0..64, from
        // the center out to 4096 units in 64-unit steps.
        int scanCount = (int)(scanRadius / radiusDelta);

        int searchCount = 0;
        int sampleCount = 0;
        
        Vec3d best = null;
        double max = 0;
        double minDist = Double.POSITIVE_INFINITY;
        double step = radius * 2 / resolution;

        for( double x = xStart - radius; x <= xStart + radius; x += step ) {
            for( double z = zStart - radius; z <= zStart + radius; z += step ) {
                
                double y = fractal.getEstimatedElevation(x, z);
                 
                sampleCount++;
                
                // max starts at 0 and rises only when a point is accepted, so only positive
                // elevations above the last accepted height are ray-tested; a rejected point
                // leaves max unchanged, so a lower later point can still be tested.
                if( y <= max ) {
                    continue;
                }

                searchCount++;
                            
                Vec3d center = new Vec3d(x, y, z);

                // Cast 'rays' outward in all directions and count how
                // many of them run into water.
                int waterCount = 0;
                Vec3d sample = new Vec3d();
                // A ray counts once, at its first sample below zero, and then stops; its j = 0
                // sample is the center, which is above zero here.
                for( int i = 0; i < radialCount; i++ ) {
                    double a = i * scanRads;
                    double sin = Math.sin(a);
                    double cos = Math.cos(a);

                    for( int j = 0; j <= scanCount; j++ ) {
                        double dist = j * radiusDelta;
                        sample.set(x + cos * dist, 0, z + sin * dist);
                        sample.y = fractal.getEstimatedElevation(sample.x, sample.z); 
                        if( sample.y < 0 ) {
                            waterCount++;
                            break;
                        }                    
                    }                                        
                }

                // Accept the point as long as at least one ray
                // stayed on land the whole way out.
                if( waterCount != radialCount ) {
                    // Each accepted point is strictly higher than the one before, so the result is
                    // the highest point that passed.
                    best = center;
                    max = y;
                }
            }           
        }
        
        // searchCount counts ray-tested points and sampleCount every grid sample, e.g. 66,049
        // samples for the default 257-by-257 grid.
        log.info("Tested " + searchCount + " points out of " + sampleCount + " samples");
        
        best.addLocal(0.5, 0, 0.5);

        return best;
    }

    /**
     *  Creates a BufferedImage of scaled size from the given WorldFractal
     *  and starting point.
     */
    public static BufferedImage createMapImage( WorldFractal fractal, int imageSize, 
                                                double xStart, double zStart, double mapSize ) {
           
        // ByteBuffer is big-endian by default, so each 4 bytes a, r, g, b form one int 0xAARRGGBB,
        // matching TYPE_INT_ARGB.
        ByteBuffer data = ByteBuffer.wrap(createPreview(fractal, imageSize, xStart, zStart, mapSize));
        BufferedImage image = new BufferedImage(imageSize, imageSize, BufferedImage.TYPE_INT_ARGB);
        int[] outArray = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
        IntBuffer argbBuff = data.asIntBuffer();
        argbBuff.clear();
        // Copies imageSize*imageSize ints into the image's backing array, row by row from the top,
        // which is the order createPreview writes.
        argbBuff.get(outArray);
        return image;
    }
    
    public static byte[] createPreview( WorldFractal fractal, int imageSize, double xStart, double zStart, double mapSize ) {
        // Both arrays are indexed [column][row]: j is the x step and i the row, with row 0 at the
        // largest z.
        int[][] type = new int[imageSize][imageSize];
        int[][] color = new int[imageSize][imageSize];
        
        double size = mapSize;
        double scale = size / imageSize;

        double x = xStart;
        // Rows run from z = zStart + mapSize - scale down to zStart; e.g. mapSize 1024 and
        // imageSize 256 give scale 4 and rows from zStart+1020 to zStart.
        double z = zStart + size - scale;  
        for( int i = 0; i < imageSize; i++ ) {
            x = xStart;
            for( int j = 0; j < imageSize; j++ ) {
                double y = fractal.getEstimatedElevation(x, z);
        
                // Get the water level at the bed.
                double w = fractal.getWaterLevel(x, y, z);
                // Land keeps its truncated elevation and everything at or under the water level
                // becomes zero or negative; the later > 0 tests treat land below elevation 1 as
                // water.
                if( y > w ) {
                    type[j][i] = (int)y;
                } else {
                    type[j][i] = -(int)Math.abs(y);
                }               
                x += scale;
            }
            z -= scale;
        }

        // Now edge detect
        int margin = imageSize / 16;
        double mult = 255.0 / margin;
        for( int i = 0; i < imageSize; i++ ) {
            boolean last = type[0][i]  > 0;
            int fade = 0;
            
            // left to right
            for( int j = 0; j < imageSize; j++ ) {
                boolean val = type[j][i]  > 0;
                // After a boundary, fade counts down from margin and the channel becomes
                // fade/margin*255, e.g. 255, 239, ... 15 over 16 pixels, in green for land and
                // blue for water.
                if( val == last && fade > 0 ) {
                    double s = (double)fade / margin;
                    if( last ) {
                        // Instead of adding we calc max to smooth out 'checkering'
                        int g = (color[j][i] >> 8) & 0xff;
                        color[j][i] = Math.max(g, ((int)(s * 255)) & 0xff) << 8;
                    } else {
                        int b = color[j][i] & 0xff;    
                        color[j][i] = Math.max(b, ((int)(s * 255)) & 0xff);                                                            
                    }
                    fade--;
                } else if( val != last ) {
                    // A value of -1 marks both pixels beside a land/water change; the packing loop
                    // paints those opaque black.
                    color[j][i] = -1;
                    if( j > 0 ) {
                        color[j-1][i] = -1;
                    }
                    fade = margin;
                }    
                last = val;
            }
                    
            // right to left
            last = type[imageSize-1][i]  > 0;
            fade = 0;
            for( int j = imageSize-1; j >= 0; j-- ) {
                int c = color[j][i];
                boolean val = type[j][i]  > 0;
                if( val == last && fade > 0 ) {
                    double s = (double)fade / margin;
                    if( last ) {
                        // Instead of adding we calc max to smooth out 'checkering'
                        int g = (c >> 8) & 0xff;
                        color[j][i] = Math.max(g, ((int)(s * 255)) & 0xff) << 8;
                    } else {
                        int b = c & 0xff;    
                        color[j][i] = Math.max(b, ((int)(s * 255)) & 0xff);                                                            
                    }
                    fade--;
                } else if( val != last ) {
                    color[j][i] = -1;
                    if( j > 0 ) {
                        color[j-1][i] = -1;
                    }
                    fade = margin;
                }    
                last = val;
            }
        }
        for( int j = 0; j < imageSize; j++ ) {
            boolean last = type[j][0]  > 0;
            int fade = 0;
            for( int i = 0; i < imageSize; i++ ) {
                    
                int c = color[j][i];
                boolean val = type[j][i]  > 0;
                // Unlike the horizontal passes, this one picks up existing band values: a positive
                // pixel restarts fade at channel/mult, capped at margin, so horizontal bands also
                // spread up and down, e.g. green 255 restarts fade at 16.
                if( val == last ) {
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    if( c > 0 ) {         
                        if( val ) {
                            fade = Math.max(fade, (int)((g)/mult));
                        } else {
                            fade = Math.max(fade, (int)((b)/mult));
                        }
                        fade = Math.min(margin, fade);
                    }
                    if( fade > 0 ) {
                        double s = (double)fade / margin;
                        if( last ) {
                            color[j][i] = Math.max(g, ((int)(s * 255)) & 0xff) << 8;
                        } else {
                            color[j][i] = Math.max(b, ((int)(s * 255)) & 0xff);                                                            
                        }
                    }
                    // fade keeps dropping below zero over plain pixels; the fade > 0 test above
                    // stops those from being painted.
                    fade--;
                } else if( val != last ) {
                    color[j][i] = -1;
                    if( i > 0 ) {
                        color[j][i-1] = -1;
                    }
                    fade = margin;
                }
                last = val;
            }
            
                                            
            // right to left
            last = type[j][imageSize-1]  > 0;
            fade = 0;
            for( int i = imageSize-1; i >= 0; i-- ) {
                int c = color[j][i];
                boolean val = type[j][i]  > 0;
                if( val == last ) {
                    int g = (c >> 8) & 0xff;
                    int b = c & 0xff;
                    if( c > 0 ) {         
                        if( val ) {
                            fade = Math.max(fade, (int)((g)/mult));
                        } else {
                            fade = Math.max(fade, (int)((b)/mult));
                        }
                        fade = Math.min(margin, fade);
                    }
                    if( fade > 0 ) {
                        double s = (double)fade / margin;
                        if( last ) {
                            color[j][i] = Math.max(g, ((int)(s * 255)) & 0xff) << 8;
                        } else {
                            color[j][i] = Math.max(b, ((int)(s * 255)) & 0xff);                                                            
                        }
                    }
                    fade--;
                } else if( val != last ) {
                    color[j][i] = -1;
                    if( i > 0 ) {
                        color[j][i-1] = -1;
                    }
                    fade = margin;
                }    
                last = val;
            }            
        }

        byte[] img = new byte[imageSize*imageSize*4];
        int pos = 0;
        for( int i = 0; i < imageSize; i++ ) { 
            for( int j = 0; j < imageSize; j++ ) {
                int c = color[j][i];
                // Boundary pixels become a=255, r=g=b=0.
                if( c < 0 ) {
                    img[pos++] = (byte)255;
                    img[pos++] = (byte)0;
                    img[pos++] = (byte)0;
                    img[pos++] = (byte)0;                    
                    continue;
                }
                int r =0;
                int g = (c >> 8) & 0xff;
                int b = c & 0xff;
                // Band strength sets alpha over a fixed color: land uses green 85 with alpha
                // (v/255)²·196, water blue 85 with alpha v/255·64, e.g. land 128 gives alpha 49
                // and water 255 gives 64. A zero pixel stays fully transparent.
                double a = Math.max(g,b) / 255.0;
                if( g > 0 ) {
                    g = 85;
                    b = 0;
                    a = a * a;
                    a *= 196.0;
                } else if( b > 0 ) {
                    g = 0;
                    b = 85;
                    a *= 64.0;
                }
                // The byte order a, r, g, b is what createMapImage reads as one ARGB int.
                img[pos++] = (byte)a;
                img[pos++] = (byte)r;
                img[pos++] = (byte)g;
                img[pos++] = (byte)b;                    
            }
        
        }
        
        
        return img;

    }

}
