/*
 * Retrofit declarations of the site's calls, served through CasinoComponentLoader's client and
 * base URL. The @Url calls take their URL at call time and carry the cookie and CSRF token as
 * headers. The tax calls use fixed paths relative to the base.
 */
package com.jalvatro.net;

import com.jalvatro.net.models.realitycheck.RealityCheckResponse;
import com.jalvatro.net.models.realitycheck.SessionRequestData;
import com.jalvatro.net.models.tax.TaxEventCheckResponse;
import com.jalvatro.net.models.tax.TaxEventSendRequestData;
import com.jalvatro.net.models.tax.TaxEventSendResponse;
import com.jalvatro.net.models.tax.TaxResponse;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Url;

/** The site's tax and reality-check API. */
public interface CasinoApiService {

    @POST
    Call<TaxResponse> getRealityCheckStatus(@Header("Cookie") String cookie, @Header("X-CSRFToken") String csrfToken,
                                            @Url String url, @Body SessionRequestData body);

    @FormUrlEncoded
    @POST("api/v2/tax-events/check/")
    Call<TaxEventCheckResponse> getTaxEventCheck(@Field("sid") String sessionKey);

    @POST
    Call<RealityCheckResponse> getRealityCheckResponse(@Header("Cookie") String cookie, @Header("X-CSRFToken") String csrfToken,
                                                       @Url String url);

    /**
     * The body is serialised to JSON by the Gson converter.
     */
    @POST("api/v2/tax-events/report/")
    Call<TaxEventSendResponse> setTaxEventResponse(@Body TaxEventSendRequestData body);
}
