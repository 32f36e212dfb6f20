// Stand-in for the library object that app.core.TaskHolder's kind-13 provider passes to the n_2 it builds;
// no member of it is called.
package b0;

public final class ResultHolder {
}
