/*
 * Rebuilds a LatLngBounds from a field-tagged parcel, reading field 2 as the southwest corner and
 * field 3 as the northeast corner.
 */
package unnamed;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class LatLngBoundsCreator implements Parcelable.Creator {
   public LatLngBoundsCreator() {
   }

   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateObjectHeader(parcel);
      LatLng southwest = null;
      LatLng northeast = null;

      // Fields may arrive in any order. Ids other than 2 and 3 go to skipUnknownField, and reading
      // continues until the end offset.
      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         switch(ParcelReader.getFieldId(header)) {
         case 2:
            southwest = ParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
            break;
         case 3:
            northeast = ParcelReader.createParcelable(parcel, header, LatLng.CREATOR);
            break;
         default:
            ParcelReader.skipUnknownField(parcel, header);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      // A corner that is absent from the parcel is passed on as null.
      return new LatLngBounds(southwest, northeast);
   }

   @Override
   public final Object[] newArray(int size) {
      return new LatLngBounds[size];
   }
}
