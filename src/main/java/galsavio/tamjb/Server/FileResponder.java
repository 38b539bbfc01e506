/*
 * Serves static files from a web root over HTTP. It resolves the request path under the root, maps
 * a directory to its index.html, picks a content type from the extension and streams the bytes
 * into the response. Paths outside the root, missing files and unlisted extensions all raise
 * ResourceNotFoundException, which RequestHandler turns into a 404.
 */
package galsavio.tamjb.Server;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.simpleframework.http.Response;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.ResourceNotFoundException;

/**
 * Responder that fetches files.
 */
class FileResponder {
    private static final Logger log =
            LoggerFactory.getLogger(FileResponder.class);

    private final File root;

    FileResponder(String webRoot) {
        root = new File(webRoot);
    }

    final void serveFile(String filePath, Response response)
            throws IOException, ResourceNotFoundException {
        // Lets go find the file
        File file = new File(root, filePath);
        // Both paths are made absolute and normalized before comparing, so /../etc/x resolves
        // outside base and is rejected, while /a/../b.html stays inside.
        Path base = root.toPath().toAbsolutePath().normalize();
        Path target = file.toPath().toAbsolutePath().normalize();
        if (!target.startsWith(base))
            throw new ResourceNotFoundException("Invalid file: " + filePath);

        // If it's a directory, look for index.html.
        if (file.isDirectory())
            file = new File(file, "index.html");

        // Also fails when a directory has no index.html.
        if (!file.isFile())
            throw new ResourceNotFoundException("Invalid file: " + file.getPath());

        // Get the file extension to figure out mime type.
        String fileName = file.getName();
        // With no dot, lastIndexOf gives -1 and substring(0) takes the whole name, which then
        // fails the extension match.
        int dot = fileName.lastIndexOf('.');
        String ext = fileName.substring(dot+1);
        String mimeType;
        switch (ext.toLowerCase()) {
            case "html":
                mimeType = "text/html";
                break;
            case "js":
                mimeType = "application/x-javascript";
                break;
            case "png":
                mimeType = "image/png";
                break;
            case "css":
                mimeType = "text/css";
                break;
            default:
                // Only html, js, png and css are served, matched case-insensitively; anything else
                // is reported as not found.
                throw new ResourceNotFoundException("Unknown file extension: " + ext.toLowerCase());
        }
        response.setContentType(mimeType);

        // Length is set from the file before copying, and try-with-resources closes the stream,
        // ending the response.
        response.setContentLength(file.length());
        try (OutputStream out = response.getOutputStream()) {
            // Send the content.
            Files.copy(file.toPath(), out);
        }
    }
}
