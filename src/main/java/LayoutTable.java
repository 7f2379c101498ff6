/**
 * Holds fixed per-index layout numbers in parallel arrays, most with six entries, while flags,
 * durations and the labelX-to-buttonY chain have five, so index 5 fits only the six-entry arrays.
 * Many arrays derive from earlier ones: rightEdges[0] is 127-38 = 89, rightEdges[1] is 127-28+2 =
 * 101 and gaps[0] is 127-(48+38)+1 = 42. From heights, the chain gives index 0 the values 30, 40,
 * 50, 66, 82, 92 and 102, and buttonY takes buttonX[0]+10 = 112 for every entry. centerOffset is
 * (128 - speeds[languageIndex]) >> 1, computed at class initialization, so 60 gives 34.
 */
public final class LayoutTable {
   public static final int[] baseSizes = new int[]{48, 42, 42, 42, 42, 42};
   public static final int[] baseOffsets = new int[]{38, 28, 28, 28, 28, 28};
   public static final int[] rightEdges = new int[]{127 - baseOffsets[0], 127 - baseOffsets[1] + 2, 127 - baseOffsets[2] + 2, 127 - baseOffsets[3] + 2, 127 - baseOffsets[4] + 2, 127 - baseOffsets[5] + 2};
   public static final int[] leftEdges = new int[]{rightEdges[0] - 4, rightEdges[1] - 2, rightEdges[2] - 2, rightEdges[3] - 2, rightEdges[4] - 2, rightEdges[5] - 14};
   public static final int[] gaps = new int[]{127 - (baseSizes[0] + baseOffsets[0]) + 1, 127 - (baseSizes[1] + baseOffsets[1]) + 1, 127 - (baseSizes[2] + baseOffsets[2]) + 1, 127 - (baseSizes[3] + baseOffsets[3]) + 1, 127 - (baseSizes[4] + baseOffsets[4]) + 1, 127 - (baseSizes[5] + baseOffsets[5]) + 1};
   public static final int[] topEdges = new int[]{rightEdges[0] - 4, rightEdges[1] - 14, rightEdges[2] - 14, rightEdges[3] - 14, rightEdges[4] - 14, rightEdges[5] - 2};
   public static final int[] innerEdges = new int[]{rightEdges[0] - 32, rightEdges[1] - 30, rightEdges[2] - 30, rightEdges[3] - 30, rightEdges[4] - 30, rightEdges[5] - 30};
   public static final int[] widths = new int[]{123, 126, 126, 126, 126, 126};
   public static final int[] flags = new int[]{1, 1, 0, 0, 0};
   public static final int[] durations = new int[]{150, 150, 150, 150, 150};
   public static final int[] speeds = new int[]{60, 60, 60, 60, 64, 60};
   public static final int[] counts = new int[]{2, 2, 2, 2, 2, 0};
   public static final int[] heights = new int[]{26, 26, 26, 26, 26, 19};
   public static final int[] positions = new int[]{102, 102, 102, 102, 102, 113};
   public static final int[] labelX = new int[]{heights[0] + 4, heights[1] + 4, heights[2] + 4, heights[3] + 4, heights[4] + 4};
   public static final int[] labelY = new int[]{labelX[0] + 10, labelX[1] + 10, labelX[2] + 10, labelX[3] + 10, labelX[4] + 10};
   public static final int[] iconX = new int[]{labelY[0] + 10, labelY[1] + 10, labelY[2] + 10, labelY[3] + 10, labelY[4] + 10};
   public static final int[] iconY = new int[]{iconX[0] + 20 - 4, iconX[1] + 20 - 4, iconX[2] + 20 - 4, iconX[3] + 20 - 4, iconX[4] + 20 - 4};
   public static final int[] valueX = new int[]{iconY[0] + 20 - 4, iconY[1] + 20 - 4, iconY[2] + 20 - 4, iconY[3] + 20 - 4, iconY[4] + 20 - 4};
   public static final int[] valueY = new int[]{valueX[0] + 10, valueX[1] + 10, valueX[2] + 10, valueX[3] + 10, valueX[4] + 10};
   public static final int[] buttonX = new int[]{valueY[0] + 10, valueY[1] + 10, valueY[2] + 10, valueY[3] + 10, valueY[4] + 10};
   public static final int[] buttonY = new int[]{buttonX[0] + 10, buttonX[0] + 10, buttonX[0] + 10, buttonX[0] + 10, buttonX[0] + 10};
   public static final int centerOffset = 128 - speeds[GameCanvasMain.languageIndex] >> 1;
}
