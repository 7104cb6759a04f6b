/*
 * Runs the app's account gate and hosts the signed-in app in a WebView. Firebase auth state flows
 * through synchronizeSession, which switches between the native access form (showAccess) and the
 * WebView (showApp). A generation counter goes up on each screen switch and in onDestroy, so
 * sign-in tasks, token refreshes, billing callbacks and JavaScript bridge calls that began on an
 * older screen drop their results. Billing queries the subscription product and the account's
 * purchases, and then pushes the premium state and prices into the page through
 * publishPremiumPlans. Two JavaScript interfaces give the page per-account storage and native
 * actions, and each call rechecks the screen and the uid before acting.
 */
package com.alnerio.app

import android.annotation.SuppressLint
import android.app.AlertDialog
import android.content.ClipData
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.text.StaticLayout
import android.text.TextPaint
import android.util.Patterns
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedCallback
import androidx.core.content.FileProvider
import androidx.credentials.ClearCredentialStateRequest
import androidx.credentials.CredentialManager
import androidx.credentials.CustomCredential
import androidx.credentials.GetCredentialRequest
import androidx.credentials.exceptions.GetCredentialCancellationException
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.auth.FirebaseAuthInvalidUserException
import com.google.firebase.auth.GoogleAuthProvider
import java.io.File
import java.security.MessageDigest
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The activity registers itself as the BillingClient's purchases listener, so the results of
 * launchBillingFlow arrive in onPurchasesUpdated.
 */
class MainActivity : ComponentActivity(), PurchasesUpdatedListener {
    private lateinit var auth: FirebaseAuth
    private lateinit var billing: BillingClient
    /**
     * SupervisorJob keeps one failed coroutine from cancelling the others. Main.immediate runs the
     * coroutine bodies on the main thread, so they can touch views and the busy flag directly.
     * onDestroy cancels the scope.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Created on first use, after the activity exists as a context.
     */
    private val credentialManager by lazy { CredentialManager.create(this) }

    /**
     * Set by queryPremium once Play returns the subscription, and null until then. buyPremium
     * refuses to start a purchase while it is null.
     */
    private var premiumDetails: ProductDetails? = null
    private var web: WebView? = null
    /**
     * The uid whose app screen is showing, or null on the access form. synchronizeSession compares
     * it with Firebase's current uid to decide whether to rebuild the screen.
     */
    @Volatile private var appUid: String? = null
    /**
     * Screen counter. Callbacks capture it when they start and do nothing if it has changed since.
     * It is volatile because JavascriptInterface methods read it from the WebView's background
     * thread.
     */
    @Volatile private var generation = 0
    /**
     * While true, every button made by button() ignores clicks, and the back key on the access
     * form is swallowed.
     */
    private var busy = false
    /**
     * Combined result sent to the page: a verified Play purchase, a privileged uid, or Play review
     * access.
     */
    private var premiumActive = false
    /**
     * True only when processPurchases found an owned, purchased premium subscription for the
     * current account.
     */
    private var purchasedPremium = false
    /**
     * The uid granted premium through its token claims by refreshPrivilegedAccess. It is null when
     * there is no grant.
     */
    private var privilegedUid: String? = null

    // Callback definido como propiedad para poder quitarlo en onDestroy
    private val authListener = FirebaseAuth.AuthStateListener { synchronizeSession() }

    /**
     * Billing is built before the first screen because showApp calls connectBilling. The auth
     * listener is added last, after the screen matches the current user.
     */
    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        window.clearFlags(WindowManager.LayoutParams.FLAG_SECURE)

