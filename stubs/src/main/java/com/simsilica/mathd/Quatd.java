// Stand-in for the maker's double-precision quaternion class, written from this project's callers.
package com.simsilica.mathd;

import java.io.Serializable;

/**
 *  A mutable rotation quaternion of doubles (x, y, z imaginary parts and w
 *  the real part). A new Quatd is the identity rotation.
 *
 *  Euler angles use the y-up convention: index/argument 0 is the x angle
 *  (pitch), 1 the y angle (yaw), 2 the z angle (roll). The rotation they
 *  describe is yaw * pitch * roll, so a vector is rolled about z first,
 *  then pitched about x, then turned about y. Yaw 0 faces +Z and a yaw of
 *  a turns +Z into (sin a, 0, cos a).
 */
public class Quatd implements Serializable {

    static final long serialVersionUID = 1L;

    public double x;
    public double y;
    public double z;
    public double w;

    public Quatd() {
        this.w = 1;
    }

    public Quatd( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }

    public Quatd set( double x, double y, double z, double w ) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
        return this;
    }

    public Quatd set( Quatd q ) {
        return set(q.x, q.y, q.z, q.w);
    }

    /**
     *  Sets this quaternion from x (pitch), y (yaw) and z (roll) angles in
     *  radians and returns this.
     */
    public Quatd fromAngles( double xAngle, double yAngle, double zAngle ) {
        double sx = Math.sin(xAngle * 0.5);
        double cx = Math.cos(xAngle * 0.5);
        double sy = Math.sin(yAngle * 0.5);
        double cy = Math.cos(yAngle * 0.5);
        double sz = Math.sin(zAngle * 0.5);
        double cz = Math.cos(zAngle * 0.5);

        // yaw * pitch: (0, sy, 0, cy) * (sx, 0, 0, cx)
        double qx = cy * sx;
        double qy = sy * cx;
        double qz = -sy * sx;
        double qw = cy * cx;

        // ... * roll: (qx, qy, qz, qw) * (0, 0, sz, cz)
        return set(qx * cz + qy * sz,
                   qy * cz - qx * sz,
                   qz * cz + qw * sz,
                   qw * cz - qz * sz);
    }

    /**
     *  Sets this quaternion from angles[0] = x (pitch), angles[1] = y (yaw)
     *  and angles[2] = z (roll) in radians and returns this.
     */
    public Quatd fromAngles( double[] angles ) {
        return fromAngles(angles[0], angles[1], angles[2]);
    }

    /**
     *  Returns the x (pitch), y (yaw) and z (roll) angles in radians of this
     *  rotation, in store, or in a new array when store is null. The inverse
     *  of fromAngles: pitch is in -pi/2..pi/2, yaw and roll in -pi..pi. When
     *  pitch is straight up or down the roll is reported as 0.
     */
    public double[] toAngles( double[] store ) {
        if( store == null ) {
            store = new double[3];
        }
        // Rotation matrix entries, scaled for a quaternion that is not
        // quite unit length.
        double s = 2.0 / (x * x + y * y + z * z + w * w);
        double m00 = 1 - s * (y * y + z * z);
        double m02 = s * (x * z + y * w);
        double m10 = s * (x * y + z * w);
        double m11 = 1 - s * (x * x + z * z);
        double m12 = s * (y * z - x * w);
        double m20 = s * (x * z - y * w);
        double m22 = 1 - s * (x * x + y * y);

        // For yaw * pitch * roll: m12 = -sin(pitch), m02/m22 give the yaw
        // and m10/m11 the roll, each scaled by cos(pitch).
        double sinPitch = Math.max(-1.0, Math.min(1.0, -m12));
        store[0] = Math.asin(sinPitch);
        if( Math.abs(sinPitch) < 0.9999999 ) {
            store[1] = Math.atan2(m02, m22);
            store[2] = Math.atan2(m10, m11);
        } else {
            // Straight up or down: yaw and roll turn about the same axis,
            // so all of it is put in the yaw.
            store[1] = Math.atan2(-m20, m00);
            store[2] = 0;
        }
        return store;
    }

    /**
     *  Returns this * q in store (which may be this or q), or in a new
     *  quaternion when store is null. Applying the result rotates by q
     *  first and then by this.
     */
    public Quatd mult( Quatd q, Quatd store ) {
        if( store == null ) {
            store = new Quatd();
        }
        double rx = w * q.x + x * q.w + y * q.z - z * q.y;
        double ry = w * q.y - x * q.z + y * q.w + z * q.x;
        double rz = w * q.z + x * q.y - y * q.x + z * q.w;
        double rw = w * q.w - x * q.x - y * q.y - z * q.z;
        return store.set(rx, ry, rz, rw);
    }

    /**
     *  Returns v rotated by this quaternion as a new vector.
     */
    public Vec3d mult( Vec3d v ) {
        return mult(v, new Vec3d());
    }

    /**
     *  Rotates v by this (unit) quaternion into store and returns store.
     *  store may be v itself.
     */
    public Vec3d mult( Vec3d v, Vec3d store ) {
        // t = 2 * (q.xyz cross v); v' = v + w * t + q.xyz cross t
        double tx = 2 * (y * v.z - z * v.y);
        double ty = 2 * (z * v.x - x * v.z);
        double tz = 2 * (x * v.y - y * v.x);
        double rx = v.x + w * tx + (y * tz - z * ty);
        double ry = v.y + w * ty + (z * tx - x * tz);
        double rz = v.z + w * tz + (x * ty - y * tx);
        return store.set(rx, ry, rz);
    }

    /**
     *  Returns the inverse rotation as a new quaternion.
     */
    public Quatd inverse() {
        double n = x * x + y * y + z * z + w * w;
        return new Quatd(-x / n, -y / n, -z / n, w / n);
    }

    @Override
    public boolean equals( Object o ) {
        if( o == this ) {
            return true;
        }
        if( !(o instanceof Quatd) ) {
            return false;
        }
        Quatd other = (Quatd)o;
        return Double.compare(x, other.x) == 0
            && Double.compare(y, other.y) == 0
            && Double.compare(z, other.z) == 0
            && Double.compare(w, other.w) == 0;
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(x);
        h = h * 31 + Double.hashCode(y);
        h = h * 31 + Double.hashCode(z);
        h = h * 31 + Double.hashCode(w);
        return h;
    }

    @Override
    public String toString() {
        return "Quatd[" + x + ", " + y + ", " + z + ", " + w + "]";
    }
}
