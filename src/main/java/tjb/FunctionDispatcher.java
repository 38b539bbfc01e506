/*
 * Maps a function name to one Backend call and answers in plain text: play and pause set the
 * player's flag, status reports it, and setScanRoot stores the path parameter. The answer is
 * written only after the Backend call returns, so when dispatch throws it has not touched the
 * response.
 */
package tjb;

import galsavio.tamjb.Engine.Backend;

import java.io.IOException;
import java.io.PrintStream;
import java.sql.SQLException;

import org.simpleframework.http.Request;
import org.simpleframework.http.Response;

/**
 * Runs the functions called under /func/ and answers each in plain text.
 */
public class FunctionDispatcher {
    private final Backend backend;

    public FunctionDispatcher(Backend backend) {
        this.backend = backend;
    }

    /**
     * Throws FunctionNotFoundException for an unknown name and IllegalArgumentException for a
     * missing parameter.
     */
    public final void dispatch(String name, Request request, Response response)
            throws IOException, SQLException, ProcessingException, FunctionNotFoundException {
        String answer;
        switch (name) {
            case "play":
                backend.play();
                answer = "playing";
                break;
            case "pause":
                backend.pause();
                answer = "paused";
                break;
            case "status":
                String track = backend.getCurrentTrack();
                // Paused wins over the track: while paused the answer is just paused, even after a
                // track has played; while playing with no track picked yet, it is just playing.
                if (!backend.isPlaying())
                    answer = "paused";
                else
                    answer = track == null ? "playing" : "playing " + track;
                break;
            case "setScanRoot":
                // Only presence is checked; the value is stored as given, so an empty path is
                // accepted.
                String path = request.getParameter("path");
                if (path == null)
                    throw new IllegalArgumentException("path is missing");
                backend.setScanRoot(path);
                answer = "OK";
                break;
            default:
                throw new FunctionNotFoundException("Unknown function: " + name);
        }
        response.setContentType("text/plain; charset=UTF-8");
        try (PrintStream out = response.getPrintStream()) {
            out.print(answer);
        }
    }
}
