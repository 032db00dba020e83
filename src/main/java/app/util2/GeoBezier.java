/*
 * Builds a curved path between two map points as a quadratic Bezier curve evaluated in 3D.
 * computeControlPoint offsets a control point from the great-circle midpoint, choosing the side
 * from the direction between the points and the two flags. bezierPoints converts both ends and
 * that control point to Earth-centred coordinates, blends them for each step of t and turns each
 * blend back into latitude and longitude.
 */
package app.util2;

import com.amap.api.maps.model.LatLng;

import app.util.DisplayUtils;
import app.util.LogUtil;

import java.util.ArrayList;

public abstract class GeoBezier {

	private static final String TAG;

	static {
		TAG = "GeoBezier";
	}

	private static class SpherePoint {

		// in km
		double x;
		double y;
		double z;

		public SpherePoint(double latitude, double longitude) {

			double latRads = Math.toRadians(latitude);
			double lngRads = Math.toRadians(longitude);

			// in km
			x = Math.cos(latRads) * 6371 * Math.cos(lngRads);
			y = Math.cos(latRads) * 6371 * Math.sin(lngRads);
			z = Math.sin(latRads) * 6371;
		}

		/**
		 * Takes cartesian x, y and z in the parameters named lat, lng and alt: latitude is asin of
		 * z over the radius 6371, longitude is atan2 of y over x, both in degrees.
		 */
		public static LatLng toLatLng(double lat, double lng, double alt) {
			LatLng	l = new LatLng(Math.toDegrees(Math.asin(alt / 6371)), Math.toDegrees(Math.atan2(lng, lat)));


			return l;
		}
		public SpherePoint(LatLng point) {

			this(point.latitude, point.longitude);
		}
	}

	/**
	 * Quadratic bezier curve between two points on the sphere.
	 *
	 * @return ArrayList of LatLng
	 */
	public static ArrayList bezierPoints(LatLng P1, LatLng P2, double precision, boolean baseX,  boolean baseY) {
		ArrayList	l=new ArrayList();
		try {
			LatLng C = computeControlPoint(P1, P2, baseX, baseY);



			LogUtil.logVerbose(TAG, "P1: "+P1.toString());
			LogUtil.logVerbose(TAG, "P2: "+P2.toString());
			LogUtil.logVerbose(TAG, "C: "+C.toString());

			SpherePoint x1 = new SpherePoint(P1);
			SpherePoint x2 = new SpherePoint(P2);
			SpherePoint c = new SpherePoint(C);

			double t = 0.0;
			// The 1.001 bound lets the summed t reach about 1.0 despite rounding, so the end point
			// is kept; precision 0.1 yields 11 points.
			while (t < 1.001) {
				// Quadratic Bernstein weights sum to 1, so t = 0 gives P1 and t = 1 gives P2; at t
				// = 0.5 they are 0.25, 0.5 and 0.25.
				double w1 = Math.pow(1 - t, 2);
				double w2 = Math.pow(t, 2);
				double wc = 2 * t * (1 - t);
				double px = x1.x * w1 + c.x * wc + x2.x * w2;
				double py = x1.y * w1 + c.y * wc + x2.y * w2;
				double pz = w1 * x1.z + wc * c.z + w2 * x2.z;

				LatLng bPoint = SpherePoint.toLatLng(px, py, pz);

				LogUtil.logVerbose(TAG, "t: "+t+","+ bPoint.toString());

				l.add(bPoint);

				t+= precision;
			}
		}catch (Exception e){
			// Any exception, including the one for a null end point, is only logged, and the
			// points gathered so far are returned.
			LogUtil.logError(TAG, "bezier "+ e);
		}
		return	l;
	}

	private static LatLng computeControlPoint(LatLng P1, LatLng P2, boolean baseX,  boolean baseY) {



		if(P1 == null || P2 == null){
			throw new IllegalArgumentException("two points are needed for calculation");
		}

		double lat1 = Math.toRadians(P1.latitude);
		double lng1 = Math.toRadians(P1.longitude);
		double lat2 = Math.toRadians(P2.latitude);
		double lng2 = Math.toRadians(P2.longitude);

		// Converting sphere coordinates
		// into 3D cartesian coordinates
		double x1 = Math.cos(lat1) * Math.cos(lng1);
		double y1 = Math.cos(lat1) * Math.sin(lng1);
		double z1 = Math.sin(lat1);

		double x2 = Math.cos(lat2) * Math.cos(lng2);
		double y2 = Math.cos(lat2) * Math.sin(lng2);
		double z2 = Math.sin(lat2);

		//获取两个点的中点坐标
		double xMid = (x1 + x2) / 2;
		double yMid = (y1 + y2) / 2;
		double zMid = (z1 + z2) / 2;

		double hypMid = Math.sqrt(xMid * xMid + yMid * yMid);

		// pull factor shrinks with the distance between the points, bounded to [0.9, 0.999999]
		double pullBack = 1 - DisplayUtils.getDistance(P1.latitude, P1.longitude, P2.latitude, P2.longitude) / 4E06;

		// Example: a separation of 200000 gives pullBack 0.95 and pullBack0 1.05; zero separation
		// would give exactly 1 and identical candidates, so it is nudged; 400000 or more clamps to
		// 0.9.
		if(Math.abs(pullBack -1) < 0.000001){
			pullBack = 0.999999;
		}

		if(pullBack < 0.9){
			pullBack = 0.9;
		}

		double pullBack0 = 2-pullBack;

		// candidate longitudes on either side of the midpoint
		double c1 = Math.atan2(yMid * pullBack0, xMid);
		double c2 = Math.atan2(yMid * pullBack, xMid);
		double yLat = (c1 > c2 ? c1 : c2);
		double yLatMin = (c1 < c2 ? c1 : c2);
		if (c1 * c2 < 0
				&& (c1 > Math.PI / 2 && c1 < Math.PI || c1 > -Math.PI && c1 < -Math.PI / 2)
				&& (c2 > Math.PI / 2 && c2 < Math.PI || c2 > -Math.PI && c2 < -Math.PI / 2)) {
			// both candidates lie across the antimeridian
			yLat = (c1 < c2 ? c1 : c2);
			yLatMin = (c1 > c2 ? c1 : c2);
		}

		// candidate latitudes on either side of the midpoint
		double b1 = Math.atan2(pullBack0 * zMid, hypMid);
		double b2 = Math.atan2(pullBack * zMid, hypMid);
		double xLat = (b1 > b2 ? b1 : b2);
		double xLatMin = (b1 < b2 ? b1 : b2);

		double pullL = lat2 - lat1;
		double pullW = lng2 - lng1;
		// Mostly east-west pairs keep the midpoint longitude and offset only the latitude, the
		// smaller candidate when baseX is false; a 1 degree latitude change against 4 degrees of
		// longitude lands here.
		if (Math.abs(pullL) < Math.abs(pullW / 2)) {
			yLat = Math.atan2(yMid, xMid);
			if (!baseX) {
				xLat = xLatMin;
			}
		} else if (Math.abs(pullL) > Math.abs(pullW * 2)) {
			xLat = Math.atan2(zMid, hypMid);
			if (!baseY) {
				yLat = yLatMin;
			}
		} else {
			if (!baseY) {
				yLat = yLatMin;
			}
			if (!baseX) {
				xLat = xLatMin;
			}
		}
		// xLat holds the latitude and yLat the longitude, both in radians until here.
		return new LatLng(Math.toDegrees(xLat), Math.toDegrees(yLat));

	}


}
