package telbenia.utility;

import java.awt.geom.Point2D;

/**
 * Math shared by the gun and the surfer. Angles are Robocode's: 0 is north and they run
 * clockwise, so x moves by the sine and y by the cosine.
 */
public class Utils {

	/**
	 * Rolling average in which the old value weighs n and the new entry weighs weight.
	 */
	public static double rollingAvg(double value, double newEntry, double n, double weight) {
		// For example, value 10 with n 3 and newEntry 20 with weight 1 gives (30 + 20) / 4 = 12.5.
		return (value * n + newEntry * weight) / (n + weight);
	}

	public static double toDegrees(double radians) {
		return Math.toDegrees(radians);
	}

	public static double bulletVelocity(double power) {
		// Power 3 gives 11 and power 0.1 gives 19.7.
		return 20 - 3 * power;
	}

	public static Point2D project(Point2D point, double angle, double length) {
		return new Point2D.Double(point.getX() + Math.sin(angle) * length,
				point.getY() + Math.cos(angle) * length);
	}

	public static double absoluteBearing(Point2D from, Point2D to) {
		// The x difference comes first, so 0 is north and the result matches project.
		return Math.atan2(to.getX() - from.getX(), to.getY() - from.getY());
	}

	/**
	 * A robot turns at most 10 - 0.75 * |velocity| degrees a tick.
	 */
	public static double getMaxTurningInOneTick(double velocity) {
		return Math.toRadians(10 - 0.75 * Math.abs(velocity));
	}

	public static double limit(double min, double value, double max) {
		return Math.max(min, Math.min(value, max));
	}
}
