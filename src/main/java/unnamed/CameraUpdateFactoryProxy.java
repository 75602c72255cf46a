/*
 * Client-side Binder proxy that asks a remote factory delegate for a camera update built from a
 * LatLng and a zoom level.
 */
package unnamed;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

public final class CameraUpdateFactoryProxy extends ProxyBase implements CameraUpdateFactoryDelegate{
   public CameraUpdateFactoryProxy(IBinder binder) {
      super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
   }

   @Override
   public final CameraUpdate newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
      Parcel data = obtainAndWriteInterfaceToken();
      // The remote side reads arguments in the order they were written, so the LatLng must be
      // written before the zoom.
      ParcelWriter.writeParcelable(data, latLng);
      data.writeFloat(zoom);
      Parcel reply = transactAndReadException(9, data);
      CameraUpdate update = CameraUpdate.Stub.asInterface(reply.readStrongBinder());
      reply.recycle();
      return update;
   }
}
