package com.galnodor.core;

import com.bumptech.glide.request.RequestOptions;

/**
 * The options type that GlideRequests.setRequestOptions() copies other RequestOptions into before
 * handing them to the superclass.
 */
public final class GlideOptions extends RequestOptions {
}
