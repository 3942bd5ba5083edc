package unnamed;

import static org.junit.Assert.fail;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;

/** stubs/StubServer.java started for a test on a free port, serving dataDir; back once it answers. */
class StubServerProcess {
  final Process process;
  final String base;

  StubServerProcess(String dataDir) throws Exception {
    int port;
    try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java",
                                 "" + port, dataDir).inheritIO().start();
    Runtime.getRuntime().addShutdownHook(new Thread(process::destroy));   // also when a main exits the VM
    base = "http://localhost:" + port + "/";
    for (int i = 0; ; i++) {
      try { ((HttpURLConnection) new URL(base).openConnection()).getResponseCode(); return; }
      catch (IOException e) { if (i > 100) fail("no stub server"); Thread.sleep(200); }
    }
  }
}
