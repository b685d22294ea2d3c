package support;

/**
 * Hands a byte array to Unity's C# side in one object.
 */
public class ByteArrayResult {
  public final byte[] bytes;

  public ByteArrayResult(byte[] bytes) {
    this.bytes = bytes;
  }
}
