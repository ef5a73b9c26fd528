/*
 * Holds one stored record and converts it to and from a byte array of zero-terminated UTF-8
 * fields. parse fills the header fields and a Vector of three-string entries, tracking timestamps
 * read from each entry's first field. serialize writes the same layout back, keeping at most the
 * last 22 entries by removing the oldest from the front of entries itself.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

public final class SaveRecord {
   public String name;
   public String title;
   public String description = "";
   public int unreadCount;
   /**
    * Updated by parse from each entry's first field. minTimestamp starts at 0 and changes only
    * when a smaller value is seen.
    */
   public long maxTimestamp;
   public long minTimestamp;
   public Vector entries;
   public int recordId;
   public boolean stored;

   // Zero-terminated UTF-8 fields: name, title, unread count, description, then entries of three fields each
   public final boolean parse(byte[] data, int recordId) throws Exception {
      this.recordId = recordId;
      this.entries = new Vector();
      String[] entry = null;
      int start = 0;
      int field = 0;

      String value;
      // Bytes after the last zero byte are ignored, since a field is taken only when its
      // terminator is reached.
      for(int end = 0; end < data.length; ++end) {
         if(data[end] == 0) {
            byte[] bytes = new byte[end - start];
            System.arraycopy(data, start, bytes, 0, bytes.length);
            value = new String(bytes, "UTF-8");
            // Field 3 jumps the counter to 6, so entry fields start at a multiple of 3: fields 6,
            // 7 and 8 fill entry[0..2], and field 9 starts the next entry.
            if(field >= 4) {
               long timestamp;
               if(field % 3 == 0) {
                  // A finished entry is stored when the next one begins, and the last one is added
                  // after the loop. A trailing partial entry keeps null slots.
                  if(entry != null) {
                     this.entries.addElement(entry);
                  }

                  entry = new String[3];
               }

               entry[field % 3] = value;
               if(field % 3 == 0) {
                  // entry[0] must parse as a long, or parse throws.
                  if((timestamp = Long.parseLong(entry[0])) > this.maxTimestamp) {
                     this.maxTimestamp = timestamp;
                  }

                  if(timestamp < this.minTimestamp) {
                     this.minTimestamp = timestamp;
                  }
               }
            } else if(field == 0) {
               this.name = value;
            } else if(field == 1) {
               this.title = value;
            } else if(field == 2) {
               this.unreadCount = Integer.parseInt(value);
            } else if(field == 3) {
               this.description = value;
               field = 5;
            }

            start = end + 1;
            ++field;
         }
      }

      if(entry != null) {
         this.entries.addElement(entry);
      }

      this.stored = true;
      return true;
   }

   public final byte[] serialize() {
      ByteArrayOutputStream stream = null;

      try {
         stream = new ByteArrayOutputStream();
         stream.write(this.name.getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.title.getBytes("UTF-8"));
         stream.write(0);
         stream.write(String.valueOf(this.unreadCount).getBytes("UTF-8"));
         stream.write(0);
         stream.write(this.description.getBytes("UTF-8"));
         stream.write(0);

         // Keeps the newest 22 entries: with 25 stored, the first 3 are removed before writing.
         while(this.entries.size() > 22) {
            this.entries.removeElementAt(0);
         }

         for(int i = 0; i < this.entries.size(); ++i) {
            String[] entry = (String[])this.entries.elementAt(i);
            for(int j = 0; j < entry.length; ++j) {
               stream.write(entry[j].getBytes("UTF-8"));
               stream.write(0);
            }
         }

         return stream.toByteArray();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         if(stream != null) {
            try {
               stream.close();
            } catch (IOException e) {
            }
         }

      }

      return null;
   }
}
