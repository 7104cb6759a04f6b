package com.alnerio.app

import android.content.DialogInterface
import android.content.Intent
import com.google.firebase.Timestamp
import com.google.firebase.firestore.FirebaseFirestore
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class FriendChallengesTest {
    private val activity = startMain().get()
    private val billing get() = activity.bridge("ALNERIO_BILLING")

    private fun friends(action: String, code: String = "", alias: String = "Ana"): JSONObject {
        billing.call("friendsAction", action, """{"code":"$code","alias":"$alias"}"""); idle()
        return JSONObject(activity.lastScript()!!.substringAfter("receiveFriends(").dropLast(1))
    }

    private fun JSONObject.error() = getString("error").take(20)

    private fun members(action: String, code: String, alias: String = "Ana") =
        friends(action, code, alias).getJSONObject("room").getJSONArray("members").let { m ->
        (0 until m.length()).map { m.getJSONObject(it).run { "${get("alias")} ${get("score")} ${get("me")} ${get("today")}" } }
            .sorted().joinToString()
    }

    @Test
    fun roomAcrossAccounts() {
        signUp("a@x.es")
        val room = friends("create").getJSONObject("room")
        val code = room.getString("code")
        assertEquals(32, code.length)
        assertEquals("Tres días, un equipo", room["title"])
        assertEquals("Ana 0 true false", members("open", code))

        val bea = signUp("b@x.es")
        assertEquals("Ana 0 false false, Bea 0 true false", members("join", " ${code.lowercase()} ", "Bea"))
        friends("checkin", code)
        assertEquals("Ana 0 false false, Bea 1 true true", members("checkin", code))
        val db = FirebaseFirestore.getInstance()
        val me = db.collection("friendChallenges").document(code).collection("members").document(bea)
        repeat(3) {
            db.runTransaction { it.update(me, mapOf("lastCheckin" to Timestamp(86_400, 0))) }
            friends("checkin", code)
        }
        assertEquals("Ana 0 false false, Bea 3 true false", members("open", code))

        billing.call("openAccountMenu"); idle()
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2); idle()
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick(); idle()
        signUp("c@x.es")
        assertEquals("Ana 0 false false, Cris 0 true false", members("join", code, "Cris"))
        assertTrue(friends("list").toString().contains(code))
        assertEquals(0, friends("leave", code).getJSONArray("rooms").length())
    }

    @Test
    fun badInputAndSharing() {
        signUp("a@x.es")
        assertEquals("El código debe tener", friends("join", "ABC").error())
        assertEquals("Escribe un alias de ", friends("create", alias = "A").error())
        assertEquals("No se pudo completar", friends("join", "0".repeat(32)).error())

        billing.call("shareFriendInvite", "a".repeat(32))
        assertEquals(null, shadowOf(activity).nextStartedActivity)
        billing.call("shareFriendInvite", "A".repeat(32))
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).nextStartedActivity.action)
    }
}
