/*
 * onViewportChanged is an empty default that does nothing unless a subclass overrides it.
 */
package unnamed;

public class ViewportListener {
   public ViewportListener() {
   }

   public void onViewportChanged(float x, float y, MapViewport viewport) {

   }
}
