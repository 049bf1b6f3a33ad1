/*
 * Holds one scanned robot's name, energy, bearing, velocity, time and position in public mutable
 * fields.
 */
package telbenia.utility;

import java.awt.geom.Point2D;

public class ScannedRobot {
    
    public String name = "";
    public double energy  = 0.0;
    public double bearing = 0.0;
    public long   time     = 0L;
        
    public double velocity = 0.0;

    public Point2D position;
    
    @Override
    public String toString() {
        // Position starts unset, so it must be assigned before this is called.
        return name + " " + time + " " + position.getX() + "," + position.getY() + " " + energy + " " + bearing;
    }
}
