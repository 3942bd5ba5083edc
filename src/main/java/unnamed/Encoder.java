package unnamed;

/** Converts a string from one script or encoding into another. */
public interface Encoder {
  String encode(String text);
}
