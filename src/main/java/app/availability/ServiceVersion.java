package app.availability;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A named version value. legacyVersion is the fallback when version is -1.
 */
public class ServiceVersion extends k4.a_2 {
	public static final Parcelable.Creator<ServiceVersion> CREATOR = new ServiceVersionCreator();
	private final String name;
	@Deprecated
	private final int legacyVersion;
	private final long version;

	public ServiceVersion(String name, int legacyVersion, long version) {
		this.name = name;
		this.legacyVersion = legacyVersion;
		this.version = version;
	}

	public ServiceVersion(String name, long version) {
		this.name = name;
		this.version = version;
		// -1 marks that no legacy version was given.
		this.legacyVersion = -1;
	}

	public long getVersion() {
		// For example, ServiceVersion(n, 7, -1) reports 7.
		return this.version == -1L ? (long)this.legacyVersion : this.version;
	}

	@Override
	public final boolean equals(Object obj) {
		if (obj instanceof ServiceVersion) {
			ServiceVersion feature = (ServiceVersion)obj;
			// Equal when the names are both null or equal and the effective versions from
			// getVersion match. The raw legacyVersion is not compared.
			return this.getName() != null && this.getName().equals(feature.getName()) || this.getName() == null && feature.getName() == null ? this.getVersion() == feature.getVersion() : false;
		} else {
			return false;
		}
	}

	@Override
	public final int hashCode() {
		return j4.p_2.c(this.getName(), this.getVersion());
	}

	@Override
	public final String toString() {
		j4.p_2.a_2 toStringHelper = j4.p_2.d(this);
		toStringHelper.a("name", this.getName());
		toStringHelper.a("version", this.getVersion());
		return toStringHelper.toString();
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
		int begin = k4.c_2.a(out);
		k4.c_2.p(out, 1, this.getName(), false);
		// Field 2 holds the raw legacyVersion and field 3 the effective version. For (n, 7, -1),
		// both fields hold 7.
		k4.c_2.k(out, 2, this.legacyVersion);
		k4.c_2.m(out, 3, this.getVersion());
		k4.c_2.b(out, begin);
	}

	public String getName() {
		return this.name;
	}
}
