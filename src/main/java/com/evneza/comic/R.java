package com.evneza.comic;

/**
 * המחלקה נוצרת אוטומטית בעת ה-build וממפה מזהי משאבים למספרים שהמערכת מבינה —
 * לכן אסור לערוך אותה ידנית (השינויים יאבדו).
 */
public final class R {
    private R() {}

    public static final class mipmap {
        private mipmap() {}
        /** מזהה אייקון האפליקציה. */
        public static int ic_launcher = 0x7f0c0000;
    }

    public static final class color {
        private color() {}
        /** צבע הרקע של אייקון האפליקציה. */
        public static int ic_launcher_background = 0x7f050037;

        /** צבע ה-accent הראשי. */
        public static int accent = 0x7f050019;
        /** צבע רקע האפליקציה. */
        public static int bg = 0x7f050022;
    }

    public static final class drawable {
        private drawable() {}
        /** ה-foreground של אייקון האפליקציה. */
        public static int ic_launcher_foreground = 0x7f07005f;
    }

    public static final class style {
        private style() {}
        /** ה-theme הראשי של האפליקציה. */
        public static int Theme_Comic = 0x7f0e010a;
    }
}
