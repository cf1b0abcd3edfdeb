/*
 * Retrofit endpoints of the content server, resolved against the base URL from App.getRetrofit.
 * They cover the car catalogue, one modification's settings, and a program file fetched by its own
 * URL.
 */
package ru.peldenia.tunit.interfaces;

import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

import ru.peldenia.tunit.models.ModificationItem;
import ru.peldenia.tunit.models.Settings;

public interface APICars {

    /**
     * The car catalogue: mark, then model, then the model's modifications.
     */
    @GET("media/cars.json")
    Call<Map<String, Map<String, List<ModificationItem>>>> getCars();

    /**
     * The modification id fills the file name, so id 42 requests media/settings/42.json.
     */
    @GET("media/settings/{id}.json")
    Call<Settings.Item> getSettings(@Path("id") long modificationId);

    /**
     * A program file, by its file_url.
     */
    @GET
    Call<ResponseBody> getFile(@Url String url);
}
