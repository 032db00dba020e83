/*
 * Builds a curved route between two map points as a list of LatLng values. computeControlPoint
 * turns the two points into unit-sphere vectors, takes their chord midpoint and offsets its
 * latitude and/or longitude by a factor that depends on the distance between the points, giving
 * one control point. bezierPoints maps start, control and end points onto a sphere of radius 6371
 * and evaluates a quadratic Bezier at t = 0, step, 2·step and so on, converting each blended
 * vector back to a LatLng. Any exception ends sampling early, and the points gathered so far are
 * returned.
 */
package app.util2;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

import app.util.DisplayUtils;
import app.util.LogUtil;

/**
 * Bezier curve utilities
 */
public abstract class BezierUtils {

    private static final String TAG = "BezierUtils";

    /**
     * The curvature argument is the step added to t on each pass, so it sets how many points come
     * out rather than how far the curve bends. With 0.1 the loop yields 11 points, t = 0 to about
     * 1.0. The list is empty if computeControlPoint throws.
     */
    public static ArrayList bezierPoints(LatLng startPoint, LatLng endPoint, double curvature, boolean fixRotationFlag, boolean fixAscendingFlag) {

        ArrayList latLngList = new ArrayList();

        try {
            LatLng controlPoint = computeControlPoint(startPoint, endPoint, fixRotationFlag, fixAscendingFlag);

            LogUtil.logVerbose(TAG, "P1: " + startPoint.toString());
            LogUtil.logVerbose(TAG, "P2: " + endPoint.toString());
            LogUtil.logVerbose(TAG, "C: " + controlPoint.toString());

            SphericalPoint spherical1 = new SphericalPoint(startPoint);
            SphericalPoint spherical2 = new SphericalPoint(endPoint);
            SphericalPoint controlSpherical = new SphericalPoint(controlPoint);

            //note that we add an alpha here so we're sure the bezier will not skip the last point
            double alpha = 1.001;
            double t = 0.0;

            do {

                // The three weights always sum to 1, so t = 0 returns exactly the start point and
                // t = 1 the end point.
                double a = Math.pow(1.0D - t, 2.0D);
                double b = 2.0D * t * (1.0D - t);
                double c = Math.pow(t, 2.0D);

                double x = a * spherical1.coordX + b * controlSpherical.coordX + c * spherical2.coordX;
                double y = a * spherical1.coordY + b * controlSpherical.coordY + c * spherical2.coordY;
                double z = a * spherical1.coordZ + b * controlSpherical.coordZ + c * spherical2.coordZ;


                // The blended vector lies inside the sphere. toLatLng reads latitude from z over
                // the fixed radius and longitude from atan2(y, x), without rescaling the vector to
                // the surface.
                LatLng latLng = SphericalPoint.toLatLng(x, y, z);
                LogUtil.logVerbose(TAG, "t: " + t + "," + latLng.toString());
                latLngList.add(latLng);

                t += curvature;

            } while (t < alpha);

        } catch (Exception e) {
            // A null start or end point throws IllegalArgumentException and lands here, so the
            // caller gets an empty list rather than an exception.
            LogUtil.logError(TAG, "bezier " + e);
        }



        return latLngList;
    }

