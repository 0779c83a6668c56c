package com.zenvino.race;

public final class R
{
    private R() {}

    public static final class color
    {
        public static int ic_launcher_background = 0x7f050035;
        public static int status_bg = 0x7f050052;
        public static int status_text = 0x7f050053;

        private color() {}
    }

    public static final class drawable
    {
        public static int ic_launcher = 0x7f07005d;

        private drawable() {}
    }

    public static final class id
    {
        public static int status_text = 0x7f08008f;
        public static int web_view = 0x7f0800b3;

        private id() {}
    }

    public static final class layout
    {
        public static int activity_main = 0x7f0b001c;

        private layout() {}
    }

    public static final class string
    {
        public static int app_name = 0x7f0c001c;

        private string() {}
    }

    public static final class style
    {
        public static int Theme_Hksi = 0x7f0d010a;

        private style() {}
    }

    public static final class xml
    {
        public static int device_filter = 0x7f0f0000;
        public static int network_security_config = 0x7f0f0001;

        private xml() {}
    }
}
