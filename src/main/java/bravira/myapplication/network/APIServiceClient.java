/*
 * Builds one Retrofit APIService on first use and caches it. Every request passes through
 * ParseSessionTokenInterceptor, and Gson maps the JSON. Callers obtain the service through
 * getServices.
 */
package bravira.myapplication.network;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIServiceClient {

    private static APIService services;

    private static APIService createServices(){
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .addInterceptor(new ParseSessionTokenInterceptor());

        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(System.getProperty("bravira.apiBaseUrl", "https://app-backend.example/api/v1/"))
                .client(builder.build())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit.create(APIService.class);
    }

    public static APIService getServices(){
        if(services == null)
            services = createServices();
        return services;
    }
}
