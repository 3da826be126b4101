/*
 * Stand-in for the desktop sync server, which can't be had here: just enough for SyncVorgang's
 * TCP sync. Start it with
 *   java stubs/GomDeskServer.java <port> <go-file> <received-file>
 * It listens on the given port on this machine and serves each connection in turn: the app's
 * lines up to "++EOT" go to <received-file>, then the lines of <go-file> (ISO-8859-1) are sent
 * with progress lines "%#%>NN" between them, then "++EOT", and the connection is closed.
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class GomDeskServer
{
  public static void main(String[] args) throws IOException
  {
    try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress()))
    {
      System.out.println("GomDeskServer auf Port " + server.getLocalPort());
      while (true)
      {
        serve(server.accept(), Paths.get(args[1]), Paths.get(args[2]));
      }
    }
  }

  // one sync: receive the app's stock lines, answer with the go-file
  public static void serve(Socket con, Path goFile, Path receivedFile) throws IOException
  {
    try (Socket s = con)
    {
      BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
      List<String> received = new ArrayList<>();
      String line;
      while ((line = in.readLine()) != null && !line.equals("++EOT"))
      {
        received.add(line);
      }
      Files.write(receivedFile, received, StandardCharsets.UTF_8);

      List<String> goLines = Files.readAllLines(goFile, StandardCharsets.ISO_8859_1);
      Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.ISO_8859_1);
      for (int i = 0; i < goLines.size(); i++)
      {
        out.write(goLines.get(i) + "\r\n");
        out.write(String.format("%%#%%>%02d\r\n", (i + 1) * 100 / goLines.size()));
      }
      out.write("++EOT\r\n");
      out.flush();
    }
  }
}
