package profile;

/**
 * Posted by ProfileService when a profile request ends with status "success".
 */
public class ProfileResponseEvent {

    private final ProfileResponse response;

    public ProfileResponseEvent(ProfileResponse response) {
        this.response = response;
    }

    public ProfileResponse getResponse() {
        return response;
    }
}