    /**
     * Both flags only choose which side of the midpoint the control point is pushed to.
     * fixRotationFlag keeps the higher of the two candidate latitudes, and fixAscendingFlag keeps
     * the greater of the two candidate longitudes.
     */
    private static LatLng computeControlPoint(LatLng startPoint, LatLng endPoint, boolean fixRotationFlag, boolean fixAscendingFlag) {
        if (startPoint == null || endPoint == null) {
            throw new IllegalArgumentException("two points are needed for calculation");
        }

        double lat1 = Math.toRadians(startPoint.latitude);
        double lng1 = Math.toRadians(startPoint.longitude);
        double lat2 = Math.toRadians(endPoint.latitude);
        double lng2 = Math.toRadians(endPoint.longitude);

        double x1 = Math.cos(lat1) * Math.cos(lng1);
        double y1 = Math.cos(lat1) * Math.sin(lng1);
        double z1 = Math.sin(lat1);

        double x2 = Math.cos(lat2) * Math.cos(lng2);
        double y2 = Math.cos(lat2) * Math.sin(lng2);
        double z2 = Math.sin(lat2);

        // B is the chord midpoint of the two unit vectors, not rescaled to length 1. Only its
        // direction matters for the angles below, and Lb is its length in the equatorial plane.
        double Bx = (x1 + x2) / 2.0D;
        double By = (y1 + y2) / 2.0D;
        double Bz = (z1 + z2) / 2.0D;

        double Lb = Math.sqrt(Bx * Bx + By * By);

        double d = DisplayUtils.distanceBetween(startPoint.latitude, startPoint.longitude, endPoint.latitude, endPoint.longitude);
        double r;

        double armouring = 4000000;
        // The offset factor shrinks as the points get farther apart and is clamped to [0.9,
        // 0.999999]. For example, d = 200000 gives r = 0.95 and r1 = 1.05. d = 1000000 gives 0.75,
        // which is raised to 0.9. d = 0 gives 1, which is lowered to 0.999999 so the two
        // candidates never coincide.
        r = 1.0D - d / armouring;
        if (Math.abs(r - 1) < 0.000001) {
            r = 0.999999;
        }
        if (r < 0.9) {
            r = 0.9;
        }

        double r1 = 2 - r;
        double By1 = r1 * By;

        double By2 = r * By;

        // Scaling By by r1 (>1) and r (<1) gives two longitudes, one on each side of the midpoint
        // longitude.
        double LLA = Math.atan2(By1, Bx);

        double LLB = Math.atan2(By2, Bx);

        double longtitude = (LLA > LLB ? LLA : LLB);
        double longtitude_other = (LLA < LLB ? LLA : LLB);

        // both angles lie on either side of the antimeridian: swap max and min
        if (LLA * LLB < 0 && ((LLA > Math.PI * 0.5 && LLA < Math.PI) || (LLA > -Math.PI && LLA < -Math.PI * 0.5)) && ((LLB > Math.PI * 0.5 && LLB < Math.PI) || (LLB > -Math.PI && LLB < -Math.PI * 0.5))) {
            longtitude = (LLA < LLB ? LLA : LLB);
            longtitude_other = (LLA > LLB ? LLA : LLB);
        }

        // The latitude candidates are built the same way by scaling Bz. The larger one is the more
        // northern.
        double Rx = Math.atan2(Bz * r1, Lb);
        double Ry = Math.atan2(Bz * r, Lb);

        double latitude = (Rx > Ry ? Rx : Ry);
        double latitude_other = (Rx < Ry ? Rx : Ry);

        double latDelta = lat2 - lat1;
        double latDeltaAbs = Math.abs(latDelta);
        double lngDelta = lng2 - lng1;

        // For a mostly east-west segment (latitude change under half the longitude change), the
        // longitude stays at the midpoint and only the latitude is offset. A mostly north-south
        // segment (latitude change over twice the longitude change) offsets only the longitude.
        // Anything in between offsets both.
        if (latDeltaAbs < Math.abs(lngDelta / 2.0)) {
            longtitude = Math.atan2(By, Bx);
            if (!fixRotationFlag) {
                latitude = latitude_other;
            }
        } else if (Math.abs(latDelta) > Math.abs(lngDelta * 2.0)) {
            latitude = Math.atan2(Bz, Lb);
            if (!fixAscendingFlag) {
                longtitude = longtitude_other;
            }
        } else {
            if (!fixAscendingFlag) {
                longtitude = longtitude_other;
            }
            if (!fixRotationFlag) {
                latitude = latitude_other;
            }

        }

        return new LatLng(Math.toDegrees(latitude), Math.toDegrees(longtitude));
    }

    /**
     * Holds a point as x, y, z on a sphere of radius 6371. toLatLng divides by the same radius, so
     * a surface point survives the round trip.
     */
    private static class SphericalPoint {
        double coordX;
        double coordY;
        double coordZ;

        public SphericalPoint(double lat, double lng) {
            lat = Math.toRadians(lat);
            lng = Math.toRadians(lng);

            double r = 6371;

            this.coordX = r * Math.cos(lat) * Math.cos(lng);
            this.coordY = r * Math.cos(lat) * Math.sin(lng);
            this.coordZ = r * Math.sin(lat);
        }

        public SphericalPoint(LatLng latLng) {
            this(latLng.latitude, latLng.longitude);
        }

        public static LatLng toLatLng(double x, double y, double z) {
            double r = 6371;

            double latRad = Math.asin(z / r);
            double b = Math.atan2(y, x);

            double latitude = Math.toDegrees(latRad);
            double longitude = Math.toDegrees(b);

            return new LatLng(latitude, longitude);
        }
    }
}
