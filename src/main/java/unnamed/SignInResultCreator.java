/*
 * Reads a field-tagged parcel into a zaa built from a version code, a result code and an Intent.
 */
package unnamed;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.signin.internal.zaa;

public final class SignInResultCreator implements Parcelable.Creator {
   @Override
   public final Object createFromParcel(Parcel parcel) {
      int end = ParcelReader.validateObjectHeader(parcel);
      Intent intent = null;
      // Fields missing from the parcel keep these defaults: 0, 0 and a null Intent.
      int versionCode = 0;
      int resultCode = 0;

      while(parcel.dataPosition() < end) {
         int header = ParcelReader.readHeader(parcel);
         int fieldId = ParcelReader.getFieldId(header);
         // Field 1 is the version code, field 2 the result code and field 3 the Intent. Other ids
         // go to skipUnknownField, and the loop continues.
         if (fieldId != 1) {
            if (fieldId != 2) {
               if (fieldId != 3) {
                  ParcelReader.skipUnknownField(parcel, header);
               } else {
                  intent = ParcelReader.createParcelable(parcel, header, Intent.CREATOR);
               }
            } else {
               resultCode = ParcelReader.readInt(parcel, header);
            }
         } else {
            versionCode = ParcelReader.readInt(parcel, header);
         }
      }

      ParcelReader.ensureAtEnd(parcel, end);
      return new zaa(versionCode, resultCode, intent);
   }

   @Override
   public final Object[] newArray(int size) {
      return new zaa[size];
   }
}
