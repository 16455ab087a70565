/*
 * Holds one map region: its outline as GeoPoints, a derived center, a display Style, labels and
 * many state flags. setPoints stores the outline and compares its first and last points to decide
 * whether it is a closed polygon. It then sets the center from the polygon centroid in zoom-22
 * Mercator pixels, or from the last point of an open line. containsPoint tests a position with
 * even-odd ray casting, and regions sort by priority.
 */
package com.fenrovia.engine;

import android.graphics.Paint;
import android.graphics.drawable.Drawable;

import com.fenrovia.engine.core.model.GeoPoint;
import com.fenrovia.engine.core.util.MercatorProjection;

import java.util.ArrayList;
import java.util.List;

class Region implements Comparable {
	/**
	 * Spherical Mercator in meters: longitude 180 maps to x 20037508.34, and latitude 0 maps to y
	 * 0 because tan of 45 degrees is 1.
	 */
	public static double[] lonLatToMercator(double longitude, double latitude) {
		final double HALF_CIRCUMFERENCE = 20037508.34;
		double mx = longitude * HALF_CIRCUMFERENCE / 180;
		double my = Math.log(Math.tan((90 + latitude) * Math.PI / 360)) / (Math.PI / 180);
		my = my * HALF_CIRCUMFERENCE / 180;
		return new double[]{mx, my};
	}
	/**
	 * Inverse of lonLatToMercator, using the same half circumference.
	 */
	public static double[] mercatorToLonLat(double mx, double my) {
		final double HALF_CIRCUMFERENCE = 20037508.34;
        double longitude = (mx / HALF_CIRCUMFERENCE) * 180;

        my = (my / HALF_CIRCUMFERENCE) * 180;
        // 2 atan(exp(y)) - pi/2 reverses the log(tan) step of lonLatToMercator and yields degrees.
        my = 180 / Math.PI * (2 * Math.atan(Math.exp(my * Math.PI / 180)) - Math.PI / 2);
        double latitude = my;

        return new double[]{longitude, latitude};
    }

	public byte level = 0;
	public int priority = 0;
	public byte kind = 0;
	public String label1 = null;

	public String label2 = null;
	public String label3 = null;
	public String label4 = null;
	public String label5 = null;
	public boolean selected = false;
	public String name;
	public String label6 = null;
	public boolean visible = false;
	public String label7 = null;
	public String getLabel1() {
		return label1;
	}
	public void setLabel1(String label1) {
		this.label1 = label1;
	}

	public String getLabel2() {
		return label2;
	}
	public void setLabel2(String label2) {
		this.label2 = label2;
	}
	public String getLabel3() {
		return label3;
	}
	public void setLabel3(String label3) {
		this.label3 = label3;
	}
	public String getLabel4() {
		return label4;
	}
	public void setLabel4(String label4) {
		this.label4 = label4;
	}

