/*
 * Holds one string read from field 0 of a PackedData record.
 */
package unnamed;

public final class TextHolder {
    public String text;

    public final void read(final PackedData packedData) {
        text = packedData.getString(0);
    }
}
