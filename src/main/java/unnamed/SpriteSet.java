/*
 * Loads scripted frame sequences for one sprite set from resources under dataPath. A static
 * command table, read once from the "cmd" resource, maps each command id to a list of
 * parameter-type bytes. The constructor reads the entry offset index of "m<id>s", and loadFrames
 * reopens that file, jumps to one entry and decodes its frames, storing plain ints directly and
 * pooling strings and int arrays in Vectors that the frame arguments refer to by index. A cursor
 * then walks the frames through nextFrame, seekFrame or nextLoop, and the getters read the
 * arguments of the frame at the cursor.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class SpriteSet {


	/**
	 * Resource names are built as dataPath + "cmd" and dataPath + "m" + id + "s".
	 */
	public static String dataPath = "/data/";
	
	/**
	 * cmdIds and cmdArgs are parallel arrays: cmdArgs[i] lists the parameter types of command
	 * cmdIds[i].
	 */
	public static byte[][] cmdArgs;
	public static int[] cmdIds;
	/**
	 * Set only after the whole command file is read; after a failure it stays false, so the next
	 * construction tries again.
	 */
	public static boolean loaded = false;
	
	private static void loadCommands() {                  //加载指令
		try {
			DataInputStream inputStream = new DataInputStream(dataPath.getClass().getResourceAsStream(dataPath + "cmd"));
			// Each record is an int id, a signed byte count and then that many type bytes.
			int count = inputStream.readInt();
			cmdIds = new int[count];
			cmdArgs = new byte[count][];                   
			for (int i = 0; i < count; i++) {
				cmdIds[i] = inputStream.readInt();
				byte byteCount = inputStream.readByte();
				cmdArgs[i] = new byte[byteCount];
				for (int j = 0; j < byteCount; j++) {
					cmdArgs[i][j] = inputStream.readByte();
				}
			}
			inputStream.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			loaded = false;
			return;
		}
		loaded = true;
	}

	/**
	 * Each entry start is measured from the end of the header, not from the start of the file.
	 */
	public int[] offsets;     //物体索引                                                
	public int id;               //资源识别Id
	public int headerSize; //索引长度     
	public int[] frameIds;  //帧Id
	public int[][] frameArgs;
	/**
	 * Holds two entries per pooled array, its start in the value vector and its length; frame
	 * arguments store the index of the start entry.
	 */
	public Vector intPool;           //词池：记录各数组在值池中的起点和长度
	public Vector intValues;
	public Vector stringPool;

	/**
	 * -1 means no frame has been read yet, so the first nextFrame returns frame 0.
	 */
	public int cursor;//当前帧的游标

	public int loopStart = -1;

	public SpriteSet (int spriteSetId) {
		if (!loaded) {
			loadCommands();
		}
		id = spriteSetId;
		try {
			final DataInputStream inputStream = new DataInputStream(getClass().
						getResourceAsStream(dataPath + "m" + spriteSetId + "s"));
			final int size = inputStream.readInt() ;   
			offsets = new int[size]; 
			for (int i = 0; i < size; i++) {
				offsets[i] = inputStream.readInt();
			}    	                     
			// The header is the int count plus one int per offset: 3 entries make 4 * 4 = 16
			// bytes.
			headerSize = 4 * (size + 1);                     
			inputStream.close();
		} catch (IOException e) {
        }
	}                                 

	public final int loadFrames(int entry) {
		// Each call replaces the pools and resets the cursor, so pool indices from an earlier
		// entry no longer apply; it returns the frame count or -1 on IOException.
		intPool = new Vector();
		intValues = new Vector();
		stringPool = new Vector();
		cursor = -1;  //初始时指针为-1
		try{
			final DataInputStream inputStream = new DataInputStream(getClass().
			getResourceAsStream(dataPath + "m" + id + "s"));
			// With offsets[entry] = 40 and headerSize 16 it skips 56 bytes from the start of the
			// file.
			inputStream.skipBytes(offsets[entry] + headerSize);  //根据索引跳转
			int frameCount = inputStream.readInt();
			frameIds = new int[frameCount];
			frameArgs = new int[frameCount][];
			for (int i = 0; i < frameCount; i++) {
				frameIds[i] = inputStream.readInt();
				// An id missing from the command table yields no types, so nothing is read for
				// that frame's arguments.
				byte[] paramTypes = findCommandArgs(frameIds[i]);
				frameArgs[i] = new int[paramTypes.length];
				for (int j = 0; j < paramTypes.length; j++) {
					byte paramType = paramTypes[j];
					// Types 1 and 4 are inline ints, 2 is a single pooled string, 3 is a pooled
					// string array and 5 is a pooled int array; any other type reads nothing and
					// leaves 0.
					if (paramType == 1) {
						frameArgs[i][j] = inputStream.readInt();
					} else if (paramType == 2) {
						frameArgs[i][j] = addStringArray(new String[]{inputStream.readUTF()}, intPool, stringPool); 
					} else if (paramType == 4) {
						frameArgs[i][j] = inputStream.readInt();
					} else if (paramType == 5) {
						frameArgs[i][j] = addIntArray(readIntArray(inputStream), intPool, intValues); 
					} else if (paramType == 3) {
						frameArgs[i][j] = addStringArray(readStringArray(inputStream), intPool, stringPool); 
					}
				}
			}
			inputStream.close();
			return frameCount;
		} catch (IOException e) {
        }
		return -1;
	}

	public final int nextFrame() {    //得到下一帧的id
		cursor++;
		// Past the end it returns -1, while the cursor keeps increasing on each call.
		if (cursor < frameIds.length) {
			return frameIds[cursor];
		} else {
			return -1;
		}
	}

	public final int frameAt(int ord) {
		return frameIds[ord];
	}

	public final boolean hasFlag(int argumentOrd) {
		// An argument index past the current frame's list gives false.
		if ((cursor < frameIds.length) && (argumentOrd < frameArgs[cursor].length)) {
			int arg = frameArgs[cursor][argumentOrd];
			if (arg != 0) {
				return true;
			} else {
				return false;
			}
		}
		return false;
	}

	public final int getValue(int argumentOrd) {
		if ((cursor < frameIds.length) && (argumentOrd < frameArgs[cursor].length)) {
			return frameArgs[cursor][argumentOrd];
		} else {
			return -1;
		}
	}
	//取得第argumentOrd个参数的string
	public final String getString(int argumentOrd){       	
		if ((cursor < frameIds.length) && (argumentOrd < frameArgs[cursor].length)) {
			int strOrd = frameArgs[cursor][argumentOrd];
			//得到string池中的偏移量
			int strCollOffset = ((Integer) intPool.elementAt(strOrd)).intValue();
			return (String) stringPool.elementAt(strCollOffset); 
		}
		return "";       	

	}

	public final int[] getIntArray(int argumentOrd) {
		if ((cursor < frameIds.length) && (argumentOrd < frameArgs[cursor].length)) {
			//取intArray相当于取String
			final int poolIndex = frameArgs[cursor][argumentOrd];       	
			// For pool index 4, intPool[4] = 7 and intPool[5] = 3 give intValues elements 7, 8 and
			// 9.
			final int intOffset = ((Integer) intPool.elementAt(poolIndex)).intValue();
			final int size = ((Integer) intPool.elementAt(poolIndex + 1)).intValue();
			int[] intArray = new int[size];
			for (int j = 0; j < size; j++) {
				intArray[j] = ((Integer) intValues.elementAt(intOffset + j)).intValue();
			}
			return intArray;
		} else {
			return new int[0];
    	}
	}

	private static int[] readIntArray(DataInputStream inputStream) throws IOException {
		int size = inputStream.readInt();
		int[] intArray = new int[size];
		for (int i = 0; i < size; i++) {
			intArray[i] = inputStream.readInt();
		}
		return intArray;
	}

	private static String[] readStringArray(DataInputStream inputStream) throws IOException {
		int size = inputStream.readInt();
		String[] strArray = new String[size];
		for (int i = 0; i < size; i++) {
			strArray[i] = inputStream.readUTF();
		}
		return strArray;
	}

	private static byte[] findCommandArgs(int commandId) {
		for (int i = 0; i < cmdIds.length; i++) {
			if (cmdIds[i] == commandId) {
				return cmdArgs[i];
			}
		}
		// An unknown command gets an empty type list rather than null.
		return new byte[0];
	}

	private static int addIntArray(int[] value, Vector intPool, Vector intValues) {
		// The returned index is that of the start entry; on empty pools the first array gets 0 and
		// the next gets 2.
		int idx = intPool.size();
		intPool.addElement(new Integer(intValues.size()));
		intPool.addElement(new Integer(value.length));
		for (int i = 0; i < value.length; i++) {
			intValues.addElement(new Integer(value[i]));
		}
		return idx;
	}

	private static int addStringArray(String[] value, Vector intPool, Vector stringPool) {
		int idx = intPool.size();
		intPool.addElement(new Integer(stringPool.size()));
		intPool.addElement(new Integer(value.length));
		for (int i = 0; i < value.length; i++) {
			stringPool.addElement(value[i]);      	
		}
		return idx;
	}

	public final int seekFrame(int newCursor) {   //直接设置游标
		// The cursor is set as given and only checked against the end, where -1 is returned.
		this.cursor = newCursor;
		if (this.cursor < frameIds.length) {
			return frameIds[this.cursor];
		} else {
			return -1;
		}
	}

	public final int countFrames() {   //取得这一段Sprite的总帧数
		return frameIds.length;                       
	}

	/**
	 * loopStart -1 means unset, so the first call anchors the loop at the next frame. With cursor 4
	 * and loopCount 3 it returns frames 5, 6 and 7, then -1 with the cursor held at 7.
	 */
	public final int nextLoop(byte loopCount) {    //在循环区间内取下一帧
		if (loopStart == -1) {
			loopStart = cursor + 1;
		}
		cursor++;                                                      
		if ((cursor < loopStart + loopCount) && (cursor < frameIds.length)) {     
			return frameIds[cursor];
		} else {
			// Clamping to the last loop slot makes every later call return -1 until resetLoop.
			cursor = loopStart + loopCount - 1;                //游标停在区间末尾
			return -1;
		}
	}

	public final void resetLoop() {   //重置循环起点
		// The next nextLoop call anchors a new loop at cursor + 1.
		loopStart = -1;
	}
}
