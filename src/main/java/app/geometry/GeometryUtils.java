/*
 * Static numeric helpers: Euclidean distance for float or int points, rounding half away from
 * zero, and an int array sum.
 */
package app.geometry;

public abstract class GeometryUtils  {


  /**
   * 计算两点距离
   */
  public static float distance(float x1, float y1, float x2, float y2) {
    float x = x1 - x2;
    float y = y1 - y2;
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * 计算两点距离
   */
  public static float distance(int x1, int y1, int x2, int y2) {
    int x = x1 - x2;
    int y = y1 - y2;
    return (float) Math.sqrt(x * x + y * y);
  }

  /**
   * 四舍五入取整
   */
  public static int round(float d) {
    // Adds 0.5 with the sign of d before truncating toward zero, so 2.5 becomes 3 and -2.5 becomes
    // -3.
    return (int) (d + (d < 0.0f ? -0.5f : 0.5f));
  }

  public static int sum(int[] array) {
    int count = 0;
    for (int a : array) {
      count += a;
    }
    return(count);
  }
}
