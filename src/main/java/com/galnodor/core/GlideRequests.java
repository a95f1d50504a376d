/*
 * Narrows Glide's RequestManager so that each request builder it hands out is a GlideRequest and
 * each default option set it stores is a GlideOptions. The as() override is where builders are
 * created. The other overrides call the base method and cast its result, so call chains keep the
 * GlideRequest type. Default options passed in as plain RequestOptions are copied into a
 * GlideOptions before the base class stores them.
 */
package com.galnodor.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RawRes;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

public class GlideRequests extends RequestManager {

  /**
   * Passes every argument straight to the base class and adds no state, so everything below relies
   * on the inherited glide and context fields.
   */
  public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
    super(glide, lifecycle, treeNode, context);
  }

  @NonNull
  @Override
  @CheckResult
  public <ResourceType> GlideRequest<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
    // Each call returns a new builder bound to this manager, so two calls never share options or
    // listeners.
    return new GlideRequest<>(glide, this, resourceClass, context);
  }

  @Override
  protected void setRequestOptions(@NonNull RequestOptions toApply) {
    // The instanceof check avoids copying options that already are GlideOptions. Any other
    // RequestOptions is applied onto a fresh GlideOptions, so a plain centerCrop option set is
    // stored as a GlideOptions carrying centerCrop.
    if (toApply instanceof GlideOptions)
      super.setRequestOptions(toApply);
    else
      super.setRequestOptions(new GlideOptions().apply(toApply));
  }

  @NonNull
  @Override
  public synchronized GlideRequests applyDefaultRequestOptions(@NonNull RequestOptions toAdd) {
    // The base method returns this manager, so the cast cannot fail; it only restores the subclass
    // type for chaining.
    return (GlideRequests) super.applyDefaultRequestOptions(toAdd);
  }

  @NonNull
  @Override
  public synchronized GlideRequests setDefaultRequestOptions(@NonNull RequestOptions toAdd) {
    return (GlideRequests) super.setDefaultRequestOptions(toAdd);
  }

  @NonNull
  @Override
  public GlideRequests addDefaultRequestListener(RequestListener<Object> listener) {
    return (GlideRequests) super.addDefaultRequestListener(listener);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Bitmap> asBitmap() {
    // The base method builds its builder through as(), which is overridden above, so the object
    // really is a GlideRequest and the cast holds.
    return (GlideRequest<Bitmap>) super.asBitmap();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<GifDrawable> asGif() {
    return (GlideRequest<GifDrawable>) super.asGif();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> asDrawable() {
    return (GlideRequest<Drawable>) super.asDrawable();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Bitmap bitmap) {
    // Every load overload starts from asDrawable(), so the result is a Drawable builder whatever
    // the model type; a null model is passed on unchanged.
    return (GlideRequest<Drawable>) super.load(bitmap);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Drawable drawable) {
    return (GlideRequest<Drawable>) super.load(drawable);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable String string) {
    return (GlideRequest<Drawable>) super.load(string);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Uri uri) {
    return (GlideRequest<Drawable>) super.load(uri);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable File file) {
    return (GlideRequest<Drawable>) super.load(file);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@DrawableRes @Nullable @RawRes Integer resourceId) {
    return (GlideRequest<Drawable>) super.load(resourceId);
  }

  @Override
  @Deprecated
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable URL url) {
    return (GlideRequest<Drawable>) super.load(url);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable byte[] model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<Drawable> load(@Nullable Object model) {
    return (GlideRequest<Drawable>) super.load(model);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> downloadOnly() {
    // downloadOnly, download and asFile all yield File builders; download also sets the model in
    // the same step.
    return (GlideRequest<File>) super.downloadOnly();
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> download(@Nullable Object model) {
    return (GlideRequest<File>) super.download(model);
  }

  @NonNull
  @Override
  @CheckResult
  public GlideRequest<File> asFile() {
    return (GlideRequest<File>) super.asFile();
  }
}
