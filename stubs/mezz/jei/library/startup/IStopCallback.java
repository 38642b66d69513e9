// Stands in for JEI's stop callback.
package mezz.jei.library.startup;

public interface IStopCallback {
    void onRuntimeStopped();
}
