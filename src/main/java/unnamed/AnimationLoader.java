package unnamed;

import java.util.Hashtable;

/**
 * Shares one loaded mesh per folder and counts references to it. The mesh leaves the cache when
 * its count reaches 0.
 */
public final class AnimationLoader {
   private static Hashtable cache = new Hashtable();
   private static Hashtable refCounts = new Hashtable();
   private static Hashtable derivedCache = new Hashtable();

   /**
    * name is used only on the first load for a folder. Later calls get the cached mesh.
    */
   public static MeshLoader acquire(String folder, String name) {
      Integer count = null;
      MeshLoader mesh;
      if (cache.containsKey(folder)) {
         mesh = (MeshLoader)cache.get(folder);
      } else {
         mesh = MeshLoader.load(folder, name);
         cache.put(folder, mesh);
      }

      if ((count = (Integer)refCounts.get(folder)) == null) {
         count = new Integer(1);
      } else {
         count = new Integer(count + 1);
      }

      refCounts.put(folder, count);
      return mesh;
   }

   public static void release(String folder) {
      if (folder != null) {
         Integer count;
         if ((count = (Integer)refCounts.get(folder)) != null) {
            if ((count = new Integer(count - 1)) == 0) {
               refCounts.remove(folder);
               cache.remove(folder);
            } else {
               refCounts.put(folder, count);
            }

            // Any release of a counted folder empties derivedCache, even when the mesh stays
            // cached. A null or uncounted folder changes nothing.
            derivedCache.clear();
            derivedCache = null;
            derivedCache = new Hashtable();
         }
      }
   }
}
