/*
 * Retrofit interface whose single call fetches the dealer list from a relative JSON path.
 */
package ru.peldenia.tunit.interfaces;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;

import ru.peldenia.tunit.models.Dealer;

public interface APIDealers {

    @GET("media/dealers_list.json")
    Call<List<Dealer>> getDealers();
}
