package app.events;

/**
 * Posted on the bus when the device is turned to another of the four orientations; degrees is 0,
 * 90, 180 or 270, as OrientationManager reports it.
 */
public class OrientationEvent {

    private final int degrees;

    public OrientationEvent(int degrees) {
        this.degrees = degrees;
    }

    public int getDegrees() {
        return degrees;
    }
}
