/*
 * Reads a map resource into a SceneData. The whole resource is loaded into a static byte buffer,
 * and each section is found by scanning for a 0xFF byte followed by that section's code; each
 * reader then parses through a DataInputStream that starts just after the code byte. Sections are
 * read in the order header (codes 1 and 12), text table (2), sprites (3), layout (7), layers (9)
 * and regions (11). readSprites sets the static wideIndices that decides how wide the tile values
 * in readLayout are, and oversized layer-0 tiles gathered in the static tempVector end up as
 * overlayTiles. Because these steps pass data through static fields, one load has to finish before
 * another begins.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

// -------------------------------------------------------------------------
// 从资源包读取地图数据，按标志码定位各个区块并解析
// -------------------------------------------------------------------------
public final class MapLoader 
{
  /**
   * Holds the resource bytes only during loadMap; every reader scans it through findSection.
   */
  private static byte[] data;           // 数据流缓冲区          

  /**
   * Filled by readLayout with x, y and value strings for each oversized layer-0 tile, then handed
   * to setOverlays.
   */
  private static Vector tempVector;                  // 用以暂存地图数据的容器
  

  /**
   * Set by readSprites and read by readLayout. Because it is static, it carries over from the
   * last map loaded.
   */
  public static boolean wideIndices = false; // 16-bit flag          
  

 /**
  * Sections are read in a fixed order. readLayout depends on the header values and on
  * wideIndices, which readSprites sets. Throws if the resource cannot be read.
  */
 public static SceneData loadMap(String filename) throws Exception 
 {
	 SceneData scene = new SceneData();   // 取得地图对象            

    data = readResource(filename);               // 读取地图资源包         
    // readResource returns null only when an IOException occurs before it has allocated a buffer.
    if (data == null) {                                      
            throw new Exception("读取地图数据失败"); 
     }
    // A new vector for each load keeps overlays from an earlier map out of this one.
    tempVector = new Vector(15);

    readHeader(scene);                            // 读取地图头部信息       
    readTextTable(scene);                         // 读取图砖名称表         
    readSprites(scene);                           // 读取图砖数据           
    readLayout(scene);                            // 读取碰撞数据           
    readLayers(scene);                            // 读取层数据             
    readRegions(scene);                           // 读取区域数据

    // The scene keeps only the parsed arrays, so the raw buffer and vector are released and
    // garbage collection is requested.
    data = null;
    tempVector.removeAllElements();
    tempVector = null;
    System.gc();

    return scene;
  }

  // ----------------------------------------------------------------------
  // 从缓冲区内找到某一个通用标志属性码匹配的区块，读取地图配置信息
  // ----------------------------------------------------------------------
  private static void readHeader(SceneData scene) throws Exception 
  {
    DataInputStream inputStream = null;
    try {
      // The offset is the index of the code byte itself: for bytes FF 01 00 14 00 0A,
      // findSection(1) returns the index of 01, and mapWidth is read from 00 14 as 20.
      int offset0 = findSection(1, data);  // 寻找地图区块位置   
      int offset2 = findSection(12, data);  // 寻找图砖表区块位置 

      if (offset0 > -1) {
        inputStream = new DataInputStream(new ByteArrayInputStream(
                        data, offset0 + 1, data.length - offset0 - 1));
        // DataInputStream reads shorts big-endian.
        scene.mapWidth  = inputStream.readShort();   // 地图宽度           
        scene.mapHeight = inputStream.readShort();   // 地图高度           
        // readByte is signed, so stored values above 127 come back negative.
        scene.layerCount  = inputStream.readByte();
        scene.tileSize = inputStream.readByte();
        inputStream.close();
        inputStream = null;
      }

      if (offset2 > -1) {
        inputStream = new DataInputStream(new ByteArrayInputStream(
          data, offset2 + 1, data.length - offset2 - 1));
        // The mask makes the count unsigned (0 to 255); a count of 0 leaves tileIds unassigned.
        int count = inputStream.readByte() & 0xff;          // 图砖数量 
        if (count > 0) {                                      
          scene.tileIds = new byte[count];
          for (int i = 0; i < count; i++) {
              scene.tileIds[i] = inputStream.readByte();
          }
        }
        
        inputStream.close();
      }
    } finally {
        if (inputStream != null) {
            try {
                 inputStream.close();
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
    }
  }

  // ----------------------------------------------------------------------
  // 从缓冲区内找到某一个通用标志属性码匹配的区块，并读取图砖资源表内的
  // 文本信息。
  //-----------------------------------------------------------------------
  private static void readTextTable(SceneData scene) throws Exception 
  {
    DataInputStream inputStream = null;
    try {
      int offset = findSection(2, data);
      if (offset > -1) {
        inputStream = new DataInputStream(new ByteArrayInputStream(data, 
                                            offset + 1, data.length - offset - 1));
        // Masked to 0 to 255; with 0, imageKeys becomes an empty array and names is left
        // unassigned.
        int count = inputStream.readByte() & 0xff;
        
        scene.imageKeys = new byte[count];
        if (count > 0) {
        	scene.names = new String[count];
        }

        for (int i = 0; i < count; i++) {
        	scene.imageKeys[i] = inputStream.readByte();
        	// readUTF expects a 2-byte length prefix followed by modified UTF-8 bytes.
        	scene.names[i]    = inputStream.readUTF();
        }
      }
    } finally {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
  }

  // ----------------------------------------------------------------------
  // 读取RES区块中每个图块的帧属性
  // ----------------------------------------------------------------------
  private static void readSprites(SceneData scene) throws Exception 
  {
    DataInputStream inputStream = null;
    try {
      int offset = findSection(3, data);  // 寻找RES区块位置
      if (offset > -1) {
        inputStream = new DataInputStream( new ByteArrayInputStream(
                        data, offset + 1, data.length - offset - 1));

        // Each sprite entry becomes one row of 8 shorts in frameTable.
        int count = inputStream.readShort();  // 图块的源Sprite数
        
        // This flag decides the width of the tile values read later in readLayout, so
        // readSprites must run first.
        wideIndices = inputStream.readBoolean(); 
        System.out.println(count + "  " + wideIndices);
        
        scene.frameTable = new short[count][8];

        for (int i = 0; i < count; i++) {
          // Entry 0 is a 2-byte short when wideIndices is set and a sign-extended byte otherwise;
          // the other seven fields have fixed widths.
          if (wideIndices) {
        	scene.frameTable[i][0] = inputStream.readShort();         
          } else {
        	scene.frameTable[i][0] = inputStream.readByte();      
          }                                                             
        	scene.frameTable[i][1] = inputStream.readByte();    
        	scene.frameTable[i][2]      = inputStream.readShort();               
        	scene.frameTable[i][3]      = inputStream.readShort();               
        	scene.frameTable[i][4]     = inputStream.readShort();       
        	scene.frameTable[i][5]     = inputStream.readShort();       
        	scene.frameTable[i][6]      = inputStream.readByte();        
        	scene.frameTable[i][7]      = inputStream.readByte();               
        }
      }
    } catch (IOException ioe) {
    	// Any IOException, including running off the end of truncated data, is rethrown as a plain
    	// Exception.
    	throw new Exception("读取RES数据出错");
    }   
  }

  // ----------------------------------------------------------------------
  // 帧的第4、5项超出地图头部对应的值时返回true
  // ----------------------------------------------------------------------
  private static boolean isOversized(SceneData scene, int i) {
    // Compares elements 4 and 5 of the entry that scene.getFrame returns for i with layerCount and
    // tileSize; with frame[4] = 3 and layerCount = 2 it returns true.
    short[] frame = scene.getFrame(i);
    if ((frame[4] <= scene.layerCount) && frame[5] <= scene.tileSize) {
      return false;
    } else {
      return true;
    }
  }

  
  /**
   * The vector holds decimal strings in x, y, value triples. They are parsed into a flat short
   * array, so overlayTiles.length is always a multiple of 3. An empty vector leaves overlayTiles
   * unassigned.
   */
  private static void setOverlays(SceneData scene, Vector vector) {
    if (vector.size() == 0) {
      return;
    }
    short[] frameCountArray = new short[vector.size()];
    for (int i = 0, count = frameCountArray.length; i < count; i++) {
      frameCountArray[i] = Short.parseShort((String) vector.elementAt(i));
    }
    scene.overlayTiles = frameCountArray;
  }

  // ----------------------------------------------------------------------
  // 读取布局层数据，第0层中超出尺寸的图块记入临时容器并从该层移除
  // ----------------------------------------------------------------------
  private static void readLayout(SceneData scene) throws Exception 
  {
    DataInputStream inputStream = null;
    try {
      int offset = findSection(7, data); // 查找布局区块位置       
      if (offset > -1) 
      {
    	  inputStream = new DataInputStream(new ByteArrayInputStream(data, offset + 1, data.length - offset - 1));
        // Masked to an unsigned 0 to 255 layer count.
        int layerCount  = inputStream.readByte() & 0xff; // 层数               

        scene.layout = new short[layerCount][];
        for (int i = 0; i < layerCount; i++) 
        {
          final short count = inputStream.readShort(); 
          // Three shorts per tile (x, y, value); a count of 2 gives a 6-element row.
          scene.layout [i] = new short[count * 3];  // 每个图块占3项          
          for (int j = 0; j < count * 3; j += 3) {
            // x and y are signed bytes, so a stored 200 becomes -56.
            final byte x = inputStream.readByte();
            final byte y = inputStream.readByte();
            short value; 
            if (wideIndices) {
            	value = inputStream.readShort();
            } else {
            	// A narrow value is a signed byte widened to short.
            	value = inputStream.readByte();
            }
            
            scene.layout[i][j + 0] = x;
            scene.layout[i][j + 1] = y;                                 
            scene.layout[i][j + 2] = value;                 

            // Only layer 0 is checked. An oversized tile is copied out as strings and its value
            // zeroed in place, keeping its x and y.
            if ((i == 0) && isOversized(scene, value)) {   
              tempVector.addElement(String.valueOf(x));                  // 临时添加该图块            
              tempVector.addElement(String.valueOf(y));                                        
              tempVector.addElement(String.valueOf(value));                                     
              scene.layout[i][j + 2] = 0;  
            }
          }                      
        }
        // Runs once, after all layers are read, and only when the layout section exists.
        setOverlays(scene, tempVector);
      }
    } finally {
        if (inputStream != null) {
            try {
                 inputStream.close();
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
    }
  }
  
  // ----------------------------------------------------------------------
  // 读取区域区块的个数和每个区域块的数据
  // ----------------------------------------------------------------------
  private static void readRegions(SceneData scene) throws Exception 
  {
    DataInputStream inputStream = null;
    try {
      int offset = findSection(11, data); // 查找区域区块位置         
      if (offset > -1) {
        inputStream = new DataInputStream(new ByteArrayInputStream(data, 
                              offset + 1, data.length - offset - 1));
        // Each region is four shorts plus one byte passed to Event.
        int layerCount  = inputStream.readByte() & 0xff;   // 区域层的数目              

        // One Event array per region layer, with its size read from the stream as a short.
        scene.regions = new Event[layerCount][];

        for (int i = 0; i < layerCount; i++) {
          int rgnNum  = inputStream.readShort();                                        
          scene.regions[i] = new Event[rgnNum];

          for (int j = 0; j < rgnNum; j++) {
        	  // Java evaluates arguments left to right, so the four shorts and the byte are read
        	  // in stream order.
        	  scene.regions[i][j] = new Event(
                                    inputStream.readShort(),
                                    inputStream.readShort(),
                                    inputStream.readShort(),
                                    inputStream.readShort(),
                                    inputStream.readByte());
          }
        }
      }
    } finally {
        if (inputStream != null) {
            try {
                 inputStream.close();
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
    }
  }
  
  // ---------------------------------------------------------------------
  // 读取区域层数据
  // ---------------------------------------------------------------------
  private static void readLayers(SceneData scene) throws Exception
  {
    DataInputStream inputStream = null;
    try {
      int offset = findSection(9, data); // 查找区域层区块位置
      if (offset > -1) {
        ByteArrayInputStream byteInputStream = new ByteArrayInputStream(data, 
                                                 offset + 1, data.length - offset - 1);
        inputStream = new DataInputStream(byteInputStream);

        // Masked to an unsigned 0 to 255 layer count.
        int layerCount  = inputStream.readByte() & 0xff;    // 层数 

        scene.hitData = new short[layerCount][];

        for (int i = 0; i < layerCount; i++) {
          short count = inputStream.readShort();                                  
          // Each hit layer holds count * 3 entries, each read as a signed byte and widened to
          // short.
          scene.hitData[i] = new short[count * 3];
          for (int j = 0; j < (count * 3); j++) {
        	  scene.hitData[i][j] = inputStream.readByte();
          }
        }
        inputStream.close();
        byteInputStream.close();
        inputStream = null;
      }
    } catch (Exception ex) {
        // Any failure in this section, including end of data, is rethrown as a plain Exception.
        throw new Exception("读取区域层出错");
    } finally {
        if (inputStream != null) {
            try {
                 inputStream.close();
            } catch (IOException e) {
                 e.printStackTrace();
            }
        }
    }
  }

  // ----------------------------------------------------------------------
  // 在数据流内部寻找对应标志码的字节流部份
  // ----------------------------------------------------------------------
  private static int findSection(int section, byte[] data) 
  {
    // Returns -1 when no match exists or data is null.
    int position = -1;
    byte[] buffer = new byte[2];
    int nCount = 0;
    for (int i = 0; (data != null) && (i < data.length); i++) 
    {
      byte b = data[i];                                      
      // The first two bytes fill the pair, and after that it slides one byte at a time.
      if (nCount <= 1) {
          buffer[nCount++] = b;
      } else {
          buffer[0] = buffer[1];
          buffer[1] = b;
      }

      // 0xFF reads as -1 in a signed byte. The earliest matching pair wins: for {5, -1, 7, 9},
      // findSection(7, data) returns 2.
      if ((buffer[0] == -1) && (buffer[1] == section)) 
      {
        position = i;
        break;
      }
    }

    return position;
  }

  // ----------------------------------------------------------------------
  // 读取资源文件的全部字节
  // ----------------------------------------------------------------------
  private static byte[] readResource(String filename) 
  {
    byte[] buffer = null;   // 存放资源数据 
    try {                                     
      // "".getClass() is String.class, so the name is resolved the way Class.getResourceAsStream
      // resolves names relative to that class.
      InputStream inputStream = "".getClass().getResourceAsStream(filename);
      int size;                                         
      int offset = 0;     

      // When available() reports a size, reads go on until that many bytes are in, as one read
      // may return fewer. Otherwise it is copied in 256-byte chunks until end of stream.
      if ((size = inputStream.available()) > 0) {
          buffer = new byte[size];
          int length;
          // The loop also stops at end of stream, leaving any unfilled tail of the buffer as
          // zeros.
          while (offset < size && (length = inputStream.read(buffer, offset, size - offset)) != -1) {
              offset += length;
          }
      } else {
          ByteArrayOutputStream outputStream = 
                  new ByteArrayOutputStream(256);
          byte[] tempBuffer = new byte[256];                
          int length = -1;
          while((length = inputStream.read(tempBuffer)) != -1){

              outputStream.write(tempBuffer, 0, length);
          }
          buffer = outputStream.toByteArray();
      }

      inputStream.close();
    } catch (IOException error) {
      // The error is printed and whatever buffer exists, possibly null, is returned.
      error.printStackTrace();
    }

    return buffer;
  }

}
