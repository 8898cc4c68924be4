/*
 * SafeParcelable pair of a PointF array and an int mode, written as fields 2 and 3;
 * PointsParcelCreator reads them back.
 */
package app.vision.parcel;

import android.graphics.PointF;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public final class PointsParcel extends AbstractSafeParcelable {
    public static final Parcelable.Creator<PointsParcel> CREATOR = new PointsParcelCreator();
    public final PointF[] points;
    public final int mode;

    public PointsParcel(PointF[] points, int mode) {
        this.points = points;
        this.mode = mode;
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // beginObjectHeader reserves the header and finishObjectHeader fills in the length, so
        // every field write must sit between them.
        int start = SafeParcelWriter.beginObjectHeader(parcel);
        // With the last argument false, a null points array writes no field 2, and the reader then
        // leaves points null.
        SafeParcelWriter.writeTypedArray(parcel, 2, this.points, flags, false);
        SafeParcelWriter.writeInt(parcel, 3, this.mode);
        SafeParcelWriter.finishObjectHeader(parcel, start);
    }
}
