package app.registration;

import app.model.EmailRegionRequest;
import app.model.EmailRegistrationResponse;
import app.model.RegionMetaDataRequest;
import app.model.RegionRegistrationRequest;
import app.model.RegionRegistrationsResponse;
import app.model.RegionsResponse;
import app.model.RegistrationRequest;
import app.model.RegistrationResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * The global (pre-login) API; paths are relative to https://api-global.example/api/.
 */
public interface RegistrationApi {

    /** The regions with their API and web hosts. */
    @POST("v02/regions")
    Call<RegionsResponse> regionMetaData(@Body RegionMetaDataRequest request);

    /** Which regions hold an account for the given e-mails. */
    @POST("v02/region-registrations")
    Call<RegionRegistrationsResponse> registerRegion(@Body RegionRegistrationRequest request);

    @POST("v02/register-device")
    Call<RegistrationResponseBody> registerDevice(@Body RegistrationRequest request);

    /** Which regions hold an account for several e-mails. */
    @POST("v02/email-regions")
    Call<EmailRegistrationResponse> emailRegion(@Body EmailRegionRequest request);
}
