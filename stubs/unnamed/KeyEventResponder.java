// Stand-in for the Flutter key-event response handler: told whether the framework handled the event.
package unnamed;

public interface KeyEventResponder {
    void onKeyEventHandled(boolean handled);
}
