/*
 * Lets a host start a support action mode and be told when one starts or finishes.
 */
package unnamed;

public interface SupportActionModeCallback {
    SupportActionMode startSupportActionMode(SupportActionMode.Callback callback);

    void onSupportActionModeStarted(SupportActionMode actionMode);

    void onSupportActionModeFinished(SupportActionMode actionMode);
}
