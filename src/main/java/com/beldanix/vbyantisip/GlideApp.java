package com.beldanix.vbyantisip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.view.View;

import androidx.fragment.app.Fragment;

import c.b.h0;
import c.b.i0;
import c.b.x0;
import c.p.b.e_2;

import d.b.a.c_2;
import d.b.a.d_2;

import java.io.File;

/**
 * Static entry points that delegate to the Glide library.
 */
public final class GlideApp {

    /**
     * This class has only static members, and the private constructor prevents instances.
     */
    private GlideApp() {
    }

    @SuppressLint("VisibleForTests")
    @x0
    public static void init(@h0 Context context, @h0 d_2 builder) {
        c_2.p(context, builder);
    }

    /**
     * @deprecated kept for compatibility with callers that configure an instance themselves.
     */
    @Deprecated
    @SuppressLint("VisibleForTests")
    @x0
    public static void init(c_2 glide) {
        c_2.q(glide);
    }

    @SuppressLint("VisibleForTests")
    @x0
    public static void tearDown() {
        c_2.x();
    }

    @i0
    public static File getPhotoCacheDir(@h0 Context context) {
        return c_2.k(context);
    }

    @i0
    public static File getPhotoCacheDir(@h0 Context context, @h0 String cacheName) {
        return c_2.l(context, cacheName);
    }

    @h0
    public static c_2 get(@h0 Context context) {
        return c_2.d(context);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param context Any context.
     */
    @h0
    public static GlideRequests with(@h0 Context context) {
        // Each with overload casts the returned manager to GlideRequests. Any other type fails
        // here with ClassCastException.
        return (GlideRequests) c_2.D(context);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param activity The activity to use.
     */
    @h0
    public static GlideRequests with(@h0 Activity activity) {
        return (GlideRequests) c_2.B(activity);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param fragmentActivity The fragment activity to use.
     */
    @h0
    public static GlideRequests with(@h0 e_2 fragmentActivity) {
        return (GlideRequests) c_2.G(fragmentActivity);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param fragment The fragment to use.
     */
    @h0
    public static GlideRequests with(@h0 Fragment fragment) {
        return (GlideRequests) c_2.F(fragment);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param fragment The fragment to use.
     * @see #with(Fragment)
     */
    @Deprecated
    @h0
    public static GlideRequests with(@h0 android.app.Fragment fragment) {
        return (GlideRequests) c_2.C(fragment);
    }

    /**
     * Returns a request manager to use to start a load.
     *
     * @param view The view to search for a containing Fragment or Activity from.
     */
    @h0
    public static GlideRequests with(@h0 View view) {
        return (GlideRequests) c_2.E(view);
    }
}
