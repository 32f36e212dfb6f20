// Stand-in for the library's simple map class that app.core.TaskHolder (kind 4) wraps in a synchronized map.
package e;

import java.util.HashMap;

public class BasicMap extends HashMap {
}
