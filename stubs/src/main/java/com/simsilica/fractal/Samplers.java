// Stand-in for the maker's fractal noise library: seeded noise and sampler arithmetic, written from this project's callers.
package com.simsilica.fractal;

import java.util.Arrays;

import com.simsilica.mathd.Vec3d;

/**
 *  Static factories that build samplers from other samplers: coordinate
 *  scaling and offsets, arithmetic and value shaping.  Each result prints
 *  as "Samplers.name[arguments]" (constants as "Constant[value]").
 */
public class Samplers {

    private Samplers() {
    }

    /**
     *  Samples the source at (x * fx, y * fy, z * fz).  A factor of 0
     *  makes the result ignore that axis.
     */
    public static Sampler resample( Sampler source, double fx, double fy, double fz ) {
        return new Op("Samplers.resample", source, fx, fy, fz) {
            public double getSample( double x, double y, double z ) {
                return source.getSample(x * fx, y * fy, z * fz);
            }
        };
    }

    /**
     *  Samples the source at the point moved by the values of dx, dy and dz
     *  at that point.
     */
    public static Sampler offset( Sampler source, Sampler dx, Sampler dy, Sampler dz ) {
        return new Op("Samplers.offset", source, dx, dy, dz) {
            public double getSample( double x, double y, double z ) {
                return source.getSample(x + dx.getSample(x, y, z),
                                        y + dy.getSample(x, y, z),
                                        z + dz.getSample(x, y, z));
            }
        };
    }

    public static Sampler constant( double value ) {
        return new Op("Constant", value) {
            public double getSample( double x, double y, double z ) {
                return value;
            }
        };
    }

    /**
     *  The point's coordinates dotted with the vector: x*v.x + y*v.y + z*v.z.
     */
    public static Sampler dot( Vec3d v ) {
        double vx = v.x;
        double vy = v.y;
        double vz = v.z;
        return new Op("Samplers.dot", vx, vy, vz) {
            public double getSample( double x, double y, double z ) {
                return x * vx + y * vy + z * vz;
            }
        };
    }

    public static Sampler scale( Sampler source, double scale ) {
        return new Op("Samplers.scale", source, scale) {
            public double getSample( double x, double y, double z ) {
                return source.getSample(x, y, z) * scale;
            }
        };
    }

    public static Sampler add( Sampler... sources ) {
        Sampler[] list = sources.clone();
        return new Op("Samplers.add", (Object[])list) {
            public double getSample( double x, double y, double z ) {
                double sum = 0;
                for( Sampler s : list ) {
                    sum += s.getSample(x, y, z);
                }
                return sum;
            }
        };
    }

    public static Sampler subtract( Sampler a, Sampler b ) {
        return new Op("Samplers.subtract", a, b) {
            public double getSample( double x, double y, double z ) {
                return a.getSample(x, y, z) - b.getSample(x, y, z);
            }
        };
    }

    public static Sampler mult( Sampler a, Sampler b ) {
        return new Op("Samplers.mult", a, b) {
            public double getSample( double x, double y, double z ) {
                return a.getSample(x, y, z) * b.getSample(x, y, z);
            }
        };
    }

    public static Sampler max( Sampler a, Sampler b ) {
        return new Op("Samplers.max", a, b) {
            public double getSample( double x, double y, double z ) {
                return Math.max(a.getSample(x, y, z), b.getSample(x, y, z));
            }
        };
    }

    public static Sampler pow( Sampler source, double power ) {
        return new Op("Samplers.pow", source, power) {
            public double getSample( double x, double y, double z ) {
                return Math.pow(source.getSample(x, y, z), power);
            }
        };
    }

    public static Sampler sin( Sampler source ) {
        return new Op("Samplers.sin", source) {
            public double getSample( double x, double y, double z ) {
                return Math.sin(source.getSample(x, y, z));
            }
        };
    }

    /**
     *  Limits values to [min, max].
     */
    public static Sampler clamp( Sampler source, double min, double max ) {
        return new Op("Samplers.clamp", source, min, max) {
            public double getSample( double x, double y, double z ) {
                return FractalUtils.clamp(source.getSample(x, y, z), min, max);
            }
        };
    }

    /**
     *  Cuts values off at min and max; the same values as clamp, kept as
     *  its own name in the printed form.
     */
    public static Sampler clip( Sampler source, double min, double max ) {
        return new Op("Samplers.clip", source, min, max) {
            public double getSample( double x, double y, double z ) {
                return FractalUtils.clamp(source.getSample(x, y, z), min, max);
            }
        };
    }

    /**
     *  Folds values back into [min, max] as if bouncing off the ends:
     *  with (-128, 512), 1000 becomes 24 and -188 becomes -68.  Values
     *  more than a full range out keep folding back and forth.
     */
    public static Sampler reflect( Sampler source, double min, double max ) {
        double range = max - min;
        double period = range * 2;
        return new Op("Samplers.reflect", source, min, max) {
            public double getSample( double x, double y, double z ) {
                double t = (source.getSample(x, y, z) - min) % period;
                if( t < 0 ) {
                    t += period;
                }
                if( t > range ) {
                    t = period - t;
                }
                return min + t;
            }
        };
    }

    public static Sampler smoothStep( double edge0, double edge1, Sampler source ) {
        return new Op("Samplers.smoothStep", edge0, edge1, source) {
            public double getSample( double x, double y, double z ) {
                return FractalUtils.smoothStep(edge0, edge1, source.getSample(x, y, z));
            }
        };
    }

    public static Sampler step( double edge, Sampler source ) {
        return new Op("Samplers.step", edge, source) {
            public double getSample( double x, double y, double z ) {
                return FractalUtils.step(edge, source.getSample(x, y, z));
            }
        };
    }

    /**
     *  Applies FractalUtils.reslope() to each value.
     */
    public static Sampler reslope( Sampler source, double power, double edge, double slope ) {
        return new Op("Samplers.reslope", source, power, edge, slope) {
            public double getSample( double x, double y, double z ) {
                return FractalUtils.reslope(source.getSample(x, y, z), power, edge, slope);
            }
        };
    }

    /**
     *  Base for the samplers built here: prints as name[arg, arg, ...].
     */
    private static abstract class Op implements Sampler {
        private final String name;
        private final Object[] args;

        Op( String name, Object... args ) {
            this.name = name;
            this.args = args;
        }

        @Override
        public String toString() {
            return name + Arrays.toString(args);
        }
    }
}
