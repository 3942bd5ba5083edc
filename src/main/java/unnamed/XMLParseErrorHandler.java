package unnamed;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/** Error Handler for use with the XMLP command-line parse command. */
public class XMLParseErrorHandler implements ErrorHandler {

  /**
   * Only the most recent message is kept; each error overwrites the one before.
   */
  private String lastError = "";
  private String filename = "";
  private boolean printErrors = false;
  private boolean nsgmlsStyleErrors = false;
  /**
   * Receive notification of a warning. Warnings are ignored.
   *
   * @param exception The warning information encapsulated in a
   *                  SAX parse exception.
   */
  public void warning(SAXParseException exception) {}

  /**
   * Receive notification of a recoverable error. The error message is
   * recorded as the last error and printed if printing is enabled.
   *
   * @param e The error information encapsulated in a
   *          SAX parse exception.
   */
  public void error(SAXParseException e) {
    if (nsgmlsStyleErrors) {
      // NSGMLS form, e.g. "xmlp:doc.xml:12:5:E: message". SAX reports -1 for an unknown line or
      // column.
      lastError =
        "xmlp:" + filename + ":" +
        e.getLineNumber() + ":" +
        e.getColumnNumber() + ":E: " +
        e.getMessage();
    } else {
      lastError =
        e.getMessage() +
        " (line " + e.getLineNumber() + ")";
    }
      if (printErrors) {
	System.out.println(lastError);
      }
  }

  /**
   * Report a fatal XML parsing error. The error message is recorded
   * as the last error and printed if printing is enabled.
   *
   * @param e The error information encapsulated in a
   *          SAX parse exception.
   */
  public void fatalError(SAXParseException e) throws SAXException {
    // Records the message and returns without throwing, exactly as error does.
    if (nsgmlsStyleErrors) {
      lastError =
        "xmlp:" + filename + ":" +
        e.getLineNumber() + ":" +
        e.getColumnNumber() + ":E: " +
        e.getMessage();
    } else {
      lastError =
        e.getMessage() +
        " (line " + e.getLineNumber() + ")";
    }
      if (printErrors) {
	System.out.println(lastError);
      }
  }

  public String getLastError() {
    return lastError;
  }

  public void setFilename(String name) {
    filename = name;
  }

  public void setPrintErrors(boolean value) {
    printErrors = value;
  }

  /**
   * NSGMLS outputs errors in a standard form.  Parsing editors can
   * use the structure of this output style to deduce the location
   * of warning or error locations in the source.
   */
  public void setNSGMLSStyleErrors(boolean value) {
    nsgmlsStyleErrors = value;
  }

}
