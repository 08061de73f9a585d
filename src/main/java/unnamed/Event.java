package unnamed;

/**
 * A rectangle on the map: a wall region, an actor's body or sensor box, or a trigger zone whose
 * eventId names the script entry it runs. Boxes built without an eventId hold -1 and run nothing.
 */
public final class Event {

    public int x;
    public int y;
    public int width;
    public int height;
    /**
     * -1 marks a box that runs no script entry; of the constructors, only the five-argument one
     * sets any other value.
     */
    public int eventId = -1;
    public int index;
    // trigger type: 0 touch and action key, 1 auto-run, 2 walk-on only, 3 action key only
    public byte kind;
    public boolean enabled;
    public boolean blocking;

    public Event() {
    }

    public Event(int x, int y, int width, int height) {
        set(x, y, width, height);
    }

    public Event(int x, int y, int width, int height, int eventId) {
        set(x, y, width, height);
        this.eventId = eventId;
    }

    /**
     * Changes only the rectangle; eventId, index, kind and the flags keep their values.
     */
    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
