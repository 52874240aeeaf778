/*
 * Retrofit interface for the search cloud: one GET to an absolute URL and two POST calls resolved
 * against the base URL plus "/search/rest/v1/".
 */
package unnamed;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Url;

public interface SearchApi {
    @GET
    @Headers("client_header_token:no_header")
    Call<ResponseBody> getByUrl(
            @Url String url);

    @POST("getSearchCommonConfig")
    Call<ResponseBody> getSearchCommonConfig(
            @Header("traceId") String traceId,
            @Body RequestBody requestBody);

    @POST("getCommonConfig")
    Call<ResponseBody> getCommonConfig(
            @Header("traceId") String traceId,
            @Body RequestBody requestBody);
}
