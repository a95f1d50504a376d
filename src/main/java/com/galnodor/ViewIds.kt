package com.galnodor

import com.mobapps.client.carvip.R

/** The view ids some screens look up as ViewIds.Id.x: the app's R.id values. */
object ViewIds {

    object Id {
        // SmsActivity
        val sendToTxt = R.id.sendToTxt
        val counter = R.id.counter
        val relative = R.id.relative
        val input1 = R.id.input1
        val input2 = R.id.input2
        val input3 = R.id.input3
        val input4 = R.id.input4
        val layoutInput1 = R.id.layoutInput1
        val layoutInput2 = R.id.layoutInput2
        val layoutInput3 = R.id.layoutInput3
        val layoutInput4 = R.id.layoutInput4
        val btnSend = R.id.btnSend

        // ShareActivity
        val idClient = R.id.idClient
        val btShare = R.id.btShare
        val copyButton = R.id.copyButton
    }
}