        // With a page showing, back never closes the activity. It only calls the page's goBack
        // function, if one exists.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val w = web
                if (w != null) {
                    // Si hay página, delega en su navegación interna
                    w.evaluateJavascript("if(typeof goBack==='function')goBack()", null)
                } else if (!busy) {
                    // Sin página (pantalla de acceso): desactiva este callback
                    // y deja que el sistema gestione el botón atrás
                    isEnabled = false
                    // The callback disables itself and re-dispatches, so the system's default back
                    // handling runs once. It is then re-enabled for the next screen.
                    onBackPressedDispatcher.onBackPressed()
                    isEnabled = true
                }
            }
        })

        FirebaseApp.initializeApp(this)
        auth = FirebaseAuth.getInstance()
        auth.setLanguageCode("es")
        // Pending purchases are enabled for one-time products, and the client reconnects on its
        // own after a service disconnect.
        billing = BillingClient.newBuilder(this)
            .setListener(this)
            .enablePendingPurchases(
                PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
            )
            .enableAutoServiceReconnection()
            .build()
        // On a cold start with no signed-in user, queryPremium returns at once. showApp calls
        // connectBilling again once an account opens.
        connectBilling()
        // Las sesiones anónimas no se admiten: se cierran antes de mostrar la UI.
        if (auth.currentUser?.isAnonymous == true) auth.signOut()
        // Firebase also calls the auth listener once when it is added. synchronizeSession then
        // finds appUid already matching the user and does nothing.
        if (auth.currentUser == null) showAccess() else showApp()
        auth.addAuthStateListener(authListener)
    }

    /**
     * Anonymous users count as signed out here. Every ownership and screen check uses this value.
     */
    private fun signedInUid(): String? =
        auth.currentUser?.takeIf { !it.isAnonymous }?.uid

    // Punto único de verdad de la sesión: reconcilia Firebase Auth con la UI.
    private fun synchronizeSession() {
        // There are three cases. A signed-out user on an app screen goes to the access form. A new
        // or different uid gets a fresh app screen. Anything else does nothing, so repeated auth
        // events for the same user never rebuild the WebView, and a failed sign-in leaves the form
        // as it is.
        if (isFinishing || isDestroyed) return
        val uid = signedInUid()
        when {
            uid == null && appUid != null -> showAccess()
            uid != null && uid != appUid -> showApp()
            else -> Unit
        }
    }

    /**
     * busy is set a second time because showAccess resets it to false. The new form stays locked
     * until clearing the stored Google credential finishes. A failed clear is ignored, and the
     * finally block unlocks the form.
     */
    private fun logout() {
        busy = true
        auth.signOut()
        showAccess()
        busy = true
        scope.launch {
            try {
                credentialManager.clearCredentialState(ClearCredentialStateRequest())
            } catch (_: Exception) {
            } finally {
                busy = false
            }
        }
    }

    /**
     * The chain runs from Credential Manager to a Google ID token, then to a Firebase credential
     * and signInWithCredential. On success, synchronizeSession opens the app.
     */
    private fun signInGoogle(status: TextView) {
        // Sin client id configurado no se puede abrir el acceso con Google;
        // el resto del acceso no se ve afectado.
        val clientId = getString(R.string.default_web_client_id)
        // A blank client id stops here with a message, before busy is set, so the form stays
        // usable.
        if (clientId.isBlank()) {
            status.text = "El acceso con Google está pendiente de configurar. " +
                "Puedes entrar con correo y contraseña."
            return
        }
        // If the screen changes while the picker is open, for example by toggling between login
        // and register, later results are dropped. They also leave busy alone, because the new
        // screen has reset it.
        val requestScreen = generation
        busy = true; status.text = "Abriendo Google…"
        scope.launch {
            try {
                val googleOption = GetSignInWithGoogleOption.Builder(clientId).build()
                val request = GetCredentialRequest.Builder()
                    .addCredentialOption(googleOption).build()
                val result = credentialManager.getCredential(this@MainActivity, request)
                if (requestScreen != generation) return@launch
                val credential = result.credential
                // A credential of any other type makes require throw IllegalArgumentException. The
                // generic catch below turns it into the "could not open Google" message.
                require(credential is CustomCredential &&
                    credential.type == GoogleIdTokenCredential.TYPE_GOOGLE_ID_TOKEN_CREDENTIAL)
                val idToken = GoogleIdTokenCredential.createFrom(credential.data).idToken
                val firebaseCredential = GoogleAuthProvider.getCredential(idToken, null)
                        // The listener is bound to the activity, so Tasks removes it when the
                        // activity stops.
                        auth.signInWithCredential(firebaseCredential).addOnCompleteListener(this@MainActivity) {
                            if (requestScreen != generation) return@addOnCompleteListener
                            busy = false
                            // The auth listener may also react to this sign-in. The uid != appUid
                            // test in synchronizeSession means only the first call builds the app
                            // screen.
                            if (it.isSuccessful) synchronizeSession()
                            else status.text = "No se pudo entrar con Google. Comprueba la conexión. " +
                                "Si ya tienes cuenta con ese correo, entra con tu contraseña."
                        }
            } catch (_: GetCredentialCancellationException) {
                // The user closed the picker, so the form is unlocked with a cancellation note.
                if (requestScreen == generation) { busy = false; status.text = "Acceso con Google cancelado." }
            } catch (_: CancellationException) {
                // A coroutine cancellation, such as scope.cancel in onDestroy, only unlocks the
                // form and leaves the status text unchanged.
                if (requestScreen == generation) busy = false
            } catch (_: Exception) {
                // Any other failure, including no Google account on the device, ends up here.
                if (requestScreen == generation) {
                    busy = false
                    status.text = "No se pudo abrir Google. Comprueba que tienes una cuenta de " +
                        "Google en el dispositivo y vuelve a intentarlo."
                }
            }
        }
    }

    /**
     * If billing is already connected, it queries at once. Otherwise it queries after a successful
     * setup. A failed setup is silent, and a disconnect is left to the client's automatic
     * reconnection.
     */
    private fun connectBilling() {
        if (billing.isReady) { queryPremium(); return }
        billing.startConnection(object : BillingClientStateListener {
            override fun onBillingSetupFinished(result: BillingResult) {
                if (result.responseCode == BillingClient.BillingResponseCode.OK) queryPremium()
            }
            override fun onBillingServiceDisconnected() {}
        })
    }

    /**
     * Runs two independent async queries. Product details carry no account check because prices
     * belong to no account. Purchase results are compared with the uid captured here, so a reply
     * that arrives after an account switch is discarded.
     */
    private fun queryPremium() {
        val uid = signedInUid() ?: return
        val product = QueryProductDetailsParams.Product.newBuilder()
            .setProductId(PREMIUM_PRODUCT_ID)
            .setProductType(BillingClient.ProductType.SUBS).build()
        billing.queryProductDetailsAsync(
            QueryProductDetailsParams.newBuilder().setProductList(listOf(product)).build()
        ) { result, details ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK) {
                // Only one product id is requested, so the first entry is the premium
                // subscription, or null if Play has no such product.
                premiumDetails = details.productDetailsList.firstOrNull()
                publishPremiumPlans()
            }
        }
        billing.queryPurchasesAsync(
            QueryPurchasesParams.newBuilder()
                .setProductType(BillingClient.ProductType.SUBS).build()
        ) { result, purchases ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK && uid == signedInUid()) {
                processPurchases(purchases)
            }
        }
    }

    private fun processPurchases(purchases: List<Purchase>) {
        val owned = purchases.filter { purchase ->
            purchase.purchaseState == Purchase.PurchaseState.PURCHASED &&
                purchase.products.contains(PREMIUM_PRODUCT_ID) &&
                AccountPolicy.ownsPurchase(
                    signedInUid(),
                    purchase.accountIdentifiers?.obfuscatedAccountId
                )
        }
        purchasedPremium = owned.isNotEmpty()
        // For example, with no owned purchase and privilegedUid equal to the signed-in uid,
        // premium is still active. If both are null, the null check keeps null == null from
        // granting it.
        premiumActive = purchasedPremium ||
            (privilegedUid == signedInUid() && privilegedUid != null) ||
            hasPlayReviewAccess()
        // Acknowledgement results are ignored. A purchase that stays unacknowledged is tried again
        // the next time purchases are processed.
        owned.forEach { purchase ->
            if (!purchase.isAcknowledged) {
                billing.acknowledgePurchase(
                    AcknowledgePurchaseParams.newBuilder()
                        .setPurchaseToken(purchase.purchaseToken).build()
                ) { }
            }
        }
        publishPremiumPlans()
    }

    /**
     * An OK result with a null list is processed as an empty list. Cancellation and other errors
     * only show a toast and leave the premium state unchanged.
     */
    override fun onPurchasesUpdated(result: BillingResult, purchases: MutableList<Purchase>?) {
        when (result.responseCode) {
            BillingClient.BillingResponseCode.OK -> processPurchases(purchases.orEmpty())
            BillingClient.BillingResponseCode.USER_CANCELED ->
                showMessage("Compra cancelada")
            else -> showMessage("No se pudo completar la compra. Inténtalo de nuevo.")
        }
    }

    /**
     * plan "annual" selects offers billed "P1Y", and any other value selects "P1M". The first
     * offer with any pricing phase of that period is bought.
     */
    private fun buyPremium(plan: String) {
        if (signedInUid() == null) return  // Premium exige cuenta
        val details = premiumDetails ?: run {
            showMessage("Google Play todavía no ha cargado los planes. Comprueba la conexión e inténtalo de nuevo.")
            return
        }
        val period = if (plan == "annual") "P1Y" else "P1M"
        val offer = details.subscriptionOfferDetails
            ?.firstOrNull { it.pricingPhases.pricingPhaseList
                .any { phase -> phase.billingPeriod == period } }
        if (offer == null) {
            showMessage("Este plan aún no está activo en Google Play.")
            return
        }
        val productParams = BillingFlowParams.ProductDetailsParams.newBuilder()
            .setProductDetails(details).setOfferToken(offer.offerToken).build()
        val flow = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(listOf(productParams))
        auth.currentUser?.uid?.let { uid ->
            val digest = MessageDigest.getInstance("SHA-256")
                .digest(uid.toByteArray())
            // %02x gives two lowercase hex digits per byte, with a negative byte such as -1 shown
            // as "ff", so the id is always 64 characters.
            flow.setObfuscatedAccountId(digest.joinToString("") { "%02x".format(it) })
        }
        billing.launchBillingFlow(this, flow.build())
    }

    /**
     * Builds a map from plan to formatted price. It takes the last pricing phase of each offer,
     * which comes after any earlier phases in the list. Later offers with the same period
     * overwrite earlier ones.
     */
    private fun publishPremiumPlans() {
        val prices = JSONObject()
        premiumDetails?.subscriptionOfferDetails?.forEach { offer ->
            val phase = offer.pricingPhases.pricingPhaseList.lastOrNull() ?: return@forEach
            when (phase.billingPeriod) {
                "P1M" -> prices.put("monthly", phase.formattedPrice)
                "P1Y" -> prices.put("annual", phase.formattedPrice)
            }
        }
        // El estado se fija al llamar y se entrega en el hilo de la WebView vigente.
        val script = "window.setPremiumStatus&&window.setPremiumStatus($premiumActive," +
            "${JSONObject.quote(prices.toString())})"
        web?.post {
            web?.evaluateJavascript(script, null)
        }
    }

    /**
     * getIdToken(true) forces a token refresh so the custom claims are current. The result is
     * dropped if the screen or the signed-in user changed in the meantime.
     */
    private fun refreshPrivilegedAccess(after: (() -> Unit)? = null) {
        val user = auth.currentUser ?: return
        if (user.isAnonymous) return
        val requestScreen = generation
        user.getIdToken(true).addOnCompleteListener(this) { task ->
            if (requestScreen != generation || user.uid != signedInUid()) return@addOnCompleteListener
            // A failed refresh is treated as having no claims, which removes any privileged grant.
            val claims = if (task.isSuccessful) {
                task.result?.claims ?: emptyMap()
            } else {
                emptyMap()
            }
            val reviewer = user.email.equals(PLAY_REVIEW_EMAIL, ignoreCase = true)
            val allowed = PremiumAccessPolicy.privileged(
                user.uid,
                user.isAnonymous,
                claims["email_verified"] == true,
                claims["alnerio_owner_premium"],
                reviewer
            )
            privilegedUid = if (allowed) user.uid else null
            // Una respuesta sin privilegio no borra una compra verificada por Google Play.
            premiumActive = purchasedPremium || privilegedUid != null
            publishPremiumPlans()
            // Una cuenta eliminada o deshabilitada en Firebase cierra la sesión.
            if (!task.isSuccessful &&
                task.exception is FirebaseAuthInvalidUserException) logout()
            else after?.invoke()
        }
    }

    /**
     * All four conditions must hold. The email comparison ignores case, and a null email never
     * matches.
     */
    private fun hasPlayReviewAccess(): Boolean {
        val user = auth.currentUser
        return user != null && !user.isAnonymous && user.isEmailVerified &&
            user.email.equals(PLAY_REVIEW_EMAIL, ignoreCase = true)
    }

    /**
     * Posts to the UI thread, so billing and bridge callbacks can call it from any thread.
     */
    private fun showMessage(message: String) {
        runOnUiThread { Toast.makeText(this, message, Toast.LENGTH_LONG).show() }
    }

    /**
     * The padding values are raw pixels, not density-scaled.
     */
    private fun screen() = LinearLayout(this).apply {
        // Respeta las zonas del sistema en vez de recortarlas
        fitsSystemWindows = true
        orientation = LinearLayout.VERTICAL
        setPadding(28, 24, 28, 24)
        setBackgroundColor(Color.rgb(8, 10, 9))
    }
    private fun label(text: String, size: Float = 18f) = TextView(this).apply {
        this.text = text
        textSize = size
        setTextColor(Color.WHITE)
        setPadding(16, 16, 16, 12)
    }
    /**
     * Every button shares the single busy flag, so one running operation locks all of them.
     */
    private fun button(text: String, action: () -> Unit) = Button(this).apply {
        this.text = text
        setTextColor(Color.BLACK)
        backgroundTintList = ColorStateList.valueOf(Color.rgb(255, 201, 40))
        setOnClickListener { if (!busy) action() }
    }
    /**
     * The password variation masks input. Otherwise the field uses the email keyboard.
     */
    private fun field(password: Boolean = false) = EditText(this).apply {
        inputType = InputType.TYPE_CLASS_TEXT or
            if (password) InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
        setSingleLine(true)
        setTextColor(Color.WHITE)
    }

    /**
     * Incrementing generation makes every pending callback from the previous screen, app or form,
     * drop its result. Premium state is cleared so nothing carries over to the next account. A
     * sign-in that completes after the switch still reaches the auth listener, which opens the
     * app.
     */
    private fun showAccess(register: Boolean = false) {
        generation++
        appUid = null
        premiumActive = false
        purchasedPremium = false
        privilegedUid = null
        val requestScreen = generation
        // The old WebView is destroyed before its reference is dropped.
        web?.destroy(); web = null; busy = false
        val form = screen()
        val scroll = ScrollView(this).apply {
            fitsSystemWindows = true
            setBackgroundColor(Color.BLACK)
            addView(form)
        }
        setContentView(scroll)
        form.addView(ImageView(this).apply {
            setImageDrawable(assets.open("logo.png").use { Drawable.createFromStream(it, null) })
            adjustViewBounds = true
            contentDescription = "ES-FUERZA-TE"
        }, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            (180 * resources.displayMetrics.density).toInt()
        ))
        form.addView(label(if (register) "Crea tu cuenta" else "Entra en ES-FUERZA-TE", 26f))
        form.addView(label("Correo electrónico"))
        val email = field().apply {
            hint = "tu@correo.com"
            contentDescription = "Correo electrónico"
        }; form.addView(email)
        form.addView(label("Contraseña"))
        val password = field(true).apply { contentDescription = "Contraseña" }
        form.addView(password)
        // Always created, because the submit handler clears it, but only shown in register mode.
        val repeat = field(true)
        if (register) { form.addView(label("Repite la contraseña (mínimo 8 caracteres)")); form.addView(repeat) }
        // A polite live region makes screen readers announce each status change.
        val status = label("", 15f).apply { accessibilityLiveRegion = android.view.View.ACCESSIBILITY_LIVE_REGION_POLITE }; form.addView(status)
        form.addView(button(if (register) "Crear cuenta" else "Entrar") {
            val mail = email.text.toString().trim()
            val pass = password.text.toString()
            // Checks run in order. For example, registering with a 7-character password fails the
            // second branch even if the repeat field differs. The length rule applies only when
            // registering, and login accepts any non-empty password.
            when {
                !Patterns.EMAIL_ADDRESS.matcher(mail).matches() -> status.text = "Introduce un correo electrónico válido."
                pass.isEmpty() || (register && pass.length < 8) -> status.text =
                    "Introduce una contraseña${if (register) " de al menos 8 caracteres." else "."}"
                register && pass != repeat.text.toString() -> status.text = "Las contraseñas no coinciden."
                else -> {
                    busy = true; status.text = "Conectando…"
                    val task = if (register) auth.createUserWithEmailAndPassword(mail, pass)
                               else auth.signInWithEmailAndPassword(mail, pass)
                    task.addOnCompleteListener(this@MainActivity) {
                        if (requestScreen != generation) return@addOnCompleteListener
                        // Password fields are emptied after every attempt, whether it succeeded or
                        // failed.
                        busy = false; password.text.clear(); repeat.text.clear()
                        // Every failure shows the same message. Success hands off to
                        // synchronizeSession.
                        if (it.isSuccessful) synchronizeSession() else
                            status.text = "No se pudo completar el acceso. Comprueba el correo, la contraseña y la conexión. Si ya tienes cuenta, pulsa Entrar."
                    }
                }
            }
        })
        form.addView(button(if (register) "Ya tengo cuenta · Entrar" else "Soy nuevo · Crear cuenta") {
            // Rebuilds the whole form in the other mode. This also bumps generation, so a request
            // from the old form is ignored here.
            showAccess(!register)
        })
        form.addView(button("Continuar con Google") { signInGoogle(status) })
        form.addView(button("He olvidado mi contraseña") {
            // The reset uses whatever is typed in the email field, and it must pass the same email
            // pattern as sign-in.
            val mail = email.text.toString().trim()
            if (!Patterns.EMAIL_ADDRESS.matcher(mail).matches()) {
                status.text = "Escribe primero tu correo electrónico."
                return@button
            }
            busy = true; status.text = "Enviando solicitud…"
            auth.sendPasswordResetEmail(mail).addOnCompleteListener(this@MainActivity) {
                if (requestScreen != generation) return@addOnCompleteListener
                busy = false
                // The success text reads the same whether or not the account exists.
                status.text = if (it.isSuccessful)
                    "Si existe una cuenta con ese correo, recibirás instrucciones. Revisa el correo no deseado."
                else
                    "No se pudo enviar la solicitud. Comprueba la conexión e inténtalo de nuevo."
            }
        })
        form.addView(button("Privacidad y tratamiento de datos") { showPrivacy() })
        form.addView(label("Tu progreso se guarda por cuenta en este móvil. No se sincroniza todavía con otros dispositivos.", 14f))
    }

    private fun showPrivacy() {
        AlertDialog.Builder(this)
            .setTitle("Privacidad — ES-FUERZA-TE")
            .setMessage(
                "ES-FUERZA-TE utiliza Firebase Authentication para proteger tu cuenta mediante " +
                "correo y contraseña o Google. Firebase gestiona la contraseña; la aplicación no " +
                "la guarda. La sesión se mantiene hasta que cierres sesión o se invalide el acceso. " +
                "El perfil, la alimentación, los entrenamientos y el progreso se guardan cifrados " +
                "en este móvil, por cuenta, sin sincronización entre dispositivos. Si eliges crear " +
                "o unirte a un reto entre amigos, Firebase Cloud Firestore guarda tu alias, los días " +
                "que registras y las fechas del reto. Solo los participantes ven ese progreso " +
                "compartido; no se comparte tu correo ni tu historial de salud. Necesitas conexión " +
                "y puedes salir borrando tu participación. Eliminar tu cuenta borra también tus " +
                "alias y progreso en estos retos. Las demostraciones de ejercicios " +
                "se abren en YouTube fuera de la app. Trail utiliza tu ubicación precisa, con permiso, " +
                "mientras la pantalla de seguimiento está visible. No se guarda ni se envía tu " +
                "posición. Al salir o bloquear el móvil se detiene el GPS. Puedes eliminar tu cuenta " +
                "y sus datos locales desde la pantalla principal. Las suscripciones se gestionan " +
                "por separado en Google Play. Para consultas, utiliza el correo de contacto " +
                "publicado en la ficha de ES-FUERZA-TE en Google Play."
            )
            .setPositiveButton("ENTENDIDO", null)
            .show()
    }

    /**
     * The screen and owner are checked before the dialog opens and again on each choice, because
     * the dialog can outlive the screen that opened it.
     */
    private fun showAccountMenu(owner: String, requestScreen: Int) {
        if (requestScreen != generation || owner != signedInUid()) return
        val version = packageManager.getPackageInfo(packageName, 0).versionName
        AlertDialog.Builder(this)
            .setTitle("Mi cuenta · versión $version")
            .setItems(arrayOf("Cerrar sesión", "Privacidad", "Eliminar mi cuenta", "Verificar mi correo")) { _, option ->
                if (requestScreen != generation || owner != signedInUid()) return@setItems
                // Indexes follow the order of the items array, so reordering that array means
                // changing these branches too.
                when (option) {
                    0 -> logout()
                    1 -> showPrivacy()
                    2 -> confirmAccountDeletion(owner)
                    3 -> auth.currentUser?.sendEmailVerification()
                        ?.addOnCompleteListener(this) {
                            // Si se cerró la sesión mientras viajaba la llamada a Firebase,
                            // no debe presentarse como del usuario siguiente.
                            if (owner != signedInUid()) return@addOnCompleteListener
                            showMessage(
                                if (it.isSuccessful)
                                    "Revisa tu correo y abre el enlace de verificación. Después vuelve a entrar."
                                else
                                    "No se pudo enviar el enlace. Espera unos minutos y reintenta."
                            )
                        }
                }
            }
            .setNegativeButton("CANCELAR", null)
            .show()
    }

    /**
     * Deletion runs in order: friend challenge memberships, then the Firebase user, then local
     * data. A failure at any step stops the steps after it.
     */
    private fun confirmAccountDeletion(owner: String) {
        val user = auth.currentUser ?: return
        if (user.uid != owner || user.isAnonymous) return
        AlertDialog.Builder(this)
            .setTitle("Eliminar cuenta")
            .setMessage(
                "Se eliminarán tu cuenta, tus alias y progreso en retos entre amigos y tus datos " +
                "guardados en este móvil. Tus suscripciones de Google Play se gestionan por separado. " +
                "Esta acción no se puede deshacer."
            )
            .setNegativeButton("CANCELAR", null)
            .setPositiveButton("ELIMINAR") { _, _ ->
                // La pantalla que abrió el cuadro pudo destruirse; vuelve a comprobar
                // contra Firebase antes de tocar preferencias, retos o la sesión actual.
                if (owner != signedInUid()) return@setPositiveButton
                busy = true
                FriendChallenges.deleteMemberships(owner)
                    .continueWithTask { cleanup ->
                        if (!cleanup.isSuccessful) {
                            // Throwing inside continueWithTask fails the combined Task with this
                            // exception, so user.delete never runs.
                            throw cleanup.exception
                                ?: IllegalStateException("No se pudieron eliminar los retos")
                        }
                        // El borrado en Firebase se inicia solo si sigue siendo la sesión
                        // que originó la operación.
                        if (owner != signedInUid()) {
                            throw SecurityException("La sesión ha cambiado")
                        }
                        // user is the object captured when the dialog opened, and the check above
                        // ensures it is still the signed-in account.
                        user.delete()
                    }
                    .addOnCompleteListener(this) {
                        busy = false
                        // Any failure, such as Firebase requiring a recent sign-in before
                        // deletion, lands in the else branch with the same re-login advice.
                        if (it.isSuccessful) {
                            // Local data is removed only after the remote account deletion
                            // succeeds.
                            AccountStore(this, owner).delete()
                            Toast.makeText(this, "Cuenta eliminada", Toast.LENGTH_LONG).show()
                            // The auth listener may already have switched screens. showAccess runs
                            // here only if no account is signed in at this point.
                            if (signedInUid() == null) showAccess()
                        } else {
                            Toast.makeText(
                                this,
                                "Por seguridad, cierra sesión, vuelve a entrar e inténtalo de nuevo.",
                                Toast.LENGTH_LONG
                            ).show()
                        }
                    }
            }
            .show()
    }

    /**
     * Builds the app screen for a non-anonymous user, and sends anyone else to the access form. It
     * resets premium to review access only, then starts a token refresh and billing checks that
     * can raise it. If the account's store is already migrated, it loads the account page
     * directly. Otherwise a bootstrap page first copies legacy localStorage data into the store.
     */
    @SuppressLint("SetJavaScriptEnabled", "JavascriptInterface")
    private fun showApp() {
        val user = auth.currentUser
        if (user == null || user.isAnonymous) {
            showAccess()
            return
        }
        web?.destroy(); web = null; busy = false
        appUid = user.uid
        purchasedPremium = false
        privilegedUid = null
        premiumActive = hasPlayReviewAccess()
        // Pre-increment, so the bridges and the callbacks below share the new screen's number.
        val requestScreen = ++generation
        val uid = user.uid
        val store = AccountStore(this, uid)
        val layout = screen().apply { setPadding(0, 0, 0, 0) }
        val view = WebView(this).apply {
            // web is assigned first, so callbacks triggered during setup already see this WebView.
            web = this
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.allowFileAccess = false
            settings.allowContentAccess = false
            // Nunca se cargan recursos HTTP dentro de la página HTTPS.
            settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            // Third-party cookies are rejected for this WebView.
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, false)
            // The billing bridge is tied to this uid and screen number, and its methods refuse to
            // act once either one no longer matches.
            addJavascriptInterface(BillingBridge(uid, requestScreen), "ALNERIO_BILLING")
            // JavascriptInterface methods run on a WebView background thread, not the UI thread.
            // That is why generation is volatile and ready() posts to the UI thread.
            addJavascriptInterface(object {
                // Cada acceso revalida el UID propio y el vigente en Firebase. Así una
                // importación o guardado retenido por el WebView no escribe tras un cambio
                // de cuenta aunque la página antigua siga viva un instante.
                private fun checkAccount() {
                    // A failed check throws IllegalStateException, so the call fails in the page
                    // instead of reading or writing another account's store.
                    check(
                        requestScreen == generation &&
                            AccountPolicy.mayAccess(user.uid, signedInUid())
                    )
                }

                @JavascriptInterface
                fun getItem(key: String): String? {
                    checkAccount()
                    return store.get(key)
                }

                @JavascriptInterface
                fun setItem(key: String, value: String) {
                    checkAccount()
                    store.put(key, value)
                }

                @JavascriptInterface
                fun removeItem(key: String) {
                    checkAccount()
                    store.remove(key)
                }

                @JavascriptInterface
                fun importLegacy(json: String): Boolean {
                    return try {
                        checkAccount()
                        // Copia solo las claves que aún no existen en el almacén de la
                        // cuenta y marca la migración como terminada.
                        if (!store.migrated()) {
                            val old = JSONObject(json)
                            val keys = old.keys()
                            while (keys.hasNext()) {
                                val key = keys.next()
                                // Existing keys win. If the store holds "a" and the legacy JSON
                                // holds "a" and "b", only "b" is copied.
                                if (store.get(key) == null) {
                                    store.put(key, old.getString(key))
                                }
                            }
                            // Migration is marked finished only after the loop. If it fails
                            // partway, keys already copied are skipped on the next attempt because
                            // they now exist.
                            store.finishMigration()
                        }
                        true
                    } catch (_: Exception) { false }
                }

                @JavascriptInterface
                fun ready() {
                    runOnUiThread {
                        if (requestScreen == generation &&
                            AccountPolicy.mayAccess(user.uid, signedInUid())
                        ) {
                            loadAccountPage(this@apply, user.uid)
                        }
                    }
                }
            }, "ALNERIO_STORAGE")
            webChromeClient = WebChromeClient()
            webViewClient = object : WebViewClient() {
                // Each page load, the bootstrap and then the account page, starts without premium
                // state, so it is pushed again once loading finishes.
                override fun onPageFinished(page: WebView, url: String) {
                    super.onPageFinished(page, url)
                    if (requestScreen == generation && user.uid == signedInUid()) {
                        publishPremiumPlans()
                    }
                }

                // Always returns true, so the WebView never navigates away from its page.
                // Main-frame https links open in an external app, and other schemes or subframe
                // requests are dropped.
                override fun shouldOverrideUrlLoading(
                    page: WebView,
                    request: WebResourceRequest
                ): Boolean {
                    if (request.isForMainFrame && request.url.scheme == "https") {
                        try { startActivity(Intent(Intent.ACTION_VIEW, request.url)) }
                        catch (_: Exception) {}
                    }
                    return true
                }
            }
            if (store.migrated()) {
                loadAccountPage(this, uid)
            } else {
                // localStorage is scoped to the base URL's origin, so this fixed origin exposes
                // the entries stored there. The script collects those under the account's quoted
                // key prefix and strips the prefix. After importLegacy succeeds, it removes them
                // and calls ready.
                loadDataWithBaseURL(
                    "https://app.fitness-app.example/",
                    """
                    <!doctype html><html lang="es"><meta charset="utf-8"><body style="background:#080a09;color:white">Preparando tus datos…<script>
                    try { const prefix=${JSONObject.quote("eft-account:$uid:")}, old={};
                        Object.keys(localStorage).filter(k=>k.startsWith(prefix)).forEach(k=>old[k.slice(prefix.length)]=localStorage.getItem(k));
                        if(ALNERIO_STORAGE.importLegacy(JSON.stringify(old))){
                            Object.keys(old).forEach(k=>localStorage.removeItem(prefix+k));ALNERIO_STORAGE.ready();
                        } else document.body.textContent='No se han podido preparar tus datos. Cierra sesión y vuelve a entrar.';
                    } catch(e) { document.body.textContent='No se han podido recuperar tus datos. Cierra sesión y vuelve a entrar.'; }
                    </script></body></html>
                    """.trimIndent(), "text/html", "UTF-8", null
                )
            }
        }
        // Starts the claim check. Its result reaches the page through publishPremiumPlans.
        refreshPrivilegedAccess()
        // Publica el estado Premium cuando la WebView ya procesa mensajes.
        view.post { publishPremiumPlans() }
        // Width MATCH_PARENT and height 0 with weight 1, so the WebView fills the remaining space.
        layout.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        setContentView(layout)
        // Runs after appUid is set, so queryPremium finds a signed-in uid and checks purchases for
        // it.
        connectBilling()  // comprueba la compra con la cuenta ya abierta
    }

    // Carga la página con muscles.js en línea, el almacenamiento de la cuenta en lugar
    // de localStorage y una CSP que no permite conexiones de red.
    private fun loadAccountPage(view: WebView, uid: String) {
        // muscles.js is inlined before "localStorage" is replaced, so references in both files are
        // rewritten to accountStorage. The shim that defines accountStorage is placed before the
        // first script tag. A replacement whose target text is absent from index.html does
        // nothing.
        val page = assets.open("index.html").bufferedReader().use { it.readText() }
        val muscles = assets.open("muscles.js").bufferedReader().use { it.readText() }
        val html = page
            .replace("<script src=\"muscles.js\"></script>","<script>$muscles</script>")
            .replace("localStorage","accountStorage")
            .replaceFirst("<script>","<script>const accountStorage={getItem:k=>ALNERIO_STORAGE.getItem(String(k)),setItem:(k,v)=>ALNERIO_STORAGE.setItem(String(k),String(v)),removeItem:k=>ALNERIO_STORAGE.removeItem(String(k))};</script><script>")
            .replaceFirst("<head>","<head><meta http-equiv=\"Content-Security-Policy\" content=\"default-src 'none'; script-src 'unsafe-inline'; style-src 'unsafe-inline'; img-src data: https:; media-src https:; frame-src 'none'; connect-src 'none'; object-src 'none'; base-uri 'none'; form-action 'none'\">")
        // Each account's hash gives it its own host, so web storage and cookies are kept per
        // account.
        view.loadDataWithBaseURL(
            "https://${AccountPolicy.accountHash(uid)}.fitness-app.example/", html, "text/html", "UTF-8", null
        )
    }

    override fun onResume() {
        super.onResume()
        // Una cuenta borrada o token revocado cierra la sesión incluso si esta activity
        // había quedado parada; evita hablar en nombre de una identidad ya inválida.
        if (::auth.isInitialized) {
            // Catches sign-outs or account switches that happened while the activity was stopped.
            synchronizeSession()
            refreshPrivilegedAccess()
            // Queries purchases again on every resume, so purchases made or cancelled outside the
            // app show up.
            if (::billing.isInitialized) connectBilling()
        }
    }

    /**
     * Bumping generation rejects late task callbacks and bridge calls. Cancelling the scope sends
     * a CancellationException to an open Google sign-in.
     */
    override fun onDestroy() {
        if (::auth.isInitialized) auth.removeAuthStateListener(authListener)
        generation++
        scope.cancel()
        web?.destroy()
        if (::billing.isInitialized) billing.endConnection()
        super.onDestroy()
    }

    // Conecta al JavaScript con la WebView; solo actúa sobre su propia cuenta.
    private inner class BillingBridge(
        private val owner: String,
        private val screen: Int
    ) {
        /**
         * Both checks are needed: same screen, and AccountPolicy agrees the bridge's owner may act
         * for the signed-in uid.
         */
        private fun allowed() = screen == generation &&
            AccountPolicy.mayAccess(owner, signedInUid())
        /**
         * Responses go to the page only while the bridge is still allowed. The response text is
         * inserted verbatim as the argument of receiveFriends.
         */
        private val friends = FriendChallenges(owner) { response ->
            runOnUiThread {
                if (allowed()) {
                    web?.evaluateJavascript("if(typeof receiveFriends==='function')receiveFriends($response)", null)
                }
            }
        }

        @JavascriptInterface
        fun openAccountMenu() {
            runOnUiThread { if (allowed()) showAccountMenu(owner, screen) }
        }

        @JavascriptInterface
        fun friendsAction(action: String, json: String) = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            try {
                friends.action(action, JSONObject(json.take(2_000)))
            } catch (_: Exception) {
                showMessage("No se pudo abrir el reto. Vuelve a intentarlo.")
            }
        }

        @JavascriptInterface
        fun shareFriendInvite(code: String) = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            // Only exactly 32 uppercase hexadecimal characters are accepted, so lowercase codes
            // are ignored silently.
            if (!Regex("[A-F0-9]{32}").matches(code)) return@runOnUiThread
            val text = "¡Vamos a entrenar tres días en siete con ES-FUERZA-TE! " +
                "Abre Retos entre amigos y pega este código: $code\n" +
                "Descarga la app: https://www.fitness-app.example (V17 o posterior). " +
                "Solo compartimos alias y días completados."
            try {
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "text/plain"
                        putExtra(Intent.EXTRA_TEXT, text)
                    },
                    "Invitar a mi reto"
                ))
            } catch (_: Exception) {
                showMessage("No hay aplicaciones para compartir.")
            }
        }

        @JavascriptInterface
        fun openTrail() = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            // Se vuelve a consultar el acceso Premium antes de permitir una sesión de GPS.
            refreshPrivilegedAccess {
                if (!allowed()) return@refreshPrivilegedAccess
                // Without premium, the page is told to show its premium screen.
                if (premiumActive) startActivity(Intent(this@MainActivity, TrailActivity::class.java))
                else web?.evaluateJavascript("show('premium')", null)
            }
        }

        @JavascriptInterface
        fun connectWatch() = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            // Below Android 9, only a message is shown and WatchActivity is not started.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                showMessage("La conexión con relojes requiere Android 9 o posterior y Health Connect. Puedes seguir usando el resto de la app.")
                return@runOnUiThread
            }
            startActivity(Intent(this@MainActivity, WatchActivity::class.java))
        }

        @JavascriptInterface
        fun purchasePremium(plan: String) = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            // The purchase flow is skipped when premium is already active from any source.
            if (premiumActive) showMessage("Premium ya está activo") else buyPremium(plan)
        }

        @JavascriptInterface
        fun restorePremium() = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            // Both paths end in queryPremium. When not connected, it runs after setup succeeds.
            if (billing.isReady) queryPremium() else connectBilling()
        }

        @JavascriptInterface
        fun managePremium() = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            startActivity(Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/account/subscriptions?sku=$PREMIUM_PRODUCT_ID&package=$packageName")))
        }

        @JavascriptInterface
        fun shareAchievement(text: String) = runOnUiThread {
            if (!allowed()) return@runOnUiThread
            val message = text.trim().take(1_000)
            if (message.isBlank()) return@runOnUiThread
            try {
                // The image is a 1080 px square. The title sits at x 70, and the rule runs from 70
                // to 1010, leaving 70 px margins on both sides.
                val size = 1_080
                val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                canvas.drawColor(Color.rgb(8, 10, 9))
                val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.rgb(198, 255, 37)
                    textSize = 65f
                    typeface = Typeface.DEFAULT_BOLD
                }
                canvas.drawText("ES-FUERZA-TE", 70f, 140f, paint)
                paint.strokeWidth = 8f
                canvas.drawLine(70f, 185f, 1_010f, 185f, paint)
                val textPaint = TextPaint(Paint.ANTI_ALIAS_FLAG).apply {
                    color = Color.WHITE
                    textSize = 48f
                }
                // Text wraps at 940 px, which is 1010 minus 70, and is drawn from y 260. Text
                // taller than the bitmap is cut off at the bottom edge.
                val layout = StaticLayout.Builder
                    .obtain(message, 0, message.length, textPaint, 940)
                    .setLineSpacing(15f, 1f)
                    .build()
                canvas.save()
                canvas.translate(70f, 260f)
                layout.draw(canvas)
                canvas.restore()
                val directory = File(cacheDir, "logros").apply { mkdirs() }
                // A random name means each share writes a new file in the cache folder.
                val file = File(directory, "logro-${UUID.randomUUID()}.png")
                file.outputStream().use {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
                }
                bitmap.recycle()
                val uri = FileProvider.getUriForFile(
                    this@MainActivity, "$packageName.logros", file
                )
                startActivity(Intent.createChooser(
                    Intent(Intent.ACTION_SEND).apply {
                        type = "image/png"
                        putExtra(Intent.EXTRA_TEXT, message)
                        putExtra(Intent.EXTRA_STREAM, uri)
                        // ClipData together with the read-grant flag lets the receiving app open
                        // the content URI.
                        clipData = ClipData.newRawUri(
                            "Mi logro", uri
                        )
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    },
                    "Compartir mi logro"
                ))
            } catch (_: Exception) {
                showMessage("No hay aplicaciones disponibles para compartir.")
            }
        }

        @JavascriptInterface
        fun sendFeedback(category: String, rating: String, comment: String) =
            runOnUiThread {
                if (!allowed()) return@runOnUiThread
                // Comments shorter than 5 characters after trimming are dropped without a message.
                // The rating keeps only its first character and the category its first 80.
                val message = comment.trim().take(1_500)
                if (message.length < 5) return@runOnUiThread
                val body = "Valoración: ${rating.take(1)}/5\n" +
                    "Tema: ${category.take(80)}\n\nComentario:\n$message"
                // La dirección va en el propio texto del mailto: para que no se pierda
                // al añadir los parámetros.
                val uri = Uri.parse(
                    "mailto:support@fitness-app.example" +
                        "?subject=" + Uri.encode("Sugerencia de usuario · ES-FUERZA-TE") +
                        "&body=" + Uri.encode(body)
                )
                try {
                    // ACTION_SENDTO with a mailto URI offers only email apps.
                    startActivity(Intent(Intent.ACTION_SENDTO, uri))
                } catch (_: Exception) {
                    showMessage("No hay una aplicación de correo disponible.")
                }
            }
    }

    companion object {
        // Cuenta usada por la revisión de Google Play; obtiene Premium si su correo
        // está verificado.
        const val PLAY_REVIEW_EMAIL = "reviewer@fitness-app.example"
        /**
         * The same id is used to query the product, filter purchases and build the
         * subscription-management link.
         */
        const val PREMIUM_PRODUCT_ID = "alnerio_premium"
    }
}
