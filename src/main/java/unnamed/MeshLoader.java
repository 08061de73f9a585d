/*
 * Parses a binary animation resource into flat arrays. load reads a block count, then for each
 * block a type byte and a length short, and hands the shared ByteReader to one reader method per
 * known type. Module, frame and action blocks consume their bytes straight from the reader. The
 * image block reads through its own stream, so load must skip its length afterwards, and unknown
 * types are skipped by length. Image names are resolved against basePath, which is set before any
 * block is read, and a repeated block type replaces the arrays of the earlier one.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MeshLoader {
    public short[] modules;
    public short[] frameElementStarts;
    public byte[] frameElementCounts;
    public short[] elements;
    public byte[] frameBoxCounts;
    public short[] frameBoxStarts;
    public short[] boxes;
    public byte[] frameSequence;
    public short[] actionLengths;
    public short[] actionStarts;
    public Image[] images;
    public String[] imageNames;
    public Image[] frames;
    public ByteReader reader;
    public String basePath;

    /**
     * Returns the filled loader; a block type absent from the file leaves its arrays null.
     */
    public static MeshLoader load(String path, String basePath) {
        MeshLoader mesh = new MeshLoader();
        mesh.basePath = basePath;
        mesh.reader = new ByteReader(path);
        // The count is a signed byte, so a stored value above 127 reads as negative and no blocks
        // are parsed.
        byte count = mesh.reader.readByte();

        for (byte i = 0; i < count; ++i) {
            byte type = mesh.reader.readByte();
            short length = mesh.reader.readShort();
            switch (type) {
                case -96:
                    readImageBlock(mesh, length);
                    // readImageBlock reads through a separate stream over the reader's buffer and
                    // leaves the reader's position unchanged, so this skip is what moves past the
                    // block; without it the image bytes would be parsed as the next block header.
                    mesh.reader.skip(length);
                    break;
                case -95:
                    // These readers take their bytes directly from the reader, so the length is
                    // not used; if a block's contents differ from its declared length, every later
                    // header is read from the wrong place.
                    readModuleBlock(mesh);
                    break;
                case -94:
                    readFrameBlock(mesh);
                    break;
                case -93:
                    readActionBlock(mesh);
                    break;
                default:
                    // Unknown block types are stepped over by their declared length.
                    mesh.reader.skip(length);
            }
        }

        // Once all blocks are parsed the reader is reset and detached, so the loader keeps only
        // the parsed arrays and images.
        mesh.reader.reset();
        mesh.reader = null;
        return mesh;
    }

    private static void readModuleBlock(MeshLoader mesh) {
        // Each module has six entries. Example: 10 modules gives an array of 60.
        int count = mesh.reader.readShort() * 6;
        // Only a flag byte of exactly 1 selects shorts; any other value keeps byte entries.
        // Example: a module then takes 8 bytes of input with the flag and 6 without.
        boolean useShort = false;
        if (mesh.reader.readByte() == 1) {
            useShort = true;
        }

        mesh.modules = new short[count];

        // Entries 1 and 2 of each group of six are shorts or unsigned bytes depending on the flag
        for (short i = 0; i < count; ++i) {
            if (i % 6 != 1 && i % 6 != 2) {
                // Single bytes are masked with 255, giving 0 to 255 instead of negative values.
                mesh.modules[i] = (short) (mesh.reader.readByte() & 255);
            } else if (useShort) {
                mesh.modules[i] = mesh.reader.readShort();
            } else {
                mesh.modules[i] = (short) (mesh.reader.readByte() & 255);
            }
        }

    }

    private static void readFrameBlock(MeshLoader mesh) {
        short count = mesh.reader.readShort();
        mesh.frameElementCounts = new byte[count];
        mesh.frameElementStarts = new short[count];
        mesh.frameBoxCounts = new byte[count];
        mesh.frameBoxStarts = new short[count];

        // Per frame the file interleaves four values in this order: element start, element count,
        // box start, box count; both counts are signed bytes, so at most 127 each.
        for (int i = 0; i < count; ++i) {
            mesh.frameElementStarts[i] = mesh.reader.readShort();
            mesh.frameElementCounts[i] = mesh.reader.readByte();
            mesh.frameBoxStarts[i] = mesh.reader.readShort();
            mesh.frameBoxCounts[i] = mesh.reader.readByte();
        }

        // The file stores element and box counts; each element has 3 shorts and each box has 5
        // entries.
        mesh.elements = new short[mesh.reader.readShort() * 3];

        for (int i = 0; i < mesh.elements.length; i += 3) {
            mesh.elements[i + 0] = mesh.reader.readShort();
            mesh.elements[i + 1] = mesh.reader.readShort();
            mesh.elements[i + 2] = mesh.reader.readShort();
        }

        // Each box uses 7 input bytes, two shorts then three bytes. Example: 4 boxes read 28 bytes
        // into 20 array entries.
        mesh.boxes = new short[mesh.reader.readShort() * 5];

        for (int i = 0; i < mesh.boxes.length; i += 5) {
            mesh.boxes[i + 0] = mesh.reader.readShort();
            mesh.boxes[i + 1] = mesh.reader.readShort();
            mesh.boxes[i + 2] = (short) (mesh.reader.readByte() & 255);
            mesh.boxes[i + 3] = (short) (mesh.reader.readByte() & 255);
            // The fifth box entry is kept signed, unlike the two bytes before it.
            mesh.boxes[i + 4] = mesh.reader.readByte();
        }

    }

    private static void readImageBlock(MeshLoader mesh, int length) {
        // The stream covers length bytes from the reader's current position, so reading here never
        // moves the reader; load skips the block afterwards.
        ByteArrayInputStream stream = new ByteArrayInputStream(mesh.reader.data, mesh.reader.position, length);
        DataInputStream dataStream = new DataInputStream(stream);

        try {
            byte imageCount = dataStream.readByte();
            mesh.imageNames = new String[imageCount];
            mesh.images = new Image[imageCount];

            // All names are read before any image loads; each readUTF takes a two-byte length
            // followed by modified UTF-8 bytes, as DataInputStream defines.
            for (byte i = 0; i < imageCount; ++i) {
                mesh.imageNames[i] = dataStream.readUTF();
                GameEngine.getInstance().log(mesh.imageNames[i]);
            }

            for (int i = 0; i < imageCount; ++i) {
                // The path is basePath followed directly by the name with no separator added.
                // Example: "/res/" and "a.png" give "/res/a.png".
                mesh.images[i] = ResourceUtil.loadImage(new StringBuffer().append(mesh.basePath).append(mesh.imageNames[i]).toString());
            }

            stream.close();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void readActionBlock(MeshLoader mesh) {
        // Each action stores a start and a length short; frameSequence follows as a separate byte list.
        short actionCount = mesh.reader.readShort();
        mesh.actionStarts = new short[actionCount];
        mesh.actionLengths = new short[actionCount];

        for (int i = 0; i < actionCount; ++i) {
            mesh.actionStarts[i] = mesh.reader.readShort();
            mesh.actionLengths[i] = mesh.reader.readShort();
        }

        // The sequence length is stored on its own after the action table; it is not computed from
        // actionLengths.
        short countTotal = mesh.reader.readShort();
        mesh.frameSequence = new byte[countTotal];

        for (int i = 0; i < countTotal; ++i) {
            mesh.frameSequence[i] = mesh.reader.readByte();
        }

    }

    /**
     * The constructor is private, so instances come only from load.
     */
    private MeshLoader() {
    }
}
