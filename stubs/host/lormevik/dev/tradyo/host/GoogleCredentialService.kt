// Stand-in for the device's credential service with Google's provider behind it (runs and tests
// only): Google sign-in is a sign-in service and is not rebuilt here. Under Robolectric on SDK 35
// androidx.credentials hands requests to the framework's CredentialManager, which has no provider on
// this machine; this shadow answers a request that holds a GetGoogleIdOption with a Google ID token
// credential for a stand-in account, its token built from the request's serverClientId. A test's own
// call to answerWith makes it answer with that error instead.
package lormevik.dev.tradyo.host

import android.content.Context
import android.credentials.Credential
import android.credentials.CredentialManager
import android.credentials.GetCredentialException
import android.credentials.GetCredentialRequest
import android.credentials.GetCredentialResponse
import android.os.CancellationSignal
import android.os.OutcomeReceiver
import android.util.Base64
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import java.util.concurrent.Executor
import org.json.JSONObject
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(value = CredentialManager::class, minSdk = 34)
class GoogleCredentialService {
    /**
     * A request here cannot be cancelled through cancellationSignal, which the framework's
     * getCredential accepts for that purpose, and only the first Google ID token option is looked
     * at.
     */
    @Implementation
    fun getCredential(
        context: Context,
        request: GetCredentialRequest,
        cancellationSignal: CancellationSignal?,
        executor: Executor,
        callback: OutcomeReceiver<GetCredentialResponse, GetCredentialException>,
    ) {
        val error = nextError
        nextError = null
        val option = request.credentialOptions.firstOrNull { it.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL }
        executor.execute {
            when {
                error != null -> callback.onError(GetCredentialException(error.type, error.errorMessage?.toString()))
                option == null -> callback.onError(GetCredentialException(GetCredentialException.TYPE_NO_CREDENTIAL, "No Google option"))
                else -> {
                    val serverClientId = GetGoogleIdOption.createFrom(option.credentialRetrievalData).serverClientId
                    val credential = GoogleIdTokenCredential.Builder()
                        .setId(ACCOUNT_EMAIL)
                        .setIdToken(idToken(serverClientId))
                        .setDisplayName(ACCOUNT_NAME)
                        .build()
                    callback.onResult(GetCredentialResponse(Credential(credential.type, credential.data)))
                }
            }
        }
    }

    companion object {
        const val ACCOUNT_EMAIL = "standin.listener@example.com"
        const val ACCOUNT_NAME = "Stand-in Listener"
        private const val ACCOUNT_SUBJECT = "100000000000000000001"
        private var nextError: androidx.credentials.exceptions.GetCredentialException? = null

        /** The next request is answered with this error rather than a credential. */
        fun answerWith(error: androidx.credentials.exceptions.GetCredentialException) {
            nextError = error
        }

        /** An unsigned JWT naming the stand-in account, issued to the requesting server client. */
        fun idToken(serverClientId: String): String {
            val now = System.currentTimeMillis() / 1000
            val payload = JSONObject()
                .put("iss", "https://accounts.google.com")
                .put("aud", serverClientId)
                .put("azp", serverClientId)
                .put("sub", ACCOUNT_SUBJECT)
                .put("email", ACCOUNT_EMAIL)
                .put("name", ACCOUNT_NAME)
                .put("iat", now)
                .put("exp", now + 3600)
            // The header says alg none and the token ends in an empty signature, whereas the ID
            // tokens Google issues are signed, so a check of the signature against Google's keys
            // cannot pass.
            return listOf("""{"alg":"none","typ":"JWT"}""", payload.toString()).joinToString(".", postfix = ".") {
                Base64.encodeToString(it.toByteArray(), Base64.URL_SAFE or Base64.NO_PADDING or Base64.NO_WRAP)
            }
        }
    }
}
