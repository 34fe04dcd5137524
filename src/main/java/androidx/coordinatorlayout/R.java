package androidx.coordinatorlayout;

public final class R {

    private R() {}

    public static final class attr {
        private attr() {}

        public static int coordinatorLayoutStyle = 0x7f030130;
        public static int keylines = 0x7f030240;
        public static int statusBarBackground = 0x7f0303b1;
        public static int layout_anchor = 0x7f03024c;
        public static int layout_anchorGravity = 0x7f03024d;
        public static int layout_behavior = 0x7f03024e;
        public static int layout_dodgeInsetEdges = 0x7f03027b;
        public static int layout_insetEdge = 0x7f030284;
        public static int layout_keyline = 0x7f030285;
    }

    public static final class id {
        private id() {}

        public static int bottom = 0x7f080056;
        public static int top = 0x7f0801a7;
        public static int start = 0x7f080179;
        public static int end = 0x7f080098;
        public static int none = 0x7f080118;
        public static int left = 0x7f0800cc;
        public static int right = 0x7f080145;
    }

    public static final class styleable {
        private styleable() {}

        public static int[] CoordinatorLayout = {0x7f030240, 0x7f0303b1};
        public static int CoordinatorLayout_keylines = 0;
        public static int CoordinatorLayout_statusBarBackground = 1;

        public static int[] CoordinatorLayout_Layout = {
                0x010100b3, 0x7f03024c, 0x7f03024d, 0x7f03024e, 0x7f03027b, 0x7f030284, 0x7f030285
        };
        public static int CoordinatorLayout_Layout_android_layout_gravity = 0;
        public static int CoordinatorLayout_Layout_layout_anchor = 1;
        public static int CoordinatorLayout_Layout_layout_anchorGravity = 2;
        public static int CoordinatorLayout_Layout_layout_behavior = 3;
        public static int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
        public static int CoordinatorLayout_Layout_layout_insetEdge = 5;
        public static int CoordinatorLayout_Layout_layout_keyline = 6;
    }

    public static final class style {
        private style() {}

        public static int Widget_Support_CoordinatorLayout = 0x7f110467;
    }
}
