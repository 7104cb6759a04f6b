// Stand-in for Google sign-in's googleid classes (Play services, which these machines lack):
// the option with the app's web client id and the ID token credential the device hands back.
package com.google.android.libraries.identity.googleid

import android.os.Bundle
import androidx.credentials.CredentialOption
import androidx.credentials.CustomCredential

class GetSignInWithGoogleOption(val serverClientId: String) : CredentialOption() {
    class Builder(private val serverClientId: String) {
        fun build() = GetSignInWithGoogleOption(serverClientId)
    }
}

class GoogleIdTokenCredential(val idToken: String) :
    CustomCredential(TYPE_GOOGLE_ID_TOKEN_CREDENTIAL, Bundle().apply { putString(ID_TOKEN, idToken) }) {
    companion object {
        const val TYPE_GOOGLE_ID_TOKEN_CREDENTIAL =
            "com.google.android.libraries.identity.googleid.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL"
        private const val ID_TOKEN = "id_token"
        fun createFrom(data: Bundle) = GoogleIdTokenCredential(data.getString(ID_TOKEN)!!)
    }
}
