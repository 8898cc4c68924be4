/*
 * Parcelable name-and-version pair whose version comes from a long field or, when that field is
 * -1, from a legacy int field. getVersion makes this choice, and equals, hashCode, toString and
 * writeToParcel all go through it. As a result, two instances are equal when they resolve to the
 * same name and version. Instances are immutable.
 */
package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.common.internal.Objects;
import com.google.android.gms.common.internal.safeparcel.AbstractSafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelWriter;

public class ServiceVersion extends AbstractSafeParcelable {
	public static final Parcelable.Creator<ServiceVersion> CREATOR = new ServiceVersionCreator();
	private final String name;
	@Deprecated
	private final int legacyVersion;
	/**
	 * -1 marks the value as unset; getVersion then falls back to legacyVersion.
	 */
	private final long version;

	public ServiceVersion(String name, int legacyVersion, long version) {
		this.name = name;
		this.legacyVersion = legacyVersion;
		this.version = version;
	}

	public ServiceVersion(String name, long version) {
		this.name = name;
		this.version = version;
		// legacyVersion is -1 here, so it is ignored whenever version is set; if version is also
		// -1, getVersion returns -1.
		this.legacyVersion = -1;
	}

	public long getVersion() {
		// Example: new ServiceVersion("a", 7, -1L).getVersion() returns 7, while new
		// ServiceVersion("a", 7, 9L) returns 9.
		return this.version == -1L ? (long)this.legacyVersion : this.version;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof ServiceVersion) {
			ServiceVersion feature = (ServiceVersion)obj;
			// Names match when both are null or both are equal; for example ("a", 7, -1) equals
			// ("a", 7L) because both resolve to version 7.
			return this.getName() != null && this.getName().equals(feature.getName()) || this.getName() == null && feature.getName() == null ? this.getVersion() == feature.getVersion() : false;
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return Objects.hashCode(this.getName(), this.getVersion());
	}

	@Override
	public final String toString() {
		Objects.ToStringHelper toStringHelper = Objects.toStringHelper(this);
		toStringHelper.add("name", this.getName());
		toStringHelper.add("version", this.getVersion());
		return toStringHelper.toString();
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int begin = SafeParcelWriter.beginObjectHeader(out);
		SafeParcelWriter.writeString(out, 1, this.getName(), false);
		// Id 2 carries the raw legacy field and id 3 the resolved version, so ("a", 7, -1) is
		// written with 7 under both ids.
		SafeParcelWriter.writeInt(out, 2, this.legacyVersion);
		SafeParcelWriter.writeLong(out, 3, this.getVersion());
		SafeParcelWriter.finishObjectHeader(out, begin);
	}

	public String getName() {
		return this.name;
	}
}
