// Stand-in for the Flutter host activity: MainActivity's base, holding the engine whose messenger
// the app's channels are registered on. It draws nothing.
package unnamed;

import android.app.Activity;
import android.os.Bundle;

public class HostActivity extends Activity {
    private FlutterEngine engine;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        engine = new FlutterEngine(this);
    }

    public FlutterEngine getMessenger() {
        return engine;
    }
}
