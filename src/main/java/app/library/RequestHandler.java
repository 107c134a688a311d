package app.library;

/**
 * The launcher protocol: start a launch request, or attach to a session it started.
 */
public interface RequestHandler {
    LaunchResult launch(LaunchContent request, LaunchContext context);

    AttachResult attach(Ready3 session);
}
