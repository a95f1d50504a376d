/*
 * Tests that a sign-up needing a photo is held until the photo arrives and then completes, even
 * after a second presenter takes over. A fake screen implements the presenter's view, config and
 * progress interfaces and records each callback as a string, which the test polls for. The first
 * presenter picks a state and a city and sends the form. The second restores that choice and
 * uploads the photo, after which the client row exists with the photo and the chosen place.
 */
package com.galnodor.ui.account.singup

import com.galnodor.Await
import com.galnodor.MobAppsApplication
import com.galnodor.models.Client
import com.galnodor.ui.account.Accounts
import com.galnodor.util.ParseKeys
import com.parse.ParseObject
import com.parse.ParseQuery
import com.parse.ParseUser
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.CopyOnWriteArrayList

/** A sign-up where the config asks for a photo: it waits for the photo, even across a new screen. */
@RunWith(RobolectricTestRunner::class)
class SignUpPresenterTest {

    private val app = RuntimeEnvironment.getApplication() as MobAppsApplication
    private val scope = CoroutineScope(Dispatchers.IO)
    /**
     * Thread-safe because the presenter calls the screen from the IO scope while the test thread
     * polls the list.
     */
    private val shown = CopyOnWriteArrayList<String>()

    private val screen = object : SignUpPresenter.View, SignUpPresenter.Config, SignUpPresenter.Progress {
        override fun showFieldError(field: String, messageRes: Int) { shown += field }
        override fun showError(messageRes: Int) { shown += "error" }
        // The held sign-up is detected through this call.
        override fun hideProgress() { shown += "waits for the photo" }
        override fun showError(field: String, messageRes: Int) { shown += field }
        override fun showStates(states: List<ParseObject>) { shown += "states" }
        override fun showCities(cities: List<String?>) { shown += "cities " + cities }
        override fun showClient(stateId: String?) { shown += "client form" }
        override fun restoreState(stateId: String?, state: String, city: String) { shown += "restored $stateId $state $city" }
        override fun onLoginSuccess() { shown += "signed in" }
        override fun requiresCpf() = false
        override fun requiresReferrer() = false
        // True makes the presenter hold the register until a photo is set.
        override fun requiresPhoto() = true
        override fun setLoading(loading: Boolean) = Unit
    }

    @Test
    fun aRequiredPhotoHoldsTheSignUpWhichComesBackOnANewScreenAndGoesUpWithThePhoto() {
        // Starts signed out, so the final sign-in proves the new account works.
        ParseUser.logOut()
        val phone = Accounts.newPhone()
        val first = SignUpPresenter()
        first.start(scope, screen, screen, screen, app.dataManager)
        Await.until { "states" in shown }
        first.selectState(ParseObject.createWithoutData("Estado", "estadoSP"))
        Await.until { "cities [Campinas, Santos, São Paulo]" in shown }
        // Picks the first city of the list shown above.
        first.selectCity(0)
        // sendRegister and setPhotoProfile are CoroutineScope extensions declared inside the
        // presenter, so they need the presenter as receiver through with.
        with(first) {
            scope.sendRegister(object : SignUpPresenter.RegisterForm {
                override fun name() = "Rita Alves"
                override fun email() = "rita$phone@example.com"
                override fun password() = "secret1"
                override fun phone() = phone
                override fun cpf() = ""
                override fun referrer() = ""
            })
        }
        Await.until { "waits for the photo" in shown }
        // No client row exists yet for the phone: nothing is saved while the photo is missing.
        assertEquals(0, ParseQuery.getQuery(Client::class.java).whereEqualTo(ParseKeys.PHONE, phone).count())

        val second = SignUpPresenter()
        second.start(scope, screen, screen, screen, app.dataManager)
        // The second presenter, started fresh, reports the state and city chosen on the first one.
        Await.until { "restored cidadeCampinas São Paulo Campinas" in shown }
        with(second) { scope.setPhotoProfile(byteArrayOf(1, 2, 3)) }
        Await.until { "signed in" in shown }

        val client = ParseQuery.getQuery(Client::class.java).whereEqualTo(ParseKeys.PHONE, phone).first
        assertNotNull(client.getParseFile(ParseKeys.PHOTO))
        assertEquals("cidadeCampinas", client.getParseObject(ParseKeys.CLIENT_PLANT)!!.objectId)
        ParseUser.logOut()
        // The phone serves as the username, with the password given in the form.
        assertEquals(phone, ParseUser.logIn(phone, "secret1").username)
    }
}