	public String getLabel5() {
		return label5;
	}
	public void setLabel5(String label5) {
		this.label5 = label5;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public String getLabel6() {
		return label6;
	}

	public void setLabel6(String label6) {
		this.label6 = label6;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean v) {
		this.visible = v;
	}

	public String getLabel7() {
		return label7;
	}

	public void setLabel7(String label7) {
		this.label7 = label7;
	}

	public String label8 = null;
	public String getLabel8() {
		return label8;
	}
	public void setLabel8(String label8) {
		this.label8 = label8;
	}

	public String label9 = null;
	public String getLabel9() {
		return label9;
	}
	public void setLabel9(String label9) {
		this.label9 = label9;
	}

	public String label10 = null;
	public String getLabel10() {
		return label10;
	}
	public void setLabel10(String label10) {
		this.label10 = label10;
	}
	public String getName() {
		return name;
	}
	public long updateTime = 0L;
	public long getUpdateTime() {
		return updateTime;
	}

	public String description = null;
	public String getDescription() {
		return description;
	}

	public String code = null;
	public String getCode() {
		return code;
	}

	/**
	 * Set by setPoints from whether the outline's first and last points match.
	 */
	public boolean closed = true;
	public boolean isClosed() {
		return closed;
	}
	public double centerLat;
	public double getCenterLat() {
		return this.centerLat;
	}

	public double centerLng;
	public double getCenterLng() {
		return this.centerLng;
	}

	/**
	 * Orders styles by sortKey alone. Both keys must be non-null, and comparing with a non-Style
	 * throws ClassCastException.
	 */
	static class Style implements Comparable {
		byte flag = 0;
		byte kind = 0;
		int order;
		String sortKey;
		public int compareBySortKey(Style another) { return sortKey.compareTo(another.sortKey); }

		Paint fillPaint;
		Paint strokePaint;
		Paint textPaint;

		Paint shadowPaint;

		@Override
		public int compareTo(Object another) {
			return compareBySortKey((Style) another);
		}
	}

	public Style style = new Style();
	public Style getStyle() {
		return style;
	}
	public void setStyle(Style style) {
		this.style = style;
	}
	public int getStyleFlag() {
		return style.flag;
	}

	/**
	 * A projected coordinate that also keeps the Region it was made for.
	 */
	public class Point {
		Point(double x, double y) {
			this.x = x;
			this.y = y;
		}
		final double x, y;
		final Region region = Region.this;
	}

	public List<GeoPoint> points = new ArrayList<>();

	/**
	 * Shoelace formula over consecutive pairs, so the array must repeat its first point at the
	 * end; counter-clockwise order gives a positive result. The unit square
	 * (0,0),(1,0),(1,1),(0,1),(0,0) gives terms 0+1+1+0 = 2, so area 1.
	 */
	public double signedArea(Point[] points) {
		double sum = 0f;
		for (int i = 0; i < points.length - 1; ++i)
			sum = sum + (points[i].x * points[i + 1].y) - (points[i].y * points[i + 1].x);
		return sum * 0.5;
	}

	/**
	 * factor accumulates twice the signed area, so each coordinate is its weighted sum divided by
	 * six times the area. For the closed unit square, factor is 2 and both sums are 3, giving
	 * (0.5, 0.5); zero area divides by zero.
	 */
	public Point centroid(Point[] points) {
		double x = 0f, y = 0f, det, factor = 0f;
		for (int i = 0; i < points.length - 1; ++i) {
			det = -(points[i].y * points[i + 1].x - points[i].x * points[i + 1].y);
			x += (points[i].x + points[i + 1].x) * det;
			y += (points[i].y + points[i + 1].y) * det;
			factor += det;
		}
		return new Point(x / (3.0 * factor), y / (3.0 * factor));
	}

	public void setPoints(List<GeoPoint> points) {
		this.points = points;

		// An outline whose last point differs from its first is an open line, and its center is
		// simply that last point.
		if (points != null && points.size() > 1) {
			if (points.get(0).compareTo(points.get(points.size() - 1)) != 0) {
				closed = false;
				this.centerLng = points.get(points.size() - 1).longitude;
				this.centerLat = points.get(points.size() - 1).latitude;
				return;
			}
			closed = true;

		}

		// Closed rings, and single points, continue here. Points are projected at zoom 22 and
		// shifted so the first point is the origin, which keeps centroid's products small. The
		// first point is also stored in the extra last slot to close the ring.
		Point[] mp = new Point[points.size() + 1];
		int counter = 0;
		Point firstMP = null;
		for (GeoPoint p : points) {
			double[] m = {MercatorProjection.longitudeToPixelX(p.longitude, 22.0F),
					MercatorProjection.latitudeToPixelY(p.latitude, 22.0F)};
			if (counter == 0) { firstMP = new Point(m[0], m[1]); }
			Point point = new Point(m[0] - firstMP.x, m[1] - firstMP.y);
			if (counter == 0) { mp[points.size()] = point; }
			mp[counter++] = point;
		}

		Point cen = centroid(mp);

		try {
			double longitude = MercatorProjection.pixelXToLongitude(cen.x + firstMP.x, 22.0F);
			double latitude = MercatorProjection.pixelYToLatitude(cen.y + firstMP.y, 22.0F);
			// A degenerate ring such as a single point makes factor 0 and the centroid NaN, so the
			// center falls back to 0,0.
			if (!Double.isNaN(longitude) && !Double.isNaN(latitude)) {
				this.centerLat = latitude;
				this.centerLng = longitude;
			} else {
				this.centerLng = 0;
				this.centerLat = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();

			this.centerLng = points.get(points.size() - 1).longitude;
			this.centerLat = points.get(points.size() - 1).latitude;

		}
	}

	Drawable icon = null;

	public List<Integer> floorIds = new ArrayList<>();

	public String nameEn = null;
	public String nameCn = null;

	public String addressEn = null;
	public String addressCn = null;
	public String phone = null;
	public String url = null;
	public String imageUrl = null;
	public String tag = null;

	public boolean edited = false;
	public boolean hidden = false;

	public boolean enabled = true;
	public boolean focused = false;
	public boolean highlighted = false;
	public boolean locked = false;
	public boolean checked = false;

	public double area = 0;
	public boolean flagged = false;

	public int sortOrder = Integer.MAX_VALUE;

	/**
	 * Treats longitude as x and latitude as y, and counts edges that straddle the latitude and
	 * cross it east of the point; an odd count means inside. Fewer than three points never contain
	 * anything, and a repeated closing point forms a zero-length edge that never straddles.
	 */
	public boolean containsPoint(double longitude, double latitude) {
		if (points.size() < 3) return false;
		boolean oddNodes=false;
		int j= points.size() - 1;
		for (int i=0; i< points.size(); i++) {
			if (((this.points.get(i).latitude > latitude) != (this.points.get(j).latitude > latitude)) &&
					(longitude < (points.get(j).longitude - points.get(i).longitude) * (latitude - points.get(i).latitude) / (points.get(j).latitude - points.get(i).latitude) + points.get(i).longitude)) {
				oddNodes = !oddNodes;
			}
			j = i;
		}
		return oddNodes;
	}
	/**
	 * Ascending by priority; compareTo casts, so only Regions may be compared.
	 */
	public int compareByPriority(Region another) {
		if (priority > another.priority) return 1;
		else if (priority == another.priority) return 0;
		else return -1;
	}

	@Override
	public int compareTo(Object another) {
		return compareByPriority((Region) another);
	}
}
