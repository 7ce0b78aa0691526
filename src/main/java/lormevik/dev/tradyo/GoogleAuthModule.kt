/*
 * Bridges Google sign-in to React Native. `signIn` asks Credential Manager for a Google ID token
 * for a fixed server client ID, on behalf of the current activity. On success it resolves the JS
 * promise with `{idToken}`. On failure it maps the exception to a `GOOGLE_AUTH_*` code and a
 * localized message, then rejects with an extras map. The private helpers gather the diagnostics
 * for logs, error reports and those extras: Play Services status, the signing-certificate SHA-1,
 * the client ID's tail and device info.
 */
package lormevik.dev.tradyo

import android.content.pm.PackageManager
import android.os.Build
import android.os.CancellationSignal
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.credentials.CredentialManager
import androidx.credentials.CredentialManagerCallback
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.GetCredentialResponse
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.GetCredentialInterruptedException
import androidx.credentials.exceptions.GetCredentialProviderConfigurationException
import androidx.credentials.exceptions.GetCredentialUnknownException
import androidx.credentials.exceptions.GetCredentialUnsupportedException
import androidx.credentials.exceptions.NoCredentialException
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.google.android.gms.common.ConnectionResult
import com.google.android.gms.common.GoogleApiAvailability
import com.google.android.libraries.identity.googleid.GetGoogleIdOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.android.libraries.identity.googleid.GoogleIdTokenParsingException
import java.security.MessageDigest
import java.util.Locale

