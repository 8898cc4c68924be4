/*
 * Wraps a server reply that Gson parses from the keys named in @SerializedName: status, message,
 * nested AccountData, an authentication flag and error details. It can be Java-serialized or
 * written to a Parcel. The Parcel path goes through writeToParcel and the private constructor via
 * CREATOR, and the two must agree on field order.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class ApiResponse implements Serializable, Parcelable {

    @SerializedName("status")
    @Expose
    private String status;
    @SerializedName("message")
    @Expose
    private String message;
    @SerializedName("data")
    @Expose
    private AccountData data;
    @SerializedName("authentication-required")
    @Expose
    private boolean authenticationRequired;
    @SerializedName("error-message")
    @Expose
    private String errorMessage;
    @SerializedName("error-code")
    @Expose
    private String errorCode;

    private ApiResponse(Parcel source) {
        this.status = source.readString();
        this.message = source.readString();
        // The boolean travels as an int, so any value other than 1 reads back as false.
        this.authenticationRequired = source.readInt() == 1;
        this.errorMessage = source.readString();
        this.errorCode = source.readString();
    }

    public final static Creator<ApiResponse> CREATOR = new Creator<ApiResponse>() {

        @Override
        public ApiResponse createFromParcel(Parcel parcel) {
            return new ApiResponse(parcel);
        }

        @Override
        public ApiResponse[] newArray(int i) {
            return new ApiResponse[i];
        }
    };

    public boolean isAuthenticationRequired() {
        return authenticationRequired;
    }

    public AccountData getData() {
        return data;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getMessage() {
        return message;
    }

    public String getStatus() {
        return status;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(status);
        parcel.writeString(message);
        // Stays between message and errorMessage so that its position matches the readInt in the
        // Parcel constructor; writing true gives 1 and false gives 0.
        parcel.writeInt(this.authenticationRequired ? 1 : 0);
        parcel.writeString(errorMessage);
        parcel.writeString(errorCode);
    }
}
