import javax.microedition.lcdui.Graphics;

/** Store frames for animation. */
public final class FrameArchive {

  /** Offsets of each record's data */
  public short[] offsets; 

  /** A set of frames */
  public FrameImage frameImage;

  /** name strings */
  public String[] names;

  /** File names of the referenced images */
  public String[] fileNames;

  /** Frames data */
  public byte[][] frames;

  /* Read resource file */
  public FrameArchive (final byte[] input, final String frcFileName) 
  {
    // Header bytes 2 and 3 hold the record and file counts as signed bytes.
    final byte recordNum = input [2];
    final byte fileNum = input [3];

    // Read in seq names
    names = new String [recordNum];
    for (int i = 0; i < recordNum; i++) {
      // Read ASCII
      names [i] = new String (input, 4 + i * 4, 4).trim ();
    }

    // Set the index table position
    int inPtr = 4 + recordNum * 4;

    // Read in record offsets
    offsets = new short [recordNum];
    for (int i = 0; i < recordNum; i++) {
      // Offsets are little-endian 16-bit values; for example bytes 0x10 0x02 give 0x0210, which is
      // 528.
      offsets [i] = (short) ((input [inPtr] & 0xFF) + ((input [1 + inPtr] & 0xFF) << 8));
      inPtr += 2;
    }

    // Read in file names
    inPtr = 4 + recordNum * 6;
    // The file name table follows an odd record count after two padding bytes, keeping it on a
    // four-byte boundary.
    if ((recordNum % 2) == 1) inPtr += 2;

    fileNames = new String [fileNum];
    int fileNamePtr = inPtr;
    for (byte fileIndex = 0; fileIndex < fileNum; fileIndex ++) {
      while (input [fileNamePtr] != 0) fileNamePtr ++;
      final byte [] nameBytes = new byte [fileNamePtr - inPtr];
      System.arraycopy (input, inPtr, nameBytes, 0, fileNamePtr - inPtr);
      fileNames [fileIndex] = new String (nameBytes) + ".ch";
      inPtr = 1 + fileNamePtr;
      fileNamePtr ++;
    }

    // Calculate the length of sequences
    frames = new byte [recordNum] [];
    // Each record runs up to the next record's offset; the last one runs to the end of the input.
    for (int i = 0; i < recordNum - 1; i++) {
      final int size = offsets [i + 1] - offsets [i];
      frames [i] = new byte [size];
      System.arraycopy (input, offsets [i], frames [i], 0, size);
    }
    // Read in last sequence
    final int size = input.length - offsets [recordNum - 1];
    frames [recordNum - 1] = new byte [size];
    System.arraycopy (input, offsets [recordNum - 1], frames [recordNum - 1], 0, size);
  }


  /** Draws the frames of the named record at the given level; returns -1 before it starts, 1 after it ends, else 0 */
  public final byte draw (final Graphics g, String recordName, final byte direction, 
      final int x1, final int y1, 
      final int x2, final int y2, 
      final int minLevel, 
      final int effectLevel) {
    // Get level
    int currentLevel = effectLevel - minLevel;
    if (currentLevel < 0) return -1;

    int recordIndex;
    for (recordIndex = 0; recordIndex < names.length; recordIndex++) {
      if (recordName.equals (names [recordIndex])) break;
    }

    if (recordIndex >= names.length) {
      // An unknown name falls back to record 17, so the archive must hold at least 18 records.
      recordIndex = 17;
    }

    final byte [] data = frames [recordIndex];

    // Record byte 0 is the number of levels; byte 1 is nonzero when frames may be mirrored.
    final byte totalLevels = data [0];

    if (currentLevel > totalLevels) return 1;

    final int stepX, stepY;

    if (currentLevel != totalLevels) {
      // Position one step from the start toward the target
      stepX = (x2 - x1) / (totalLevels - currentLevel) + x1;
      stepY = (y2 - y1) / (totalLevels - currentLevel) + y1;
    } else {
      stepX = x2;
      stepY = y2;
    }



    // Search for the level
    int frameBase = 2;
    for (; currentLevel > 0; currentLevel--) {
      while (data [frameBase] != -1) frameBase += 4;
      frameBase++; // Next is last frame in this level or another level
    }

    // Find frame
    if (frameBase < data.length) {
      byte frameNum;
      while (data [frameBase] != -1) {
        if (direction == 1 && data [1] != 0) {
          // Mirrored
          frameNum = data [1 + frameBase];
          final int frameX = stepX - data [2 + frameBase];
          final int frameY = stepY + data [3 + frameBase];
          if (frameImage != null) {
            // Mirrored frames flip the x offset and use the frame index one above.
            frameImage.drawFrame (g, frameX, frameY, 1 + frameNum); 
          }

        } else {
          // No mirror
          final int frameX = stepX + data [2 + frameBase];
          final int frameY = stepY + data [3 + frameBase];
          frameNum = data [1 + frameBase];
          if (frameImage != null) {
            frameImage.drawFrame (g, frameX, frameY, frameNum);
          }
        }
        frameBase += 4;
      }
    }

    return 0;
  }
}
