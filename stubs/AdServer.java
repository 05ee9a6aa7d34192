// Stand-in for the ad network's server, which can't be had here: serves the files of a folder on
// 127.0.0.1 (404 for any other path) and records the path of every request, so that the tracking
// URLs that the controller fires can be checked. Used by the tests and the example only.
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdServer
{
   public final List<String> requests = new CopyOnWriteArrayList<String>();
   public final HttpServer server;

   public AdServer(final File folder) throws IOException
   {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", exchange -> {
         String path = exchange.getRequestURI().getPath();
         requests.add(path);
         File file = new File(folder, path);
         if (file.isFile())
         {
            byte[] body = Files.readAllBytes(file.toPath());
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody())
            {
               out.write(body);
            }
         }
         else
         {
            exchange.sendResponseHeaders(404, -1);
         }
         exchange.close();
      });
      server.start();
   }

   public String url(String path)
   {
      return "http://127.0.0.1:" + server.getAddress().getPort() + path;
   }

   public void stop()
   {
      server.stop(0);
   }
}
