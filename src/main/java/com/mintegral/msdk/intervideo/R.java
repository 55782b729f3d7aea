package com.mintegral.msdk.intervideo;

public final class R {
    private R() {}

    public static final class drawable {
        private drawable() {}

        public static final int mintegral_cm_backward = 2130837646;
        public static final int mintegral_cm_backward_disabled = 2130837647;
        public static final int mintegral_cm_backward_nor = 2130837648;
        public static final int mintegral_cm_backward_selected = 2130837649;
        public static final int mintegral_cm_end_animation = 2130837650;
        public static final int mintegral_cm_exits = 2130837651;
        public static final int mintegral_cm_exits_nor = 2130837652;
        public static final int mintegral_cm_exits_selected = 2130837653;
        public static final int mintegral_cm_forward = 2130837654;
        public static final int mintegral_cm_forward_disabled = 2130837655;
        public static final int mintegral_cm_forward_nor = 2130837656;
        public static final int mintegral_cm_forward_selected = 2130837657;
        public static final int mintegral_cm_head = 2130837658;
        public static final int mintegral_cm_highlight = 2130837659;
        public static final int mintegral_cm_progress = 2130837660;
        public static final int mintegral_cm_refresh = 2130837661;
        public static final int mintegral_cm_refresh_nor = 2130837662;
        public static final int mintegral_cm_refresh_selected = 2130837663;
        public static final int mintegral_cm_tail = 2130837664;
    }

    public static final class xml {
        private xml() {}

        public static final int mtg_provider_paths = 2131034118;
        public static final int network_security_config = 2131034112;
    }

    public static final class style {
        private style() {}

        public static final int AppBaseTheme = 2131165193;
        public static final int MintegralAppTheme = 2131165350;
    }
}
