package unnamed;

import org.apache.xerces.parsers.DOMParser;

/** A class that uses the SAX and DOM Level 2 APIs. */
public class XMLP {

  /**
   * Parses the file named by the first argument with validation,
   * printing errors in NSGMLS style.
   */
  public static void main(String argv[]) {
    try {
      DOMParser parser = new DOMParser();
      // Turns on DTD validation, so validity problems reach the handler's error method.
      parser.setFeature(DOMParserWrapper.FEATURE_VALIDATION, true);
        XMLParseErrorHandler err = new XMLParseErrorHandler();
        // argv[0] is required; without it, the index error is caught below and printed.
        err.setFilename(argv[0]);
        err.setNSGMLSStyleErrors(true);
        err.setPrintErrors(true);
      parser.setErrorHandler(err);
      parser.parse(argv[0]);
      parser.getDocument();
    } catch (Exception e) {
      System.err.println(e);
    }
  }

}
