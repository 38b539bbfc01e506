/*
 * Acts as the Simple framework container for every request. Paths under /func/ go to the
 * FunctionDispatcher with the rest of the path as the command, and any other GET is served as a
 * static file. Exceptions from either route are mapped to HTTP status codes by sendError, which
 * replaces whatever the response held with a plain-text message.
 */
package galsavio.tamjb.Server;

import galsavio.tamjb.Engine.AuthorizationRequiredException;
import galsavio.tamjb.Engine.ForbiddenException;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import org.simpleframework.http.Path;
import org.simpleframework.http.Request;
import org.simpleframework.http.Response;
import org.simpleframework.http.core.Container;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tjb.FunctionDispatcher;
import tjb.FunctionNotFoundException;
import tjb.ProcessingException;
import tjb.ResourceNotFoundException;

/**
 * Routes HTTP requests to functions or static files.
 */
public class RequestHandler implements Container {
    private static final Logger log = LoggerFactory.getLogger(RequestHandler.class);

    private final FileResponder fileResponder;
    private final FunctionDispatcher functionDispatcher;

    RequestHandler(FileResponder fileResponder, FunctionDispatcher functionDispatcher) {
        this.fileResponder = fileResponder;
        this.functionDispatcher = functionDispatcher;
    }


    public void handle(Request request, Response response) {
        try {
            Path path = request.getPath();
            String pathstr = path.getPath();
            // Simple gives no path for one that climbs above the root, such as "/../x".
            if (pathstr == null)
                throw new ResourceNotFoundException("Invalid path: " + request.getTarget());
            // For /func/play the command is play; the check is on the path only, so it applies to
            // any HTTP method.
            if (pathstr.startsWith("/func/")) {
                String command = pathstr.substring("/func/".length());
                functionDispatcher.dispatch(command, request, response);
                return;
            }

            // Non-GET requests outside /func/ fall through with the response left untouched.
            switch (request.getMethod()) {
                case "GET":
                    fileResponder.serveFile(pathstr, response);
                    break;
                default:
                    break;
            }
        } catch(IllegalArgumentException e) {
            // The specific exceptions map to 400, 404, 401 and 403, and only the remaining ones
            // reach the 500 cases below.
            sendError(response, 400, "Invalid parameter", e);
        } catch(ResourceNotFoundException e) {
            sendError(response, 404, "File not found", e);
        } catch(FunctionNotFoundException e) {
                sendError(response, 404, "Function not found", e);
        } catch(AuthorizationRequiredException e) {
            sendError(response, 401, "Authorization required", e);
        } catch(ForbiddenException e) {
            sendError(response, 403, "Forbiddden", e);
        } catch(IOException | ProcessingException | SQLException e) {
            // Only the 500 cases are logged; client errors are reported to the requester alone.
            log.error("Internal error handling request", e);
            sendError(response, 500, "Internal error", e);
        } catch (Exception e) {
            log.error("Nasty unchecked/unexpected exception", e);
            sendError(response, 500, "Internal error", e);
        }
    }

    private static void sendError(Response response, int code, String message, Exception e) {
        try {
            // reset clears headers and any buffered content so the error replaces a partly built
            // response; if it fails, the status and body are still attempted.
            response.reset();
        } catch (IOException e1) {
            log.error("Could not reset HTTP response. AUGH.", e1);
        }
        response.setCode(code);
        response.setDescription(message);
        response.setContentType("text/plain; charset=UTF-8");
        // The body is the fixed prefix followed by the exception's toString, e.g. That didn't
        // work: tjb.ResourceNotFoundException: Invalid file: x; closing the stream ends the
        // response.
        try (PrintStream out = response.getPrintStream()) {
            out.print("That didn't work: ");
            out.print(e.toString());
        } catch(IOException e1) {
            log.error("Error while trying to send error response body.", e1);
        }

    }
}
