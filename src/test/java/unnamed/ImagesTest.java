/*
 * Tests page images against a stub server that serves stubs/data, including a scaler endpoint. The
 * Digilib test captures System.out and reads the "fetching" lines to see each scaler request. It
 * checks the zoom window parameters, nested zooms, page changes and marks, with a background
 * thread disposing error dialogs. The ImageFrame test dispatches a press and a release and checks
 * the rectangle reported to listeners. The last test writes a text whose page breaks link to a
 * second server and to the scaler, then opens them through XLink.
 */
package unnamed;

import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/** Page images: the Digilib client and its Scaler, ImageFrame, and the page links of a text. */
public class ImagesTest {

  /**
   * fn of the stub pages: the scaler serves them, and their PNG files lie under
   * stubs/data/images/FN as 001.png and so on.
   */
  static final String FN = "digifiles/exp1/archimedes_image_repository/archimedes_large/bianc_locam_009_la_1615/009-01-pageimg";
  static StubServerProcess server;
  static String scaler;

  @BeforeClass public static void startScaler() throws Exception {
    server = new StubServerProcess("stubs/data");
    scaler = server.base + "scaler";
  }

  @AfterClass public static void stopScaler() { server.process.destroy(); }

  static List<String> fetched(ByteArrayOutputStream out) {
    List<String> urls = new ArrayList<String>();
    for (String line : out.toString().split("\n"))
      if (line.startsWith("fetching ")) urls.add(line.substring(9).trim());
    return urls;
  }

  static double param(String url, String name) {
    // The regex keeps only the value of name, and a decimal comma becomes a point: "&ww=0,5&"
    // gives 0.5. If name is absent the whole URL is left and parseDouble throws.
    return Double.parseDouble(url.replaceFirst(".*[?&]" + name + "=([^&]*).*", "$1").replace(',', '.'));
  }

