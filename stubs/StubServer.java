// Stand-in, not the real services: one small local HTTP server (localhost only) that replaces the
// outside services this program talks to: the term server (getterms), the dictionary (dict), the
// morphology service (morph) and the Digilib Scaler (scaler). It works on the files under stubs/data,
// and serves them as a web server does for the applet's page (applet.html), texts and catalog.
// Start: java stubs/StubServer.java [port] [data-dir]   (defaults 8077 and stubs/data)
// Then point the program at it with the settings scriptbase=http://localhost:8077/ and
// imagebase=http://localhost:8077/scaler
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;

public class StubServer {
  static Path data;

  public static void main(String[] args) throws IOException {
    int port = args.length > 0 ? Integer.parseInt(args[0]) : 8077;
    data = Paths.get(args.length > 1 ? args[1] : "stubs/data");
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
    server.createContext("/getterms", ex -> handle(ex, StubServer::getTerms));
    server.createContext("/dict", ex -> handle(ex, StubServer::dict));
    server.createContext("/morph", ex -> handle(ex, StubServer::morph));
    server.createContext("/scaler", ex -> handle(ex, StubServer::scaler));
    server.createContext("/", ex -> handle(ex, StubServer::file));
    server.start();
    System.out.println("StubServer on http://localhost:" + port + "/ serving " + data.toAbsolutePath());
  }

  interface Handler { void run(HttpExchange ex, Map<String, String> q) throws IOException; }

