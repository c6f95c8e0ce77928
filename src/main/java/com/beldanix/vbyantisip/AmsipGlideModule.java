package com.beldanix.vbyantisip;

import d.b.a.o.c_2;
import d.b.a.t.a;

/**
 * Empty subclass that carries only the class annotation and inherits everything else.
 */
@c_2
public final class AmsipGlideModule extends a {
}
