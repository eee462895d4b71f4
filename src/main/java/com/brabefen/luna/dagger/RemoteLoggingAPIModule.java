/*
 * A Hilt module in the singleton component that provides the remote logging API interface and the
 * named OkHttpClient it runs on. The API is built once under @Singleton; the client provider has
 * no scope, so every separate injection of the named client gets a freshly built instance. The
 * client passes each request through a BASIC logger, then through an interceptor that adds HTTP
 * Basic credentials. The credentials come from application-level helpers.
 */
package com.brabefen.luna.dagger;

import android.app.Application;

import com.brabefen.luna.constants.GsonSingleton;
import com.brabefen.luna.scheduled.RemoteLoggingApiClient;
import com.brabefen.luna.utils.BrabeFenUtils;
import com.brabefen.luna.utils.APIKeyUtilKt;

import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.components.SingletonComponent;

import java.io.IOException;

import javax.inject.Named;
import javax.inject.Singleton;

import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.logging.HttpLoggingInterceptor;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

@Module
@InstallIn(SingletonComponent.class)
public class RemoteLoggingAPIModule {
    @Provides
    @Singleton
    public static RemoteLoggingApiClient.RemoteLoggingApi provideRemoteLoggingClient(
            @Named("remoteHttpClient") OkHttpClient okHttpClient, Application application) {
        return new Retrofit.Builder()
                .client(okHttpClient)
                .validateEagerly(true)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create(GsonSingleton.get()))
                .baseUrl(APIKeyUtilKt.getRemoteLoggerBaseUrl(application))
                .build()
                .create(RemoteLoggingApiClient.RemoteLoggingApi.class);
    }

    @Provides
    @Named("remoteHttpClient")
    public static OkHttpClient provideRemoteHttpClient(Application application) {
        HttpLoggingInterceptor interceptor = new HttpLoggingInterceptor();
        // BASIC logs only request and response lines. This logger is added before the auth
        // interceptor, so it sees each request before the Authorization header exists.
        interceptor.setLevel(HttpLoggingInterceptor.Level.BASIC);

        return new OkHttpClient.Builder()
                .addInterceptor(interceptor)
                .addInterceptor(chain -> addAuthorizationHeader(application, chain))
                .build();
    }

    /**
     * The name and decoded secret are fetched on every request, not cached. Credentials.basic
     * turns them into a Basic header value, and header() replaces any Authorization header already
     * present. An IOException from proceed goes back to the caller.
     */
    public static Response addAuthorizationHeader(Application application, Interceptor.Chain chain) throws IOException {
        String remoteHttpToken = BrabeFenUtils
                .decode(APIKeyUtilKt.getRemoteLoggerText(application));

        Request request = chain.request().newBuilder()
                .header("Authorization", Credentials.basic(
                        APIKeyUtilKt.getRemoteLoggerName(application),
                        remoteHttpToken))
                .build();
        return chain.proceed(request);
    }
}
