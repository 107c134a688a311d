/*
 * OkHttp interceptor that turns error statuses into a thrown HttpStatusException carrying the
 * status code.
 */
package app.library;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * Fails any response with status 400 or above.
 */
public final class StatusCodeInterceptor implements Interceptor {

    @Override
    public final Response intercept(Interceptor.Chain chain) throws IOException {
        final Response response = chain.proceed(chain.request());
        if ((response.code() >= 400)) {
            // Closing first frees the response's resources, because the caller never receives this
            // response.
            response.close();
            throw new HttpStatusException(response.code());
        }
        return response;
    }
}
