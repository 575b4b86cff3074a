package android.support.transition;

public final class R
{
    public static final class id
    {
        public static final int action_container = 2131296272;
        public static final int action_divider = 2131296274;
        public static final int action_image = 2131296276;
        public static final int action_text = 2131296292;
        public static final int actions = 2131296293;
        public static final int async = 2131296314;
        public static final int blocking = 2131296330;
        public static final int chronometer = 2131296401;
        public static final int forever = 2131296516;
        public static final int ghost_view = 2131296523;
        public static final int icon = 2131296537;
        public static final int icon_group = 2131296538;
        public static final int info = 2131296576;
        public static final int italic = 2131296594;
        public static final int line1 = 2131296652;
        public static final int line3 = 2131296653;
        public static final int normal = 2131296766;
        public static final int notification_background = 2131296767;
        public static final int notification_main_column = 2131296768;
        public static final int notification_main_column_container = 2131296769;
        public static final int parent_matrix = 2131296782;
        public static final int right_icon = 2131296820;
        public static final int right_side = 2131296821;
        public static final int save_image_matrix = 2131296823;
        public static final int save_non_transition_alpha = 2131296824;
        public static final int save_scale_type = 2131296825;
        public static final int tag_transition_group = 2131296897;
        public static final int text = 2131296900;
        public static final int text2 = 2131296901;
        public static final int time = 2131296980;
        public static final int title = 2131296984;
        public static final int transition_current_scene = 2131296993;
        public static final int transition_layout_save = 2131296994;
        public static final int transition_position = 2131296995;
        public static final int transition_scene_layoutid_cache = 2131296996;
        public static final int transition_transform = 2131296997;
    }
}
