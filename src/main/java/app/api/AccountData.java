/*
 * Holds account fields that Gson reads from JSON, with each @SerializedName giving the JSON key,
 * and carries them between Android components as a Parcelable. writeToParcel and the private
 * Parcel constructor, reached through CREATOR, must handle the six strings in the same order. A
 * Parcel is read back by position, not by name.
 */
package app.api;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class AccountData implements Parcelable {
    @SerializedName("registered")
    @Expose
    private String registered;
    @SerializedName("credentials")
    @Expose
    private String credentials;
    @SerializedName("cards")
    @Expose
    private String cards;
    @SerializedName("photo")
    @Expose
    private String photo;
    @SerializedName("name")
    @Expose
    private String name;
    @SerializedName("auth-token")
    @Expose
    private String authToken;

    /**
     * Reads the strings in exactly the order writeToParcel writes them, so a new field must be
     * added at the same place in both methods.
     */
    private AccountData(Parcel source) {
        this.registered = source.readString();
        this.credentials = source.readString();
        this.cards = source.readString();
        this.photo = source.readString();
        this.name = source.readString();
        this.authToken = source.readString();
    }

    /**
     * Android looks up this static field by name to rebuild instances from a Parcel.
     */
    public static final Creator<AccountData> CREATOR = new Creator<AccountData>() {

        @Override
        public AccountData createFromParcel(Parcel parcel) {
            return new AccountData(parcel);
        }

        @Override
        public AccountData[] newArray(int i) {
            return new AccountData[i];
        }
    };

    public String getAuthToken() {
        return authToken;
    }

    public String getCards() {
        return cards;
    }

    public String getCredentials() {
        return credentials;
    }

    public String getName() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getPhoto() {
        return photo;
    }

    public String getRegistered() {
        return registered;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(registered);
        parcel.writeString(credentials);
        parcel.writeString(cards);
        parcel.writeString(photo);
        parcel.writeString(name);
        parcel.writeString(authToken);
    }
}
