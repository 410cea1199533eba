// Stand-in for the maker's double-precision vector class, written from this project's callers.
package com.simsilica.mathd;

import java.io.Serializable;

/**
 *  A mutable 3D vector of doubles. Methods named "...Local" change this
 *  vector and return it; the others return a new vector.
 */
public class Vec3d implements Cloneable, Serializable {

    static final long serialVersionUID = 1L;

    public static final Vec3d UNIT_X = new Vec3d(1, 0, 0);
    public static final Vec3d UNIT_Y = new Vec3d(0, 1, 0);
    public static final Vec3d UNIT_Z = new Vec3d(0, 0, 1);

    public double x;
    public double y;
    public double z;

    public Vec3d() {
    }

    public Vec3d( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3d set( double x, double y, double z ) {
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    public Vec3d set( Vec3d v ) {
        return set(v.x, v.y, v.z);
    }

    public Vec3d add( Vec3d v ) {
        return new Vec3d(x + v.x, y + v.y, z + v.z);
    }

    public Vec3d add( double x, double y, double z ) {
        return new Vec3d(this.x + x, this.y + y, this.z + z);
    }

    public Vec3d addLocal( Vec3d v ) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vec3d addLocal( Vec3i v ) {
        return set(x + v.x, y + v.y, z + v.z);
    }

    public Vec3d addLocal( double x, double y, double z ) {
        return set(this.x + x, this.y + y, this.z + z);
    }

    public Vec3d subtract( Vec3d v ) {
        return new Vec3d(x - v.x, y - v.y, z - v.z);
    }

    public Vec3d subtract( Vec3i v ) {
        return new Vec3d(x - v.x, y - v.y, z - v.z);
    }

    public Vec3d subtractLocal( Vec3d v ) {
        return set(x - v.x, y - v.y, z - v.z);
    }

    public Vec3d mult( double s ) {
        return new Vec3d(x * s, y * s, z * s);
    }

    public Vec3d multLocal( double s ) {
        return set(x * s, y * s, z * s);
    }

    public Vec3d divideLocal( double s ) {
        return set(x / s, y / s, z / s);
    }

    public double dot( Vec3d v ) {
        return x * v.x + y * v.y + z * v.z;
    }

    public double dot( double x, double y, double z ) {
        return this.x * x + this.y * y + this.z * z;
    }

    public double lengthSq() {
        return x * x + y * y + z * z;
    }

    public double length() {
        return Math.sqrt(lengthSq());
    }

    /**
     *  Returns a unit-length copy. A zero vector is returned unchanged
     *  since it has no direction.
     */
    public Vec3d normalize() {
        return clone().normalizeLocal();
    }

    /**
     *  Scales this vector to unit length. A zero vector is left unchanged.
     */
    public Vec3d normalizeLocal() {
        double len = length();
        if( len == 0 ) {
            return this;
        }
        return set(x / len, y / len, z / len);
    }

    public double distanceSq( double x, double y, double z ) {
        double dx = this.x - x;
        double dy = this.y - y;
        double dz = this.z - z;
        return dx * dx + dy * dy + dz * dz;
    }

    public double distanceSq( Vec3d v ) {
        return distanceSq(v.x, v.y, v.z);
    }

    public double distanceSq( Vec3i v ) {
        return distanceSq(v.x, v.y, v.z);
    }

    /**
     *  Returns the integer cell containing this point (each component
     *  rounded down).
     */
    public Vec3i floor() {
        return new Vec3i((int)Math.floor(x), (int)Math.floor(y), (int)Math.floor(z));
    }

    @Override
    public Vec3d clone() {
        return new Vec3d(x, y, z);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Vec3d) ) {
            return false;
        }
        Vec3d other = (Vec3d)o;
        return Double.compare(x, other.x) == 0
            && Double.compare(y, other.y) == 0
            && Double.compare(z, other.z) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(x);
        h = h * 31 + Double.hashCode(y);
        h = h * 31 + Double.hashCode(z);
        return h;
    }

    @Override
    public String toString() {
        return "Vec3d[" + x + ", " + y + ", " + z + "]";
    }
}
