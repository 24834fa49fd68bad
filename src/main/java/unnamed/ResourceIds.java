/*
 * Copies R.string ids into constants, so kAlarmOutput holds the same int as R.string.kAlarmOutput.
 */
package unnamed;

/** The resource ids that the data layer reads. */
public final class ResourceIds {

  private ResourceIds() {
  }

  public static final class StringIds {

    public static final int kAlarmOutput = R.string.kAlarmOutput;

    private StringIds() {
    }
  }
}
