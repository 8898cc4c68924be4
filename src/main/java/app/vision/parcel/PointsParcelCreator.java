/*
 * Reads a PointsParcel back from the layout that PointsParcel.writeToParcel produces: field 2 is
 * the PointF array, field 3 is the mode, and any other id is skipped.
 */
package app.vision.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

public final class PointsParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        PointF[] points = null;
        int header;
        int fieldId;
        // mode stays 0 and points stays null when their fields are absent, for example after a
        // null array was written.
        int mode = 0;
        while (parcel.dataPosition() < end) {
            header = SafeParcelReader.readHeader(parcel);
            fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 2) {
                points = SafeParcelReader.createTypedArray(parcel, header, PointF.CREATOR);
            } else if (fieldId != 3) {
                SafeParcelReader.skipUnknownField(parcel, header);
            } else {
                mode = SafeParcelReader.readInt(parcel, header);
            }
        }

        // Fails unless reading stopped exactly at the end offset returned by validateObjectHeader.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new PointsParcel(points, mode);
    }

    @Override
    public final Object[] newArray(int size) {
        return new PointsParcel[size];
    }
}