  static void handle(HttpExchange ex, Handler h) throws IOException {
    try { h.run(ex, query(ex)); }
    catch (Exception e) { e.printStackTrace(); send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8)); }
    finally { ex.close(); }
  }

  /** Query parameters of a GET, or of a form-encoded POST body; the program encodes them as ISO-8859-1 or UTF-8. */
  static Map<String, String> query(HttpExchange ex) throws IOException {
    String q = ex.getRequestURI().getRawQuery();
    if ("POST".equals(ex.getRequestMethod())) {
      String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      q = (q == null || q.isEmpty()) ? body : q + "&" + body;
    }
    Map<String, String> m = new LinkedHashMap<>();
    if (q == null) return m;
    for (String pair : q.split("&")) {
      if (pair.isEmpty()) continue;
      int eq = pair.indexOf('=');
      String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
      m.put(URLDecoder.decode(k, StandardCharsets.ISO_8859_1), URLDecoder.decode(v, StandardCharsets.ISO_8859_1));
    }
    return m;
  }

  static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
    if (body.length > 0) ex.getResponseBody().write(body);
  }

  // Any other path: that file under data, as it is, with the content type of its name (else XML).
  static void file(HttpExchange ex, Map<String, String> q) throws IOException {
    Path f = data.resolve(ex.getRequestURI().getPath().substring(1));
    if (!Files.isRegularFile(f)) send(ex, 404, "text/plain", ("no file " + f).getBytes(StandardCharsets.UTF_8));
    else send(ex, 200, Objects.requireNonNullElse(URLConnection.guessContentTypeFromName(f.toString()), "text/xml"),
              Files.readAllBytes(f));
  }

  // --- term server: getterms --------------------------------------------------------------
  // getterms?locator=L&types=person,place -> one <termlist> of the terms, from every term list in
  // data/terms/*.xml, that have the asked types (all without types=) and an instance in text L
  // (xlink:href="L#..."), each with only its instances in L. No such term gives an empty list.
  static void getTerms(HttpExchange ex, Map<String, String> q) throws IOException {
    try {
      String loc = q.getOrDefault("locator", "");
      List<String> types = q.containsKey("types") ? Arrays.asList(q.get("types").split(",")) : null;
      javax.xml.parsers.DocumentBuilder db = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder();
      org.w3c.dom.Document out = db.newDocument();
      ((org.w3c.dom.Element) out.appendChild(out.createElement("termlist"))).setAttribute("xmlns:xlink", "http://www.w3.org/1999/xlink");
      try (DirectoryStream<Path> files = Files.newDirectoryStream(data.resolve("terms"), "*.xml")) {
        for (Path f : files) {
          org.w3c.dom.NodeList terms = db.parse(f.toFile()).getElementsByTagName("term");
          for (int i = 0; i < terms.getLength(); i++) {
            org.w3c.dom.Element term = (org.w3c.dom.Element) terms.item(i);
            if (types != null && !types.contains(term.getAttribute("type"))) continue;
            org.w3c.dom.NodeList inst = term.getElementsByTagName("instance");
            for (int j = inst.getLength() - 1; j >= 0; j--)
              if (!((org.w3c.dom.Element) inst.item(j)).getAttribute("xlink:href").startsWith(loc + "#"))
                term.removeChild(inst.item(j));
            if (term.getElementsByTagName("instance").getLength() > 0)
              out.getDocumentElement().appendChild(out.importNode(term, true));
          }
        }
      }
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      javax.xml.transform.TransformerFactory.newInstance().newTransformer().transform(
        new javax.xml.transform.dom.DOMSource(out), new javax.xml.transform.stream.StreamResult(body));
      send(ex, 200, "text/xml; charset=UTF-8", body.toByteArray());
    } catch (javax.xml.parsers.ParserConfigurationException | org.xml.sax.SAXException | javax.xml.transform.TransformerException e) {
      throw new IOException(e);
    }
  }

  // --- dictionary: dict ------------------------------------------------------------------
  // dict?catalog=1: the lexica of dict/lexica.xml by language; dict?name=<code>&word=<headword>: the page of
  // that entry, matched loosely (see loose), or 404.
  static void dict(HttpExchange ex, Map<String, String> q) throws IOException {
    org.w3c.dom.NodeList lexica = readXml(new org.xml.sax.InputSource(data.resolve("dict/lexica.xml").toUri().toString())).getElementsByTagName("lexicon");
    StringBuilder out = new StringBuilder("<dictionaries>");
    for (int i = 0; i < lexica.getLength(); i++) {
      org.w3c.dom.Element lex = (org.w3c.dom.Element) lexica.item(i);
      out.append("<language code=\"" + xml(lex.getAttribute("lang")) + "\"><choice code=\"" + xml(lex.getAttribute("code"))
          + "\" name=\"" + xml(lex.getAttribute("name")) + "\" default=\"" + xml(lex.getAttribute("default")) + "\"/></language>");
      if (!lex.getAttribute("code").equals(q.get("name"))) continue;
      org.w3c.dom.NodeList entries = lex.getElementsByTagName("entry");
      for (int j = 0; j < entries.getLength(); j++) {
        org.w3c.dom.Element e = (org.w3c.dom.Element) entries.item(j);
        if (loose(lex.getAttribute("lang"), e.getAttribute("word")).equals(loose(lex.getAttribute("lang"), q.getOrDefault("word", "")))) {
          send(ex, 200, "text/html; charset=UTF-8", e.getTextContent().getBytes(StandardCharsets.UTF_8));
          return;
        }
      }
    }
    if (q.containsKey("catalog")) send(ex, 200, "text/xml; charset=UTF-8", (out + "</dictionaries>").getBytes(StandardCharsets.UTF_8));
    else send(ex, 404, "text/plain", ("no entry " + q.get("word") + " in " + q.get("name")).getBytes(StandardCharsets.UTF_8));
  }

  /** A headword or form as the services compare it: Greek (Beta Code) in lower case, grave as acute, no
   *  capital marks; Arabic (Buckwalter) without short vowels, shadda and sukun, every alef as A. */
  static String loose(String lang, String s) {
    if (lang.equals("el")) return s.toLowerCase().replace('\\', '/').replace("*", "");
    if (lang.equals("ar")) return s.replaceAll("[aiuoFNK~`_]", "").replaceAll("[><|{]", "A");
    return s;
  }

  static org.w3c.dom.Document readXml(org.xml.sax.InputSource in) throws IOException {
    try { return javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in); }
    catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) { throw new IOException(e); }
  }

  static String xml(String s) {
    return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
  }

  // --- morphology: morph -----------------------------------------------------------------
  // morph?lang=<id>&form=<form>: the analyses of a form; morph?lang=<id>&lemma=<lemma>: the analyses (forms) of a
  // lemma; both as <morphology><lemma form lang><analysis form desc/></lemma></morphology>, matched loosely.
  // POST entries=<morphology>...</morphology>: the analyses in it are added to morph/analyses.txt.
  static void morph(HttpExchange ex, Map<String, String> q) throws IOException {
    Path file = data.resolve("morph/analyses.txt");
    if (q.containsKey("entries")) {
      org.w3c.dom.NodeList as = readXml(new org.xml.sax.InputSource(new StringReader(q.get("entries"))))
          .getElementsByTagName("analysis");
      StringBuilder lines = new StringBuilder();
      for (int i = 0; i < as.getLength(); i++) {
        org.w3c.dom.Element a = (org.w3c.dom.Element) as.item(i), l = (org.w3c.dom.Element) a.getParentNode();
        lines.append(String.join("\t", l.getAttribute("lang"), a.getAttribute("form"), l.getAttribute("form"),
            a.getAttribute("desc")).replaceAll("[\r\n]", " ")).append('\n');
      }
      Files.write(file, lines.toString().getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
      send(ex, 200, "text/xml", "<ok/>".getBytes(StandardCharsets.UTF_8));
      return;
    }
    String lang = q.getOrDefault("lang", ""), key = q.containsKey("lemma") ? "lemma" : "form";
    Map<String, StringBuilder> lemmas = new LinkedHashMap<>();
    for (String line : Files.readAllLines(file, StandardCharsets.UTF_8)) {
      String[] f = line.split("\t");   // lang, form, lemma, description
      if (line.startsWith("#") || f.length < 4 || !f[0].equals(lang)
          || !loose(lang, key.equals("form") ? f[1] : f[2]).equals(loose(lang, q.getOrDefault(key, "")))) continue;
      lemmas.computeIfAbsent(f[2], k -> new StringBuilder())
          .append("<analysis form=\"" + xml(f[1]) + "\" desc=\"" + xml(f[3]) + "\"/>");
    }
    StringBuilder out = new StringBuilder("<morphology>");
    lemmas.forEach((l, as) -> out.append("<lemma form=\"" + xml(l) + "\" lang=\"" + xml(lang) + "\">" + as + "</lemma>"));
    send(ex, 200, "text/xml; charset=UTF-8", (out + "</morphology>").getBytes(StandardCharsets.UTF_8));
  }

  // --- Digilib Scaler: scaler --------------------------------------------------------------
  // The pn-th file (1-based, by name) of images/<fn>/, cut to the window wx,wy,ww,wh (parts of the whole, 0..1),
  // fitted into dw x dh keeping its aspect; mo=q0|q1|q2 picks the interpolation; pixel values are multiplied by
  // 2^cont and brgt (-1..1, a part of the full range) is added. Numbers may have a decimal comma.
  static void scaler(HttpExchange ex, Map<String, String> q) throws IOException {
    Path root = data.resolve("images").normalize(), dir = root.resolve(q.getOrDefault("fn", "")).normalize();
    File[] files = dir.startsWith(root) ? dir.toFile().listFiles(File::isFile) : null;
    int pn = (int) num(q, "pn", 1);
    if (files == null || pn < 1 || pn > files.length) {
      send(ex, 404, "text/plain", ("no page " + pn + " in " + dir).getBytes(StandardCharsets.UTF_8));
      return;
    }
    Arrays.sort(files);
    java.awt.image.BufferedImage src = javax.imageio.ImageIO.read(files[pn - 1]);
    int x = (int) Math.round(num(q, "wx", 0) * src.getWidth()), y = (int) Math.round(num(q, "wy", 0) * src.getHeight());
    x = Math.max(0, Math.min(x, src.getWidth() - 1));
    y = Math.max(0, Math.min(y, src.getHeight() - 1));
    int w = Math.max(1, Math.min((int) Math.round(num(q, "ww", 1) * src.getWidth()), src.getWidth() - x));
    int h = Math.max(1, Math.min((int) Math.round(num(q, "wh", 1) * src.getHeight()), src.getHeight() - y));
    double s = Math.min(num(q, "dw", w) / w, num(q, "dh", h) / h);
    java.awt.image.BufferedImage out = new java.awt.image.BufferedImage((int) Math.max(1, Math.round(w * s)),
        (int) Math.max(1, Math.round(h * s)), java.awt.image.BufferedImage.TYPE_INT_RGB);
    java.awt.Graphics2D g = out.createGraphics();
    Object[] quality = { java.awt.RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR,
        java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR, java.awt.RenderingHints.VALUE_INTERPOLATION_BICUBIC };
    String mo = q.getOrDefault("mo", "q0");
    g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, quality[mo.matches("q[0-2]") ? mo.charAt(1) - '0' : 0]);
    g.drawImage(src.getSubimage(x, y, w, h), 0, 0, out.getWidth(), out.getHeight(), null);
    g.dispose();
    out = new java.awt.image.RescaleOp((float) Math.pow(2, num(q, "cont", 0)), (float) (255 * num(q, "brgt", 0)), null)
        .filter(out, null);
    ByteArrayOutputStream png = new ByteArrayOutputStream();
    javax.imageio.ImageIO.write(out, "png", png);
    send(ex, 200, "image/png", png.toByteArray());
  }

  static double num(Map<String, String> q, String key, double def) {
    String v = q.get(key);
    return v == null ? def : Double.parseDouble(v.replace(',', '.'));
  }
}
