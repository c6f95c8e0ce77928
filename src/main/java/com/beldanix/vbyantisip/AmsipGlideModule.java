/*
 * An empty Glide app module that enables Glide's generated API with default settings.
 */
package com.beldanix.vbyantisip;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

@GlideModule
public final class AmsipGlideModule extends AppGlideModule {
}
