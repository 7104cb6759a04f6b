// Stand-in for androidx.credentials' exceptions (see CredentialManager stand-in).
package androidx.credentials.exceptions

open class GetCredentialException(message: String) : Exception(message)

class GetCredentialCancellationException : GetCredentialException("The user cancelled")

class NoCredentialException : GetCredentialException("No credentials available")
