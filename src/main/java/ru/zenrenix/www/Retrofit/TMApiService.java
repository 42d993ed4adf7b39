/*
 * Declares the Retrofit endpoints of the candidate server and a factory that builds the client for
 * them. create takes the server address from Preferences and uses BASE_URL when it is empty,
 * decodes JSON with Gson and delivers callbacks on the main looper. Every body except the colours
 * list is wrapped in the Data envelope, and the endpoints that need authorization take the token
 * as the Authorization header.
 */
package ru.zenrenix.www.Retrofit;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;

import ru.zenrenix.www.Preferences;
import ru.zenrenix.www.Storage.Candidate.Attribute;
import ru.zenrenix.www.Storage.Candidate.AttributeReferralCode;
import ru.zenrenix.www.Storage.Candidate.Candidate;
import ru.zenrenix.www.Storage.Candidate.CandidatePhotoViews;
import ru.zenrenix.www.Storage.Candidate.CarColors;
import ru.zenrenix.www.Storage.Candidate.Data;
import ru.zenrenix.www.Storage.Candidate.NewCandidate;

/**
 * HTTP API of the server that registers driver candidates. Bodies are JSON (Gson).
 */
public interface TMApiService {

    /** Адрес сервера кандидатов */
    String BASE_URL = "http://localhost/";

    @GET("settings")
    Call<Data<Candidate.SettingsResponse>> getSettings();

    @GET("colors")
    Call<CarColors> getColors();

    @GET("attributes")
    Call<Data<ArrayList<Attribute>>> getAttributes();

    @GET("photo_views")
    Call<Data<ArrayList<Attribute>>> getPhotoViews();

    /**
     * The token is sent as given in the Authorization header; the body pairs the photo with the
     * photo view it shows.
     */
    @POST("photos")
    Call<Data<CandidatePhotoViews>> sendPhotoViews(@Header("Authorization") String token, @Body Data<CandidatePhotoViews> photo);

    @POST("candidates")
    Call<Data<NewCandidate>> createCandidate(@Body Data<NewCandidate> candidate);

    /**
     * The id string fills the {id} segment of the path.
     */
    @GET("candidates/{id}")
    Call<Data<NewCandidate>> getCandidate(@Header("Authorization") String token, @Path("id") String id);

    @GET("referral_codes/{code}")
    Call<Data<AttributeReferralCode>> checkReferralCode(@Path("code") String code);

    /** The address comes from the settings; the callbacks run on the main thread, as Retrofit does on a device. */
    static TMApiService create() {
        // An empty saved address selects BASE_URL.
        final String url = Preferences.getCandidateServerUrl();
        // Retrofit requires the base URL to end with "/", so a saved address without it makes
        // baseUrl throw IllegalArgumentException.
        return new Retrofit.Builder()
                .baseUrl(url.isEmpty() ? BASE_URL : url)
                .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                .addConverterFactory(GsonConverterFactory.create())
                .build()
                .create(TMApiService.class);
    }
}
