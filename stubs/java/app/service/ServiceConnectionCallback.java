// Stand-in for the GMS service connection type that connection.ServiceBinder binds and unbinds.
package app.service;

import android.content.ServiceConnection;

public interface ServiceConnectionCallback extends ServiceConnection {
}
