// Stand-in for the update and content server (the CDN that serves updates-v3.json, release APKs and
// content packs): Jetty's static-file handler serving one folder on loopback. It answers only with the
// files it is given; a missing file is a 404.
package com.rallezo.stub;

import java.nio.file.Path;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ResourceHandler;
import org.eclipse.jetty.util.resource.ResourceFactory;

public final class FileServer implements AutoCloseable {
    private final Server server = new Server();
    private final ServerConnector connector = new ServerConnector(server);

    /** Serves {@code folder} on 127.0.0.1:{@code port} (0: a free port). */
    public FileServer(Path folder, int port) throws Exception {
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        server.addConnector(connector);
        ResourceHandler files = new ResourceHandler();
        files.setBaseResource(ResourceFactory.of(files).newResource(folder.toAbsolutePath()));
        files.setDirAllowed(false);
        server.setHandler(files);
        server.start();
    }

    /** The origin to hand the app: http://127.0.0.1:port */
    public String origin() {
        return "http://127.0.0.1:" + connector.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        server.stop();
    }

    /** Usage: FileServer FOLDER [PORT]; serves until stopped. */
    public static void main(String[] args) throws Exception {
        FileServer files = new FileServer(Path.of(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("serving " + args[0] + " at " + files.origin());
        files.server.join();
    }
}
