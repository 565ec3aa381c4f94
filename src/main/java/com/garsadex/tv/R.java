package com.garsadex.tv;

/** Resource ids. */
public final class R {
    private R() {}
    public static final class drawable {
        private drawable() {}
        public static int banner = 2131034113;
        public static int logo   = 2131034201;
    }
    public static final class color {
        private color() {}
        public static int cv_bg = 2130903045;
    }
    public static final class style {
        private style() {}
        public static int Theme_GarsaDex            = 2131558447;
        public static int Theme_GarsaDex_Player     = 2131558448;
    }
    public static final class string {
        private string() {}
        public static int app_name = 2131492865;
    }
    public static final class mipmap {
        private mipmap() {}
        public static int ic_launcher = 2131361792;
    }
}