class GoogleAuthModule(private val reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {
  /**
   * Pairs the raw Play Services status code with a readable label so that one lookup can feed both
   * the log line and the reject extras.
   */
  private data class PlayServicesDiagnostic(
    val statusCode: Int,
    val statusLabel: String,
  )

  /**
   * Built on the first `signIn` call and then reused for every later request from this module.
   */
  private val credentialManager: CredentialManager by lazy {
    CredentialManager.create(reactContext)
  }

  /**
   * JS reaches this module under `NAME`, so renaming the constant breaks every JS caller.
   */
  override fun getName(): String = NAME

  @ReactMethod
  fun signIn(promise: Promise) {
    val webClientId = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com".trim()
    if (webClientId.isEmpty()) {
      Log.e(TAG, "Google sign-in blocked: empty webClientId")
      promise.reject("GOOGLE_AUTH_NOT_CONFIGURED", "Google sign-in is not configured.")
      return
    }

    // The account picker needs a foreground activity, so sign-in is refused when the module has
    // none, for example while the app is backgrounded.
    val activity = currentActivity
    if (activity == null) {
      Log.e(TAG, "Google sign-in blocked: no current activity. ${diagnosticContext(webClientId)}")
      promise.reject("GOOGLE_AUTH_NO_ACTIVITY", "Google sign-in needs an active screen.")
      return
    }

    Log.i(TAG, "Google sign-in request started. ${diagnosticContext(webClientId)}")

    // Shows every Google account on the device, not only ones already authorized for this app, and
    // never auto-selects one. The server client ID becomes the audience of the returned ID token.
    val googleIdOption = GetGoogleIdOption.Builder()
      .setFilterByAuthorizedAccounts(false)
      .setServerClientId(webClientId)
      .setAutoSelectEnabled(false)
      .build()

    val request = GetCredentialRequest.Builder()
      .addCredentialOption(googleIdOption)
      .build()

    // Callbacks run through the main executor, so `onResult` and `onError` settle the promise on
    // the main thread.
    credentialManager.getCredentialAsync(
      activity,
      request,
      CancellationSignal(),
      ContextCompat.getMainExecutor(reactContext),
      object : CredentialManagerCallback<GetCredentialResponse, GetCredentialException> {
        override fun onResult(result: GetCredentialResponse) {
          try {
            val credential = result.credential
            // Only a `CustomCredential` whose type matches the Google ID token type is accepted.
            // Any other credential is rejected with its type attached.
            if (credential is CustomCredential &&
              credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL
            ) {
              // `createFrom` can throw `GoogleIdTokenParsingException` on malformed data. That
              // case is caught below and gets its own reject code.
              val googleIdTokenCredential =
                GoogleIdTokenCredential.createFrom(credential.data)
              Log.i(TAG, "Google sign-in returned ID token credential. ${diagnosticContext(webClientId)}")
              val payload = Arguments.createMap().apply {
                putString("idToken", googleIdTokenCredential.idToken)
              }
              // JS receives only the raw ID token, under the key `idToken`.
              promise.resolve(payload)
            } else {
              val returnedType = credential.type
              Log.w(
                TAG,
                "Google sign-in returned unsupported credential. returnedType=$returnedType ${diagnosticContext(webClientId)}",
              )
              promise.reject(
                "GOOGLE_AUTH_UNSUPPORTED_CREDENTIAL",
                "Google beklenen ID token yerine desteklenmeyen bir credential döndürdü. Google dönüşü: $returnedType",
              )
            }
          } catch (parsingError: GoogleIdTokenParsingException) {
            AutoBugsnag.notify(parsingError, "GoogleAuthModule.signIn.parse")
            promise.reject(
              "GOOGLE_AUTH_INVALID_CREDENTIAL",
              "Google credential could not be read.",
              parsingError,
            )
          } catch (unexpectedError: Exception) {
            // A catch-all so that an unexpected throw still settles the promise rather than
            // leaving the JS caller waiting.
            AutoBugsnag.notify(unexpectedError, "GoogleAuthModule.signIn.result")
            promise.reject("GOOGLE_AUTH_FAILED", "Google sign-in failed.", unexpectedError)
          }
        }

        override fun onError(error: GetCredentialException) {
          // The error is reported with full diagnostics before rejecting. `googleAuthMetadata` and
          // `rejectGoogleCredentialError` each query Play Services and hash the certificate on
          // their own.
          AutoBugsnag.warn(
            "Google sign-in failed",
            "GoogleAuthModule.signIn",
            googleAuthMetadata(webClientId, error),
            error.type,
          )
          rejectGoogleCredentialError(promise, error, webClientId)
        }
      },
    )
  }

  /**
   * Turns a Credential Manager failure into one promise rejection carrying a stable code, a
   * localized message and an extras map of diagnostics for JS.
   */
  private fun rejectGoogleCredentialError(
    promise: Promise,
    error: GetCredentialException,
    webClientId: String,
  ) {
    // Each known exception subclass gets its own code. Any other `GetCredentialException` falls to
    // the generic `GOOGLE_AUTH_GET_CREDENTIAL_FAILED`.
    val code = when (error) {
      is GetCredentialCancellationException -> "GOOGLE_AUTH_CANCELLED"
      is NoCredentialException -> "GOOGLE_AUTH_NO_CREDENTIAL"
      is GetCredentialProviderConfigurationException -> "GOOGLE_AUTH_PROVIDER_CONFIGURATION"
      is GetCredentialUnsupportedException -> "GOOGLE_AUTH_UNSUPPORTED"
      is GetCredentialInterruptedException -> "GOOGLE_AUTH_INTERRUPTED"
      is GetCredentialUnknownException -> "GOOGLE_AUTH_UNKNOWN"
      else -> "GOOGLE_AUTH_GET_CREDENTIAL_FAILED"
    }

    // A blank type string is replaced by the exception's class name, so that logs and extras
    // always name something.
    val googleType = error.type.ifBlank { error.javaClass.simpleName }
    // A null, empty or whitespace-only error message becomes null. The log then prints an empty
    // string and the extras carry null.
    val googleMessage = error.errorMessage?.toString()?.trim()?.takeIf { it.isNotEmpty() }
    val message = googleCredentialMessage(code, googleType, googleMessage)
    val diagnostic = playServicesDiagnostic()
    val appSigningSha1 = appSigningSha1()
    Log.w(
      TAG,
      "Google sign-in failed. code=$code type=$googleType googleMessage=${googleMessage.orEmpty()} package=${reactContext.packageName} appSigningSha1=${appSigningSha1.orEmpty()} playServices=${diagnostic.statusCode}/${diagnostic.statusLabel} webClientIdTail=${webClientId.takeLast(32)} device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}",
      error,
    )
    // Mirrors the log fields as typed entries. `googleCredentialMessage` and `appSigningSha1` may
    // be put as null values.
    val extras = Arguments.createMap().apply {
      putString("googleCredentialType", googleType)
      putString("googleCredentialMessage", googleMessage)
      putString("nativeException", error.javaClass.simpleName)
      putString("packageName", reactContext.packageName)
      putString("appSigningSha1", appSigningSha1)
      putString("googlePlayServicesStatus", diagnostic.statusLabel)
      putInt("googlePlayServicesStatusCode", diagnostic.statusCode)
      putString("webClientIdTail", webClientId.takeLast(32))
      putString("deviceModel", "${Build.MANUFACTURER} ${Build.MODEL}")
      putInt("androidSdk", Build.VERSION.SDK_INT)
    }
    promise.reject(code, message, error, extras)
  }

  /**
   * Builds a code-specific explanation and appends the raw Google detail. For example, CANCELLED
   * with type `T` and no message ends in `Google dönüşü: T`, while a non-blank message appends ` -
   * message`.
   */
  private fun googleCredentialMessage(
    code: String,
    googleType: String,
    googleMessage: String?,
  ): String {
    val googleDetail = buildString {
      append("Google dönüşü: ")
      append(googleType)
      if (!googleMessage.isNullOrBlank()) {
        append(" - ")
        append(googleMessage)
      }
    }

    // `GOOGLE_AUTH_UNKNOWN` and `GOOGLE_AUTH_GET_CREDENTIAL_FAILED` have no dedicated text and
    // share the generic `else` message.
    return when (code) {
      "GOOGLE_AUTH_NO_CREDENTIAL" ->
        "Google Credential Manager bu cihazda uygulama için uygun Google kimliği döndürmedi. Cihazda Google hesabı, Google Play Services durumu ve OAuth SHA-1/package eşleşmesi kontrol edilmeli. $googleDetail"
      "GOOGLE_AUTH_PROVIDER_CONFIGURATION" ->
        "Bu cihazda Credential Manager/Google provider yapılandırması hazır değil. Google Play Services güncel ve etkin olmalı. $googleDetail"
      "GOOGLE_AUTH_UNSUPPORTED" ->
        "Bu cihaz Google Credential Manager ile Google girişini desteklemiyor. $googleDetail"
      "GOOGLE_AUTH_CANCELLED" ->
        "Google hesap seçimi kullanıcı tarafından kapatıldı veya iptal edildi. $googleDetail"
      "GOOGLE_AUTH_INTERRUPTED" ->
        "Google giriş akışı sistem tarafından kesildi; tekrar denenmeli. $googleDetail"
      else -> "Google giriş akışı tamamlanamadı. $googleDetail"
    }
  }

  /**
   * Returns the same diagnostics as the reject extras, as a plain Kotlin map for error reporting.
   * Unlike the extras, `errorMessage` is not trimmed here.
   */
  private fun googleAuthMetadata(
    webClientId: String,
    error: GetCredentialException,
  ): Map<String, Any?> {
    val diagnostic = playServicesDiagnostic()
    return mapOf(
      "type" to error.type,
      "errorMessage" to error.errorMessage?.toString(),
      "nativeException" to error.javaClass.simpleName,
      "packageName" to reactContext.packageName,
      "appSigningSha1" to appSigningSha1(),
      "googlePlayServicesStatus" to diagnostic.statusLabel,
      "googlePlayServicesStatusCode" to diagnostic.statusCode,
      "webClientIdTail" to webClientId.takeLast(32),
      "device" to "${Build.MANUFACTURER} ${Build.MODEL}",
      "androidSdk" to Build.VERSION.SDK_INT,
    )
  }

  /**
   * Builds the key=value suffix appended to the `signIn` log lines. `takeLast(32)` returns the
   * whole ID when it is shorter than 32 characters.
   */
  private fun diagnosticContext(webClientId: String): String {
    val diagnostic = playServicesDiagnostic()
    val appSigningSha1 = appSigningSha1()
    return "package=${reactContext.packageName} appSigningSha1=${appSigningSha1.orEmpty()} playServices=${diagnostic.statusCode}/${diagnostic.statusLabel} webClientIdTail=${webClientId.takeLast(32)} device=${Build.MANUFACTURER}/${Build.MODEL} sdk=${Build.VERSION.SDK_INT}"
  }

  /**
   * Queries Play Services availability on every call, so each diagnostic reflects the current
   * state rather than a cached one.
   */
  private fun playServicesDiagnostic(): PlayServicesDiagnostic {
    val status = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(reactContext)
    val label = when (status) {
      ConnectionResult.SUCCESS -> "SUCCESS"
      ConnectionResult.SERVICE_MISSING -> "SERVICE_MISSING"
      ConnectionResult.SERVICE_UPDATING -> "SERVICE_UPDATING"
      ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED -> "SERVICE_VERSION_UPDATE_REQUIRED"
      ConnectionResult.SERVICE_DISABLED -> "SERVICE_DISABLED"
      ConnectionResult.SERVICE_INVALID -> "SERVICE_INVALID"
      else -> GoogleApiAvailability.getInstance().getErrorString(status)
    }
    return PlayServicesDiagnostic(status, label)
  }

  private fun appSigningSha1(): String? {
    return try {
      // API 28 added signing-certificate lookup, and older releases only expose the deprecated
      // signatures array, hence the two branches.
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        reactContext.packageManager.getPackageInfo(
          reactContext.packageName,
          PackageManager.GET_SIGNING_CERTIFICATES,
        )
      } else {
        @Suppress("DEPRECATION")
        reactContext.packageManager.getPackageInfo(
          reactContext.packageName,
          PackageManager.GET_SIGNATURES,
        )
      }

      val signature = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
        // Takes the first current signer only. When there is none, the `return null` exits the
        // whole function with no hash.
        packageInfo.signingInfo?.apkContentsSigners?.firstOrNull()
      } else {
        @Suppress("DEPRECATION")
        packageInfo.signatures?.firstOrNull()
      } ?: return null

      // SHA-1 gives 20 bytes, formatted as colon-separated uppercase pairs: 59 characters such as
      // `AB:01:…`. Masking with `0xFF` turns byte -1 into 255 and so `FF`, not a negative value.
      // `Locale.US` keeps the hex digits ASCII.
      val digest = MessageDigest.getInstance("SHA-1").digest(signature.toByteArray())
      digest.joinToString(":") { byte ->
        "%02X".format(Locale.US, byte.toInt() and 0xFF)
      }
    } catch (error: Exception) {
      // Any lookup or hashing failure is logged and yields null, so diagnostics never make sign-in
      // itself throw.
      Log.w(TAG, "Could not read app signing SHA-1", error)
      null
    }
  }

  companion object {
    const val NAME = "GoogleAuth"
    /**
     * The tag under which every log line in this module is written.
     */
    private const val TAG = "DevXRadioGoogleAuth"
  }
}
