package com.galnodor.ui.ride.rating

import com.galnodor.ui.BaseActivity

/** Rates the driver of a finished ride. */
class RatingActivity : BaseActivity()
