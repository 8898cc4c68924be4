/*
 * Rebuilds a LandmarkParcel from the SafeParcel format. It reads fields by id until the end offset
 * given by the object header, skips unknown ids, and leaves absent fields at 0.
 */
package app.vision.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.face.internal.client.LandmarkParcel;

public final class LandmarkParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        float x = 0.0f;
        float y = 0.0f;
        int type = 0;
        int header;
        int fieldId;
        while (parcel.dataPosition() < end) {
            header = SafeParcelReader.readHeader(parcel);
            fieldId = SafeParcelReader.getFieldId(header);
            // Ids 1 to 3 are matched explicitly, and id 4 reaches the final else. For example, id
            // 4 sets type, while id 5 goes to skipUnknownField.
            if (fieldId == 1) {
                versionCode = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 2) {
                x = SafeParcelReader.readFloat(parcel, header);
            } else if (fieldId == 3) {
                y = SafeParcelReader.readFloat(parcel, header);
            } else if (fieldId != 4) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                type = SafeParcelReader.readInt(parcel, header);
            }
        }
        // Fails unless reading stopped exactly at the object's end offset.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new LandmarkParcel(versionCode, x, y, type);
    }

    @Override
    public final Object[] newArray(int size) {
        return new LandmarkParcel[size];
    }
}
