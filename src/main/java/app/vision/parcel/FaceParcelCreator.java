/*
 * Rebuilds a FaceParcel from the SafeParcel format. The object header gives the end offset, each
 * field is read by its id until that offset, and the values are then passed to the FaceParcel
 * constructor. Fields absent from the parcel keep their defaults, and ids the switch does not know
 * are skipped, so a parcel with extra fields still reads. Landmarks and points are read as typed
 * arrays through their element types' creators.
 */
package app.vision.parcel;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;
import com.google.android.gms.vision.face.internal.client.FaceParcel;
import com.google.android.gms.vision.face.internal.client.LandmarkParcel;
import com.google.android.gms.vision.face.internal.client.zza;

public final class FaceParcelCreator implements Parcelable.Creator {

    @Override
    public final Object createFromParcel(Parcel parcel) {
        // validateObjectHeader checks the header and returns the offset where this object's data
        // ends; the loop must not read past it.
        int end = SafeParcelReader.validateObjectHeader(parcel);
        int versionCode = 0;
        int id = 0;
        float centerX = 0.0f;
        float centerY = 0.0f;
        float width = 0.0f;
        float height = 0.0f;
        // The three angles default to Float.MAX_VALUE rather than 0 when their fields are absent,
        // so a missing angle is distinguishable from a real 0.
        float eulerY = Float.MAX_VALUE;
        float eulerZ = Float.MAX_VALUE;
        float eulerX = Float.MAX_VALUE;
        float leftEyeOpen = 0.0f;
        float rightEyeOpen = 0.0f;
        float smiling = 0.0f;
        LandmarkParcel[] landmarks = null;
        // zza is the library's points parcel, the type FaceParcel takes (PointsParcel is a copy of it).
        zza[] points = null;
        // Example: a parcel holding only fields 1 to 6 yields eye and smile values of 0, no
        // landmarks or points, and confidence -1.
        float confidence = -1.0f;
        int header;
        while (parcel.dataPosition() < end) {
            header = SafeParcelReader.readHeader(parcel);
            // Case order does not matter, because each header names its own field id. Fields can
            // arrive in any order, and if an id repeats, the last copy wins.
            switch (SafeParcelReader.getFieldId(header)) {
                default:
                    // skipUnknownField moves past the field using the size in its header, which
                    // keeps the loop aligned on the next header.
                    SafeParcelReader.skipUnknownField(parcel, header);
                    break;
                case 15:
                    confidence = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 14:
                    eulerX = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 13:
                    points = SafeParcelReader.createTypedArray(parcel, header, zza.CREATOR);
                    break;
                case 12:
                    smiling = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 11:
                    rightEyeOpen = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 10:
                    leftEyeOpen = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 9:
                    landmarks = SafeParcelReader.createTypedArray(parcel, header, LandmarkParcel.CREATOR);
                    break;
                case 8:
                    eulerZ = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 7:
                    eulerY = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 6:
                    height = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 5:
                    width = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 4:
                    centerY = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 3:
                    centerX = SafeParcelReader.readFloat(parcel, header);
                    break;
                case 2:
                    id = SafeParcelReader.readInt(parcel, header);
                    break;
                case 1:
                    versionCode = SafeParcelReader.readInt(parcel, header);
                    break;
            }
        }
        // ensureAtEnd fails if reading stopped anywhere other than the end offset, for example
        // when a field overran the object.
        SafeParcelReader.ensureAtEnd(parcel, end);
        // Constructor order differs from field-id order: eulerY (7), eulerZ (8) and eulerX (14)
        // come together before landmarks (9), followed by the eye and smile values (10 to 12),
        // points (13) and confidence (15).
        return new FaceParcel(versionCode, id, centerX, centerY, width, height, eulerY, eulerZ, eulerX, landmarks,
                leftEyeOpen, rightEyeOpen, smiling, points, confidence);
    }

    @Override
    public final Object[] newArray(int size) {
        // Typed as Object[] to match the raw Creator, but the array holds FaceParcel.
        return new FaceParcel[size];
    }
}
