/*
 * Loads images and raw byte blobs from resource files on demand and keeps them in memory until
 * cleared. The static block reads the index /data.h once: a page count, then for each page an
 * entry count followed by each entry's offset, size and type byte. Entries live in the file
 * /<page>.dat. get reads one entry by skipping to its offset, loadPage reads a whole page in
 * order, and clearAll drops every cached entry so it is read again on next use.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

public class ResourceCache {
   public static int[][] offsets;
   public static int[][] sizes;
   public static byte[][] types;
   public static int[] counts;

   /**
    * cache[page][index] holds the decoded object, or null while it is not loaded.
    */
   static Object[][] cache;


   static {
      try {
         InputStream input = "/data.h".getClass()
                 .getResourceAsStream("/data.h");
         DataInputStream inputStream = new DataInputStream(input);

         int numPages = inputStream.readInt();
         counts = new int[numPages];
         offsets = new int[numPages][];
         sizes = new int[numPages][];
         types = new byte[numPages][];
         cache = new Object[numPages][];

         for (int i = 0; i < numPages; ++i) {
            int count = inputStream.readInt();
            counts[i] = count;
            offsets[i] = new int[count];
            sizes[i] = new int[count];
            types[i] = new byte[count];
            cache[i] = new Object[count];

            for (int j = 0; j < count; ++j) {
               offsets[i][j] = inputStream.readInt();
               sizes[i][j] = inputStream.readInt();
               types[i][j] = inputStream.readByte();
            }
         }
         inputStream.close();
      }
      catch (IOException ex) {
      }

   }

   /**
    * Loads every resource of a page that is not cached yet.
    */
   public static void loadPage(int page) throws IOException {
      String fileName = "/" + page + ".dat";

         InputStream input = fileName.getClass()
                 .getResourceAsStream(fileName);
         DataInputStream inputStream = new DataInputStream(input);

         int count = counts[page];

         // Reads entries one after another and ignores the stored offsets, so it relies on a
         // page's entries lying back to back in index order from byte 0; cached entries are
         // stepped over by their size.
         for (int i = 0; i < count; ++i) {
            int size = sizes[page][i];
            if (cache[page][i] == null) {
               byte type = types[page][i];

               cache[page][i] = decode(inputStream, size, type);
            }
            else {
               inputStream.skipBytes(size);
            }
         }

         inputStream.close();
         inputStream = null;
   }

   public static Object decode(DataInputStream inputStream, int size, byte type) throws IOException {
      Object obj = null;
      byte[] bytes = readBytes(inputStream, size);

      // Type 0 keeps the raw bytes and 1 builds an Image; any other type gives null, which get
      // stores as null, so that entry is read again on every call.
      switch (type) {
         case 0:
            obj = bytes;
            break;
         case 1:
            obj = Image.createImage(bytes, 0, bytes.length);
            break;
      }

      return (obj);
   }

   /**
    * Returns the specified resource from the ResourceCache, loading it if necessary.
    */
   public static Object get(int page, int index) throws IOException {
      Object resource = null;

      if (cache[page][index] != null) {
         resource = cache[page][index];
      }
      else {
         String fileName = "/" + page + ".dat";
         int size = sizes[page][index];
         int pos = offsets[page][index];
         byte type = types[page][index];

         InputStream input = fileName.getClass()
                 .getResourceAsStream(fileName);
         DataInputStream inputStream = new DataInputStream(input);

         // The stream is opened anew for each miss, so reaching an entry means skipping its whole
         // offset from the start of the file.
         inputStream.skipBytes(pos);

         resource = decode(inputStream, size, type);
         cache[page][index] = resource;
         inputStream.close();
         inputStream = null;
      }
      return (resource);
   }

   /**
    * Removes all resources from the cache.
    */
   public static void clearAll() {
      int len = cache.length;
      for (int i = 0; i < len; ++i) {
         clearPage(i);
      }
   }

   /**
    * Removes all resources of a page from the cache.
    */
   public static void clearPage(int page) {
      int len = cache[page].length;
      for (int i = 0; i < len; ++i) {
         clearEntry(page, i);
      }
   }

   /**
    * Removes a single resource from the cache.
    */
   public static void clearEntry(int page, int index) {
      cache[page][index] = null;
   }

   /*
   * Convenience method which retrieves resource and assigns it to a Image object.
   * @return             the image specified by page and index
   */
   public static Image getImage(int page, int index) throws IOException {
      return ((Image) get(page, index));
   }

   /**
    * Reads len bytes from the stream into a new byte array.
    */
   public static byte[] readBytes(DataInputStream inputStream, int len) throws IOException {
      byte[] buffer = new byte[len];
      // readFully throws EOFException if the file ends before len bytes.
      inputStream.readFully(buffer);

      return (buffer);
   }
}
