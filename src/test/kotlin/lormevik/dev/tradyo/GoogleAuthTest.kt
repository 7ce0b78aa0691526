/*
 * Robolectric tests for the GoogleAuth module, with GoogleCredentialService shadowing the
 * credential service. A successful sign-in must resolve with an ID token for the web client id. A
 * sign-in with no resumed activity must be rejected. Credential failures must reject with their
 * own codes, messages and diagnostic extras.
 */
package lormevik.dev.tradyo

import android.app.Activity
import android.util.Base64
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.NoCredentialException
import com.facebook.react.bridge.ReadableMap
import lormevik.dev.tradyo.host.AndroidAutoHost
import lormevik.dev.tradyo.host.GoogleCredentialService
import lormevik.dev.tradyo.host.RecordingPromise
import lormevik.dev.tradyo.host.RecordingReactContext
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [GoogleCredentialService::class])
class GoogleAuthTest {
    private val js = RecordingReactContext(RuntimeEnvironment.getApplication())
    private val googleAuth = MediaSyncPackage().createNativeModules(js)[1] as GoogleAuthModule

    private fun signIn(withScreen: Boolean = true): RecordingPromise {
        // Resuming the host with a built activity gives the module a current activity; skipping
        // this step leaves it without one.
        if (withScreen) js.onHostResume(Robolectric.buildActivity(Activity::class.java).setup().get())
        return RecordingPromise().also {
            googleAuth.signIn(it)
            // Sign-in settles asynchronously, so the main looper runs until the promise resolves
            // or rejects.
            AndroidAutoHost.await("sign-in settled") { it.settled }
        }
    }

    @Test
    fun signInResolvesWithTheIdTokenForTheWebClientId() {
        val idToken = (signIn().value as ReadableMap).getString("idToken")!!
        // The second dot-separated part of the JWT is its URL-safe Base64 JSON payload. Its aud
        // must be the web client id, and its email must be the shadow's account.
        val claims = JSONObject(String(Base64.decode(idToken.split(".")[1], Base64.URL_SAFE)))
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com", claims.getString("aud"))
        assertEquals(GoogleCredentialService.ACCOUNT_EMAIL, claims.getString("email"))
    }

    @Test
    fun signInWithoutAScreenIsRejected() {
        assertEquals("GOOGLE_AUTH_NO_ACTIVITY", signIn(withScreen = false).code)
    }

    @Test
    fun credentialServiceFailuresRejectWithCodesMessagesAndExtras() {
        GoogleCredentialService.answerWith(GetCredentialCancellationException("closed"))
        val cancelled = signIn()
        assertEquals("GOOGLE_AUTH_CANCELLED", cancelled.code)
        assertTrue(cancelled.message!!.startsWith("Google hesap seçimi kullanıcı tarafından kapatıldı"))
        // After a fixed prefix, the message ends with the exception's type and its own message.
        assertTrue(cancelled.message!!.endsWith("Google dönüşü: ${GetCredentialCancellationException.TYPE_GET_CREDENTIAL_CANCELLATION_EXCEPTION} - closed"))

        GoogleCredentialService.answerWith(NoCredentialException())
        val none = signIn()
        assertEquals("GOOGLE_AUTH_NO_CREDENTIAL", none.code)
        assertTrue(none.message!!.startsWith("Google Credential Manager bu cihazda"))
        val extras = none.userInfo!!
        assertEquals(NoCredentialException.TYPE_FRAMEWORK_TYPE_NO_CREDENTIAL, extras.getString("googleCredentialType"))
        assertEquals("lormevik.dev.tradyo", extras.getString("packageName"))
        // Only the last 32 characters of the web client id are reported.
        assertEquals("YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".takeLast(32), extras.getString("webClientIdTail"))
        // Only the presence of the Play services status is checked, not its value.
        assertTrue(extras.getString("googlePlayServicesStatus")!!.isNotEmpty())
    }
}
