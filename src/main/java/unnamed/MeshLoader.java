package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Image;

public final class MeshLoader {
    public short[] vertices;
    public short[] positions;
    public byte[] flags;
    public short[] triangles;
    public byte[] colors;
    public short[] offsets;
    public short[] quads;
    public byte[] counts;
    public short[] ends;
    public short[] starts;
    public Image[] images;
    public String[] imageNames;
    public Image[] frames;
    public ByteReader reader;
    public String basePath;

    /**
     * Reads a count byte followed by that many blocks, each with a type byte and a length short.
     * Unknown types are skipped by length; the known readers must therefore consume exactly their
     * block.
     */
    public static MeshLoader load(String path, String basePath) {
        MeshLoader mesh = new MeshLoader();
        mesh.basePath = basePath;
        mesh.reader = new ByteReader(path);
        byte count = mesh.reader.readByte();

        for (byte i = 0; i < count; ++i) {
            byte type = mesh.reader.readByte();
            short length = mesh.reader.readShort();
            switch (type) {
                case -96:
                    readImageBlock(mesh, length);
                    mesh.reader.skip(length);
                    break;
                case -95:
                    readVertexBlock(mesh);
                    break;
                case -94:
                    readFaceBlock(mesh);
                    break;
                case -93:
                    readFrameBlock(mesh);
                    break;
                default:
                    mesh.reader.skip(length);
            }
        }

        mesh.reader.reset();
        mesh.reader = null;
        return mesh;
    }

    private static void readVertexBlock(MeshLoader mesh) {
        // Each vertex has six entries. Example: 10 vertices gives an array of 60.
        int count = mesh.reader.readShort() * 6;
        boolean useShort = false;
        if (mesh.reader.readByte() == 1) {
            useShort = true;
        }

        mesh.vertices = new short[count];

        // Entries 1 and 2 of each group of six are shorts or unsigned bytes depending on the flag
        for (short i = 0; i < count; ++i) {
            if (i % 6 != 1 && i % 6 != 2) {
                // Masking with 255 reads the byte as unsigned, 0–255.
                mesh.vertices[i] = (short) (mesh.reader.readByte() & 255);
            } else if (useShort) {
                short wideValue = mesh.reader.readShort();
                mesh.vertices[i] = wideValue;
            } else {
                short narrowValue = (short) (mesh.reader.readByte() & 255);
                mesh.vertices[i] = narrowValue;
            }
        }

    }

    private static void readFaceBlock(MeshLoader mesh) {
        short count = mesh.reader.readShort();
        mesh.flags = new byte[count];
        mesh.positions = new short[count];
        mesh.colors = new byte[count];
        mesh.offsets = new short[count];

        for (int i = 0; i < count; ++i) {
            mesh.positions[i] = mesh.reader.readShort();
            mesh.flags[i] = mesh.reader.readByte();
            mesh.offsets[i] = mesh.reader.readShort();
            mesh.colors[i] = mesh.reader.readByte();
        }

        // The file stores triangle and quad counts; each triangle has 3 shorts and each quad has 5
        // entries.
        mesh.triangles = new short[mesh.reader.readShort() * 3];

        for (int i = 0; i < mesh.triangles.length; i += 3) {
            mesh.triangles[i + 0] = mesh.reader.readShort();
            mesh.triangles[i + 1] = mesh.reader.readShort();
            mesh.triangles[i + 2] = mesh.reader.readShort();
        }

        mesh.quads = new short[mesh.reader.readShort() * 5];

        for (int i = 0; i < mesh.quads.length; i += 5) {
            mesh.quads[i + 0] = mesh.reader.readShort();
            mesh.quads[i + 1] = mesh.reader.readShort();
            mesh.quads[i + 2] = (short) (mesh.reader.readByte() & 255);
            mesh.quads[i + 3] = (short) (mesh.reader.readByte() & 255);
            // The fifth quad entry is kept signed, unlike the two bytes before it.
            mesh.quads[i + 4] = (short) mesh.reader.readByte();
        }

    }

    /**
     * Parses this block from a separate stream over the same bytes, so the main reader's offset
     * does not move here. The caller must still step past the block. Image names are appended to
     * basePath. Errors are printed and leave the arrays as far as they were filled.
     */
    private static void readImageBlock(MeshLoader mesh, int length) {
        ByteArrayInputStream stream = new ByteArrayInputStream(mesh.reader.data, mesh.reader.position, length);
        DataInputStream dataStream = new DataInputStream(stream);

        try {
            byte imageCount = dataStream.readByte();
            mesh.imageNames = new String[imageCount];
            mesh.images = new Image[imageCount];

            for (byte i = 0; i < imageCount; ++i) {
                String name = dataStream.readUTF();
                mesh.imageNames[i] = name;
                GameEngine.getInstance().log(mesh.imageNames[i]);
            }

            for (int i = 0; i < imageCount; ++i) {
                mesh.images[i] = ResourceUtil.loadImage(new StringBuffer().append(mesh.basePath).append(mesh.imageNames[i]).toString());
            }

            stream.close();
            dataStream.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private static void readFrameBlock(MeshLoader mesh) {
        // Each frame stores a start and an end short; counts follows as a separate byte list.
        short frameCount = mesh.reader.readShort();
        mesh.starts = new short[frameCount];
        mesh.ends = new short[frameCount];

        for (int i = 0; i < frameCount; ++i) {
            mesh.starts[i] = mesh.reader.readShort();
            mesh.ends[i] = mesh.reader.readShort();
        }

        short countTotal = mesh.reader.readShort();
        mesh.counts = new byte[countTotal];

        for (int i = 0; i < countTotal; ++i) {
            mesh.counts[i] = mesh.reader.readByte();
        }

    }

    private MeshLoader() {
    }
}
