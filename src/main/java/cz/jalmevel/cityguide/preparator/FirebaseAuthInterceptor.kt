package cz.jalmevel.cityguide.preparator

import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.FirebaseAuth
import cz.jalmevel.cityguide.utils.CityguidePrefs
import okhttp3.Interceptor
import okhttp3.Request
import okhttp3.Response
import java.io.IOException
import java.util.concurrent.ExecutionException

/**
 * Adds JSON headers and the stored bearer token, and on 401 or 403 refreshes the token and retries
 * the request once.
 */
class FirebaseAuthInterceptor : Interceptor {
    @Throws(IOException::class)
    override fun intercept(chain: Interceptor.Chain): Response {
        var originalRequest = chain.request()
        val builder = originalRequest.newBuilder()

        builder.addHeader("Accept", "application/json")
        builder.addHeader("Content-Type", "application/json; charset=UTF-8")

        // A null or empty stored token sends the request without an Authorization header.
        setAuthHeader(builder, CityguidePrefs.firebaseAuthToken)
        originalRequest = builder.build()
        val response = chain.proceed(originalRequest)

        // The first response is returned unchanged when the refresh yields no token.
        if (response.code == 401 || response.code == 403) {
            if (!refreshToken()) {
                return response
            }

            // Retry once with the refreshed token
            if (CityguidePrefs.firebaseAuthToken != null) {
                // header() replaces the earlier Authorization value on the same builder rather
                // than adding a second one.
                setAuthHeader(builder, CityguidePrefs.firebaseAuthToken)
                originalRequest = builder.build()
                // the refused answer is let go first: OkHttp makes no new call while its body is open
                response.close()
                return chain.proceed(originalRequest)
            }

            return response
        } else {
            return response
        }
    }

    private fun setAuthHeader(builder: Request.Builder, token: String?) {
        if (token != null && token.isNotEmpty()) {
            builder.header("Authorization", "Bearer $token")
        }
    }

    private fun refreshToken(): Boolean {
        val auth = FirebaseAuth.getInstance()
        // Blocks the network thread until the forced refresh finishes; with no signed-in user or a
        // failed refresh no token is returned.
        val user = auth.currentUser ?: return false
        val t = try {
            Tasks.await(user.getIdToken(true))
        } catch (e: ExecutionException) {
            return false
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt()
            return false
        }
        val token = t.token ?: return false
        CityguidePrefs.firebaseAuthToken = token
        return true
    }
}
