package com.raldedor.echoLinkFinder;

public final class R {
    public static final class array {
        public static final int search_maxnum_entries=0x7f050002;
        public static final int search_maxnum_values=0x7f050003;
        public static final int search_range_entries=0x7f050000;
        public static final int search_range_values=0x7f050001;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int icon=0x7f020000;
        public static final int marker=0x7f020001;
        public static final int marker_green=0x7f020002;
    }
    public static final class id {
        public static final int address=0x7f070000;
        public static final int mapView=0x7f070002;
        public static final int nodelist=0x7f070003;
        public static final int ok=0x7f070001;
    }
    public static final class layout {
        public static final int location=0x7f030000;
        public static final int main=0x7f030001;
        public static final int nodelist=0x7f030002;
    }
    public static final class string {
        public static final int app_name=0x7f060000;
    }
    public static final class xml {
        public static final int userpreferences=0x7f040000;
    }
}