  /** DigilibClient's main asks the imagebase Scaler; pages, nested zoom, fit and marks. */
  @Test(timeout = 60000) public void digilibClientPagesZoomsAndKeepsMarks() throws Exception {
    TextManager.setProperty("imagebase", scaler);
    PrintStream stdout = System.out;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // Autoflush makes each "fetching" line reach the buffer as soon as it is printed.
    System.setOut(new PrintStream(out, true));
    DigilibClient client = null;
    Thread dismiss = new Thread(() -> {   // closes the error dialog of a page that fails to load
      while (true) {
        // Any showing dialog is disposed, including the error of the missing page 4; the loop ends
        // when interrupted in finally.
        for (Window win : Window.getWindows()) if (win instanceof JDialog && win.isShowing()) SwingUtilities.invokeLater(win::dispose);
        try { Thread.sleep(100); } catch (InterruptedException e) { return; }
      }
    });
    dismiss.start();
    try {
      DigilibClient.main(new String[0]);
      for (Frame f : Frame.getFrames()) if (f instanceof DigilibClient && f.isVisible()) client = (DigilibClient) f;
      assertNotNull(client);
      // The first request is page 1 scaled to 600 by 600.
      assertTrue(fetched(out).get(0).startsWith(scaler + "?fn=" + FN + "&pn=1&dw=600&dh=600&cont="));
      JComponent ic = (JComponent) client.getContentPane().getComponent(0);
      int w = ic.getPreferredSize().width, h = ic.getPreferredSize().height;
      // a mark at a quarter of the page, then zoom to the top-left quarter: the mark is now in the middle
      client.mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, w / 4, h / 4, 2, false));
      // Zoom windows are fractions of the whole page, so the top-left quarter is wx 0, ww 0.5, wh
      // 0.5.
      client.rectangleSelected(new RectangleEvent(ic, 0, null, new Rectangle(0, 0, w / 2, h / 2)));
      client.actionPerformed(new ActionEvent(client, 0, "V_zoom"));
      List<String> urls = fetched(out);
      String zoomed = urls.get(urls.size() - 1);
      assertEquals(0, param(zoomed, "wx"), 0.001);
      assertEquals(0.5, param(zoomed, "ww"), 0.01);
      assertEquals(0.5, param(zoomed, "wh"), 0.01);
      ic = (JComponent) client.getContentPane().getComponent(0);
      Dimension d = ic.getPreferredSize();
      // The mark at a quarter of the page is now at the centre of the zoomed view.
      assertNotNull(((DigilibImageComponent) ic).testHit(new Point(d.width / 2, d.height / 2)));
      // a second zoom nests in the first window: its lower half
      client.rectangleSelected(new RectangleEvent(ic, 0, null, new Rectangle(0, d.height / 2, d.width, d.height / 2)));
      client.actionPerformed(new ActionEvent(client, 0, "V_zoom"));
      urls = fetched(out);
      zoomed = urls.get(urls.size() - 1);
      assertEquals(0.25, param(zoomed, "wy"), 0.01);
      assertEquals(0.5, param(zoomed, "ww"), 0.01);
      assertEquals(0.25, param(zoomed, "wh"), 0.01);
      client.actionPerformed(new ActionEvent(client, 0, "V_fit"));
      client.actionPerformed(new ActionEvent(client, 0, "V_next_page"));
      urls = fetched(out);
      // The second-last request comes from Fit and has no window; the last one, from Next page,
      // asks for page 2.
      assertFalse(urls.get(urls.size() - 2).contains("&wx="));
      assertTrue(urls.get(urls.size() - 1).contains("&pn=2&"));
      // page 3 zoomed to its top-left quarter; page 4 is not there, so the zoomed page 3 stays, and a
      // mark set at 3/4 of it is at 3/8 of the whole page
      client.actionPerformed(new ActionEvent(client, 0, "V_next_page"));
      ic = (JComponent) client.getContentPane().getComponent(0);
      d = ic.getPreferredSize();
      client.rectangleSelected(new RectangleEvent(ic, 0, null, new Rectangle(0, 0, d.width / 2, d.height / 2)));
      client.actionPerformed(new ActionEvent(client, 0, "V_zoom"));
      client.actionPerformed(new ActionEvent(client, 0, "V_next_page"));
      ic = (JComponent) client.getContentPane().getComponent(0);
      d = ic.getPreferredSize();
      // Three quarters of the zoomed quarter is 3/8 of the whole page.
      client.mouseClicked(new MouseEvent(ic, MouseEvent.MOUSE_CLICKED, 0, 0, d.width * 3 / 4, d.height * 3 / 4, 2, false));
      client.actionPerformed(new ActionEvent(client, 0, "V_prev_page"));
      urls = fetched(out);
      assertTrue(urls.get(urls.size() - 1).contains("&pn=3&"));
      DigilibImageComponent dic = (DigilibImageComponent) client.getContentPane().getComponent(0);
      d = dic.getPreferredSize();
      // The mark set on page 3 is the second mark, so its symbol is '2'.
      assertEquals('2', dic.testHit(new Point(d.width * 3 / 8, d.height * 3 / 8)).sym);
      // a third mark; Delete pressed twice after touching mark 1 deletes it alone
      client.mouseClicked(new MouseEvent(dic, MouseEvent.MOUSE_CLICKED, 0, 0, d.width * 3 / 4, d.height * 3 / 4, 2, false));
      // The press at (d.width/4, d.height/4) touches the first mark, set on page 1.
      client.mousePressed(new MouseEvent(dic, MouseEvent.MOUSE_PRESSED, 0, 0, d.width / 4, d.height / 4, 1, false));
      for (int i = 0; i < 2; i++)
        client.keyPressed(new KeyEvent(client, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_DELETE, KeyEvent.CHAR_UNDEFINED));
      assertNull(dic.testHit(new Point(d.width / 4, d.height / 4)));
      // After the deletion the remaining marks are renumbered: the former '2' becomes '1' and the
      // third mark becomes '2'; the second Delete removed neither.
      assertEquals('1', dic.testHit(new Point(d.width * 3 / 8, d.height * 3 / 8)).sym);
      assertEquals('2', dic.testHit(new Point(d.width * 3 / 4, d.height * 3 / 4)).sym);
    } finally {
      dismiss.interrupt();
      System.setOut(stdout);
      if (client != null) client.dispose();
    }
  }

  /** ImageFrame shows an image; a dragged rectangle reaches its RectangleListeners. */
  @Test public void imageFrameReportsSelectedRectangle() throws Exception {
    // A local file URL to page 1, which is 300 pixels wide.
    URL url = new File("stubs/data/images/" + FN + "/001.png").toURI().toURL();
    ImageFrame frame = new ImageFrame(new WindowManager(), url, url.toString(), null, TextManager.getMessages(), true);
    try {
      final List<Rectangle> got = new ArrayList<Rectangle>();
      frame.addRectangleListener(new RectangleListener() {
          public void rectangleSelected(RectangleEvent re) { got.add(re.getSelectedRectangle()); }
        });
      // The image component is the view of the frame's scroll pane.
      JComponent ic = (JComponent) ((JScrollPane) frame.getContentPane().getComponent(0)).getViewport().getView();
      assertEquals(300, ic.getPreferredSize().width);
      ic.dispatchEvent(new MouseEvent(ic, MouseEvent.MOUSE_PRESSED, 0, 0, 110, 70, 1, false));
      // A drag from (110, 70) up and left to (10, 20) is reported as the rectangle with origin
      // (10, 20), width 100 and height 50.
      ic.dispatchEvent(new MouseEvent(ic, MouseEvent.MOUSE_RELEASED, 0, 0, 10, 20, 1, false));
      assertEquals(List.of(new Rectangle(10, 20, 100, 50)), got);
    } finally { frame.dispose(); }
  }

  /**
   * A page break of a text opens its image from a web server with the text's page links, or
   * the Digilib viewer; Large Image shows the large one of the page on screen.
   */
  @Test(timeout = 60000) public void pageBreakOpensItsImageWithPageLinks() throws Exception {
    // Each page is copied beside the "large" directory and into it, so the large version of dir +
    // n is dir + "large/" + n.
    Path pages = Files.createDirectories(Files.createTempDirectory("pages").resolve("large"));
    for (String n : new String[] { "001.png", "002.png", "003.png" }) {
      Files.copy(Paths.get("stubs/data/images", FN, n), pages.resolveSibling(n));
      Files.copy(Paths.get("stubs/data/images", FN, n), pages.resolve(n));
    }
    StubServerProcess web = new StubServerProcess(pages.getParent().toString());
    String dir = web.base;
    File text = new File(System.getProperty("user.home"), "images/pages.xml");
    text.getParentFile().mkdirs();
    // Pages 1 to 3 link to the second server; page 4 links to the scaler with fn and pn.
    Files.writeString(text.toPath(), "<archimedes xmlns:xlink='http://www.w3.org/1999/xlink'><info>"
        + "<locator>images.test</locator><lang>en</lang></info><text><pb n='1' xlink:href='" + dir + "001.png'/>"
        + "<p><s>one</s></p><pb n='2' xlink:href='" + dir + "002.png'/><p><s>two</s></p><pb n='3' xlink:href='"
        + dir + "003.png'/><pb n='4' xlink:href='" + scaler + "?fn=" + FN + "&amp;pn=2'/></text></archimedes>");
    ArborApplication.main(new String[] { text.getPath() });
    TextManager.setProperty("imagebase", scaler);
    ArborPanel panel = TextManager.getArborPanel("images.test");
    NodeList pb = panel.getDocument().getElementsByTagName("pb");
    // pb.item(1) is page 2, so Next page moves to page 3.
    ImageFrame frame = (ImageFrame) new XLink((Element) pb.item(1)).open(panel);
    try {
      frame.actionPerformed(new ActionEvent(frame, 0, "V_next_page"));
      assertEquals(dir + "003.png", frame.getTitle());
      // Large Image opens a frame titled with the large URL of the page on screen.
      frame.actionPerformed(new ActionEvent(frame, 0, "V_view_large"));
      Frame large = null;
      for (Frame f : Frame.getFrames()) if (f.isDisplayable() && f.getTitle().equals(dir + "large/003.png")) large = f;
      assertNotNull(large);
      large.dispose();
      frame.actionPerformed(new ActionEvent(frame, 0, "V_prev_page"));
      frame.actionPerformed(new ActionEvent(frame, 0, "V_prev_page"));
      assertEquals(dir + "001.png", frame.getTitle());
    } finally { frame.dispose(); web.process.destroy(); }
    // The scaler link of page 4 opens a DigilibClient instead of an ImageFrame.
    DigilibClient client = (DigilibClient) new XLink((Element) pb.item(3)).open(panel);
    try {
      assertTrue(client.isDisplayable());
    } finally { client.dispose(); }
  }
}
