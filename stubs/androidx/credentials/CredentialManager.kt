// Stand-in for androidx.credentials with the device's Google account provider (Play services'
// sign-in, which these machines lack). Test controls in the companion:
//   CredentialManager.deviceAccount  e-mail of the Google account on the device; null: none,
//                                    and getCredential throws NoCredentialException
//   CredentialManager.userCancels    the user closes the account chooser
//                                    (GetCredentialCancellationException)
// Only the app's default_web_client_id is accepted. The ID token is "google:" + the e-mail.
package androidx.credentials

import android.content.Context
import android.os.Bundle
import androidx.credentials.exceptions.GetCredentialCancellationException
import androidx.credentials.exceptions.GetCredentialException
import androidx.credentials.exceptions.NoCredentialException
import com.alnerio.app.R
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential

class CredentialManager private constructor() {
    suspend fun getCredential(context: Context, request: GetCredentialRequest): GetCredentialResponse {
        val clientId = context.getString(R.string.default_web_client_id)
        if (request.credentialOptions.none { it is GetSignInWithGoogleOption && it.serverClientId == clientId })
            throw GetCredentialException("Unknown client id")
        val account = deviceAccount ?: throw NoCredentialException()
        if (userCancels) throw GetCredentialCancellationException()
        return GetCredentialResponse(GoogleIdTokenCredential("google:$account"))
    }

    // Nothing is remembered between requests, so there is no state to clear.
    suspend fun clearCredentialState(request: ClearCredentialStateRequest) = Unit

    companion object {
        var deviceAccount: String? = null
        var userCancels = false
        fun create(context: Context) = CredentialManager()
    }
}

abstract class CredentialOption

class GetCredentialRequest(val credentialOptions: List<CredentialOption>) {
    class Builder {
        private val options = mutableListOf<CredentialOption>()
        fun addCredentialOption(option: CredentialOption) = apply { options += option }
        fun build() = GetCredentialRequest(options)
    }
}

abstract class Credential(val type: String, val data: Bundle)

open class CustomCredential(type: String, data: Bundle) : Credential(type, data)

class GetCredentialResponse(val credential: Credential)

class ClearCredentialStateRequest
