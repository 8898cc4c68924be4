/*
 * Bus event carrying a successful check-user reply. It is also Parcelable, so it can be written to
 * a Parcel and rebuilt. Writing and reading each handle exactly one value, the ApiResponse, so the
 * two methods must stay in step.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

import app.api.ApiResponse;

public class CheckSuccessEvent implements Parcelable {

    private ApiResponse result;

    public static final Parcelable.Creator<CheckSuccessEvent> CREATOR
            = new Parcelable.Creator<CheckSuccessEvent>() {
        @Override
        public CheckSuccessEvent createFromParcel(Parcel in) {
            return new CheckSuccessEvent(in);
        }

        @Override
        public CheckSuccessEvent[] newArray(int size) {
            return new CheckSuccessEvent[size];
        }
    };

    /**
     * Restores result using ApiResponse's class loader, which readParcelable needs to find the
     * class named in the parcel. A null written by writeToParcel reads back as null.
     */
    private CheckSuccessEvent(Parcel in) {
        result = in.readParcelable(ApiResponse.class.getClassLoader());
    }

    CheckSuccessEvent(ApiResponse result) {
        this.result = result;
    }

    public ApiResponse getResult() {
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeParcelable(result, flags);
    }

}
