/*
 * Runs as a suspend block that queries Parse in the calling coroutine and sends the result to the
 * presenter and the view. Every view update in the shown code goes through runOnMain.
 */
package com.galnodor.ui.account.singup

import com.mobapps.client.carvip.R
import com.galnodor.utils.runOnMain
import com.parse.ParseException
import com.parse.ParseObject
import com.parse.ParseQuery
import kotlinx.coroutines.CoroutineScope

/**
 * Loads the active cities of the given state and shows their names, or an error when there are none or the query fails.
 */
internal class RequestCitiesByStateCoroutine(
        private val state: ParseObject?,
        private val presenter: SignUpPresenter) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        try {
            val cityQuery = ParseQuery.getQuery<ParseObject>("Cidade").apply {
                // At most 900 rows are returned, so any further cities of the state are dropped.
                setLimit(900)
            }

            val subCityQuery = cityQuery.selectKeys(listOf("objectId", "estado", "nome"))
                    .whereEqualTo("status", true)
                    .orderByAscending("nome")

            // The estado pointer is matched against a pointer built from the state's object id
            // alone, so the state does not have to be fetched.
            subCityQuery.whereEqualTo("estado", ParseObject.createWithoutData("Estado", state?.objectId))

            // find blocks until the query returns and throws a ParseException on failure, which
            // the catch turns into the connection error.
            val cities = cityQuery.find()

            if (cities.isNotEmpty()) {
                val cityNames = cities.map { it.getString("nome") }
                // The full objects go to the presenter and only the names go to the view, in the
                // same order.
                presenter.saveCities(cities)
                runOnMain { presenter.view.showCities(cityNames) }
            } else
                runOnMain { presenter.view.showError("ERROR_CITY", R.string.fragment_sign_up_no_cities_available_message) }

        } catch (e: ParseException) {
            e.printStackTrace()
            runOnMain { presenter.view.showError("ERROR_CITY", R.string.fragment_sign_connection_error_message) }
        }
    }
}
