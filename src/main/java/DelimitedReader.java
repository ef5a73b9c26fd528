/**
 * Splits a string into fields on a delimiter, keeping the source, cursor and delimiter in static
 * fields shared by every caller, so setSource must run before next. Each match advances the cursor
 * one character past it. Adjacent delimiters yield empty strings, and next returns null once the
 * text is used up. nextInt returns 0 for any field that fails to parse.
 */
public final class DelimitedReader {
   public static String text;
   public static int position;
   public static String delimiter;

   public static void setSource(String source, int start, String separator) {
      text = source;
      position = start;
      delimiter = separator;
   }

   public static String next() {
      int index;
      if((index = text.indexOf(delimiter, position)) == position) {
         ++position;
         return "";
      } else if(index > position) {
         String part = text.substring(position, index);
         position = index + 1;
         return part;
      } else if(position < text.length()) {
         String rest = text.substring(position);
         position = text.length() + 1;
         return rest;
      } else {
         return null;
      }
   }

   public static int nextInt() {
      try {
         return Integer.parseInt(next());
      } catch (Exception e) {
         return 0;
      }
   }
}
