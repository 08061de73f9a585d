/*
 * Keeps named byte records in one RMS record store, using a directory record of names in which
 * each name's position fixes its record id. open() loads the directory and must run first, and
 * readRecord() returns a stream over one record. Writing is two steps: openWrite() hands out a
 * stream over an in-memory buffer, and commitWrite() copies that buffer into the store.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

// record 1 holds the list of record names; named records start at record 2
public final class SaveStore {
   private String storeName;
   private Vector recordNames = new Vector(2);
   private Hashtable pendingWrites = new Hashtable();

   public final void open(String name) {
      this.storeName = name;
      this.recordNames.removeAllElements();
      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore(this.storeName, false);
         DataInputStream stream;
         // The directory is one unsigned count byte followed by that many UTF names. If the store
         // is missing or a read fails, the exception is swallowed and only the names read so far
         // stay listed.
         int count = (stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)))).readUnsignedByte();

         for(int remaining = count; remaining > 0; --remaining) {
            this.recordNames.addElement(stream.readUTF());
         }

         stream.close();
         store.closeRecordStore();
      } catch (Exception e) {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception e2) {
         }
      }

   }

   public final DataInputStream readRecord(String name) throws Exception {
      if (!this.recordNames.contains(name)) {
         throw new Exception(new StringBuffer().append(name).append(" 记录不存在").toString());
      } else {
         RecordStore store;
         // The name at list position i lives in record 2 + i, so the second name is record 3.
         byte[] record = (store = RecordStore.openRecordStore(this.storeName, false)).getRecord(2 + this.recordNames.indexOf(name));
         store.closeRecordStore();
         return new DataInputStream(new ByteArrayInputStream(record));
      }
   }

   public final DataOutputStream openWrite(String name, boolean append) throws Exception {
      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      int index = this.recordNames.indexOf(name);
      // With append set and a known name, the old bytes are copied in first, so new writes follow
      // them. A later openWrite for the same name replaces its pending buffer.
      if (append && index > -1) {
         RecordStore store = RecordStore.openRecordStore(this.storeName, false);
         buffer.write(store.getRecord(2 + index));
         store.closeRecordStore();
      }

      this.pendingWrites.put(name, buffer);
      return new DataOutputStream(buffer);
   }

   public final void commitWrite(String name) throws Exception {
      if (!this.pendingWrites.containsKey(name)) {
         return;
      }

      ByteArrayOutputStream buffer = (ByteArrayOutputStream)this.pendingWrites.get(name);
      this.pendingWrites.remove(name);
      byte[] data = buffer.toByteArray();
      RecordStore store = RecordStore.openRecordStore(this.storeName, true);
      int recordId = this.recordNames.indexOf(name) + 2;
      System.out.println(new StringBuffer().append("dididididididididdi ").append(recordId).toString());
      // A new name (indexOf -1 gives id 1) is added to the list and the directory is rewritten
      // into the same buffer, after the data has already been copied out of it. writeByte keeps
      // only the low 8 bits of the count. addRecord takes the store's next free id, which must
      // equal 2 plus the name's position.
      if (recordId < 2) {
         this.recordNames.addElement(name);
         buffer.reset();
         DataOutputStream header = new DataOutputStream(buffer);
         header.writeByte(this.recordNames.size());

         for(int i = 0; i < this.recordNames.size(); ++i) {
            header.writeUTF((String)this.recordNames.elementAt(i));
         }

         header.close();
         byte[] headerData = buffer.toByteArray();
         if (store.getNumRecords() < 1) {
            store.addRecord(headerData, 0, headerData.length);
         } else {
            store.setRecord(1, headerData, 0, headerData.length);
         }

         store.addRecord(data, 0, data.length);
      } else {
         store.setRecord(recordId, data, 0, data.length);
      }

      store.closeRecordStore();
   }
}
