/*
 * Fills title and description from strings 0 and 1 of a PackedData.
 */
package unnamed;

public final class ChatEntry {
	public String title;
	public String description;
	public int    index;

	public final void loadFrom(PackedData data) {
		title = data.getString(0);
		description = data.getString(1);
	}
}
