package unnamed;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * URL encoding with a named character encoding.
 */
public class CompatURLEncoder {
  public static String encode(String s, String enc) throws UnsupportedEncodingException {
    return URLEncoder.encode(s, enc);
  }
}
