/*
 * Callback for when a recent remote entry in the list is tapped.
 */
package aldaza.remote;

public interface OnRemoteClickListener {
    void onItemClick( RemoteItem item);
}
