package unnamed;

import java.util.Hashtable;

/**
 * Shares one loaded mesh per animation file and counts references to it. The mesh leaves the cache when
 * its count reaches 0.
 */
public final class AnimationLoader {
   private static Hashtable cache = new Hashtable();
   private static Hashtable refCounts = new Hashtable();
   private static Hashtable derivedCache = new Hashtable();

   /**
    * basePath is used only on the first load of a path. Later calls get the cached mesh.
    */
   public static MeshLoader acquire(String path, String basePath) {
      Integer count = null;
      MeshLoader mesh;
      if (cache.containsKey(path)) {
         mesh = (MeshLoader)cache.get(path);
      } else {
         mesh = MeshLoader.load(path, basePath);
         cache.put(path, mesh);
      }

      if ((count = (Integer)refCounts.get(path)) == null) {
         count = new Integer(1);
      } else {
         count = new Integer(count + 1);
      }

      refCounts.put(path, count);
      return mesh;
   }

   public static void release(String path) {
      if (path != null) {
         Integer count;
         if ((count = (Integer)refCounts.get(path)) != null) {
            if ((count = new Integer(count - 1)) == 0) {
               refCounts.remove(path);
               cache.remove(path);
            } else {
               refCounts.put(path, count);
            }

            // Any release of a counted path empties derivedCache, even when the mesh stays
            // cached. A null or uncounted path changes nothing.
            derivedCache.clear();
            derivedCache = null;
            derivedCache = new Hashtable();
         }
      }
   }
}
