/*
 * Reads a table of records from a resource. The constructor reads only the header. readRecord
 * reopens the resource, skips to one record and decodes its columns by type into a PackedData, and
 * after loadAll it returns records from memory instead. Header errors are printed, and an error
 * before the record count is read leaves recordCount at 0, so no record is read.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class ResourceTable {
	private String resourcePath;
	private byte   columnCount;
	private byte[] columnTypes;
	public  int    recordCount;
	private int[]  recordOffsets;
	private int    dataStart;
	private boolean loaded;
	private Vector  records;

	public ResourceTable(String resourcePath) {
		loaded = false;
		records = new Vector();
		this.resourcePath = resourcePath;
		DataInputStream stream = null;

		try {
			stream = new DataInputStream(this
				.getClass()
				.getResourceAsStream(resourcePath)
			);

			columnCount = stream.readByte();
			columnTypes = new byte[columnCount];

			for(int i = 0; i < columnCount; i++) {
				columnTypes[i] = stream.readByte();
			}

			recordCount = stream.readInt();
			recordOffsets = new int[recordCount];

			for(int i = 0; i < recordCount; i++) {
				recordOffsets[i] = stream.readInt();
			}

			// Header: column count byte, column types, record count int, offset table
			dataStart = columnCount + 5
				+ (recordCount * 4);
		}
		catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			try {
				if(stream != null) {
					stream.close();
				}
			}
			catch (Exception e) { }
		}
	}

	public final void loadAll() {
		for(int i = 0; i < recordCount; i++) {
			PackedData data = readRecord(i);
			records.addElement(data);
		}

		loaded = true;
	}

	public final PackedData readRecord(int i) {
		// Once the table is loaded, every caller gets the same cached PackedData object.
		if(loaded) {
			return (PackedData) records.elementAt(i);
		}

		PackedData data = new PackedData();
		Vector integers = new Vector();
		Vector strings = new Vector();
		Vector stringRanges = new Vector();
		Vector intRanges = new Vector();
		Vector intValues = new Vector();

		try {
			DataInputStream stream = new DataInputStream(this
				.getClass()
				.getResourceAsStream(resourcePath));

			// Each call opens a fresh stream, so records can be read in any order.
			stream.skipBytes(dataStart + recordOffsets[i]);

			// Column types: 1 and 4 int, 2 string, 3 string list, 5 int list
			for(int idx = 0; idx < columnCount; idx++) {
				byte type;

				// A type outside 1 to 5 adds nothing to integers, so later columns move to lower
				// index positions.
				if((type = columnTypes[idx]) == 1) {
					integers.addElement(new Integer(stream.readInt()));
				}

				// For a string, integers holds its position in strings rather than the text.
				if(type == 2) {
					integers.addElement(new Integer(strings.size()));
					strings.addElement(stream.readUTF());
				}

				if(type == 3) {
					integers.addElement(new Integer(stringRanges.size()));
					int len = stream.readInt();
					stringRanges.addElement(new Integer(strings.size()));
					stringRanges.addElement(new Integer(len));

					for(int j = 0; j < len; j++) {
						strings.addElement(stream.readUTF());
					}
				}

				if(type == 4) {
					integers.addElement(new Integer(stream.readInt()));
				}

				// For an int list, integers holds the position of its pair in intRanges, and that
				// pair is the start in intValues and the length. A type 1 column of 7 followed by
				// a list of a, b, c gives index 7, 0, offsets 0, 3 and values a, b, c.
				if(type == 5) {
					integers.addElement(new Integer(intRanges.size()));
					int len = stream.readInt();
					intRanges.addElement(new Integer(intValues.size()));
					intRanges.addElement(new Integer(len));

					for(int j = 0; j < len; j++) {
						intValues.addElement(new Integer(stream.readInt()));
					}
				}
			}

			stream.close();
		}
		catch (IOException e) { }

		data.index = toIntArray(integers);
		toIntArray(stringRanges);
		data.strings = toStringArray(strings);
		data.offsets = toIntArray(intRanges);
		data.values = toIntArray(intValues);
		return data;
	}

	private static int[] toIntArray(Vector vector) {
		int[] arr = new int [vector.size()];

		for(int i = 0; i < arr.length; i++) {
			arr[i] = ((Integer) vector.elementAt(i)).intValue();
		}

		return arr;
	}

	private static String[] toStringArray(Vector vector) {
		String[] arr = new String [vector.size()];

		for(int i = 0; i < arr.length; i++) {
			arr[i] = (String) vector.elementAt(i);
		}

		return arr;
	}
}
