/*
 * Shows the client id stored in the app's data manager and lets the user share it through the
 * system chooser or copy it to the clipboard. onCreate inflates the layout before initViews looks
 * up views and wires the two buttons. Both actions read the id back from the idClient TextView
 * rather than from the data manager, so whatever text is on screen is what gets sent or copied.
 */
package com.galnodor.ui.share

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import com.mobapps.client.carvip.BuildConfig
import com.mobapps.client.carvip.R
import com.galnodor.MobAppsApplication

class ShareActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_share)
        initViews()
    }

    private fun initViews() {
        val idClient: TextView = findViewById(R.id.idClient)
        val preferences = (application as MobAppsApplication).dataManager
        // The share and copy handlers read this TextView later, so the value set here is the one
        // they use.
        idClient.text = preferences.clientId
        supportActionBar?.setDisplayShowHomeEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<CardView>(R.id.btShare).setOnClickListener { shareClientId() }
        findViewById<TextView>(R.id.copyButton).setOnClickListener { copyClientId() }
    }

    override fun onSupportNavigateUp(): Boolean {
        // The toolbar up arrow behaves like back; returning true marks the navigation as handled.
        onBackPressed()
        return true
    }

    private fun shareClientId() {
        val sendIntent = Intent()
        sendIntent.action = Intent.ACTION_SEND
        // The message template is filled with two arguments in order: the displayed client id,
        // then the build's application id.
        sendIntent.putExtra(
            Intent.EXTRA_TEXT, getString(
                R.string.activity_share_message_to_send,
                findViewById<TextView>(R.id.idClient).text,
                BuildConfig.APPLICATION_ID
            )
        )
        sendIntent.type = "text/plain"
        // Passing a null title leaves the chooser with its default title.
        startActivity(Intent.createChooser(sendIntent, null))
    }

    private fun copyClientId() {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        val clip = ClipData.newPlainText(
            "idClient",
            findViewById<TextView>(R.id.idClient).text
        )
        clipboard.setPrimaryClip(clip)
        Toast.makeText(
            this, getString(R.string.activity_share_copied_successfully_message),
            Toast.LENGTH_SHORT
        ).show()
    }

    companion object {
        @JvmStatic
        fun getIntent(context: Context): Intent {
            // Builds an explicit intent that callers can start to open this screen.
            return Intent(context, ShareActivity::class.java)
        }
    }
}
