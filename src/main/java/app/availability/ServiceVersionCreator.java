package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.safeparcel.SafeParcelReader;

/**
 * Reads what ServiceVersion.writeToParcel writes: id 1 is the name, 2 the legacy version and 3 the
 * version. Other ids are skipped.
 */
public final class ServiceVersionCreator implements Parcelable.Creator<ServiceVersion> {

    @Override
    public ServiceVersion createFromParcel(Parcel parcel) {
        int end = SafeParcelReader.validateObjectHeader(parcel);
        // Absent fields keep these defaults: no name, legacy version 0 and version -1.
        String name = null;
        int legacyVersion = 0;
        long version = -1L;
        int header;
        int fieldId;
        while (parcel.dataPosition() < end) {
            header = SafeParcelReader.readHeader(parcel);
            fieldId = SafeParcelReader.getFieldId(header);
            if (fieldId == 1) {
                name = SafeParcelReader.createString(parcel, header);
            } else if (fieldId == 2) {
                legacyVersion = SafeParcelReader.readInt(parcel, header);
            } else if (fieldId == 3) {
                version = SafeParcelReader.readLong(parcel, header);
            } else {
                SafeParcelReader.skipUnknownField(parcel, header);
            }
        }
        // Fails if reading did not stop exactly at the end recorded in the header.
        SafeParcelReader.ensureAtEnd(parcel, end);
        return new ServiceVersion(name, legacyVersion, version);
    }

    @Override
    public ServiceVersion[] newArray(int size) {
        return new ServiceVersion[size];
    }
}
