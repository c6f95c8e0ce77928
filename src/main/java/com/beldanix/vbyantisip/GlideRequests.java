package com.beldanix.vbyantisip;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;

/**
 * The request manager type GlideApp.with returns. Glide's annotation processor would generate
 * it from AmsipGlideModule; no processor runs in this build, so it is written here and Glide
 * creates it through GeneratedAppGlideModuleImpl's factory. It adds nothing to RequestManager.
 */
public class GlideRequests extends RequestManager {

    public GlideRequests(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                         @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }
}
