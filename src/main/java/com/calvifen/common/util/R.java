package com.calvifen.common.util;

/** Ressources stored in the library */
public final class R {

    public static final class anim {
        public static final int push_left_out = 0x7f050015;
        public static final int push_right_out = 0x7f050016;

    }
}
