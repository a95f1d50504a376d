// Cloud Code for the Parse Server that stands in for the app's backend: one function per call the
// app makes (ParseCloud.callFunction*), written from its callers, working on the stored rows.
