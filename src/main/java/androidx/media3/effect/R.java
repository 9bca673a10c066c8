package androidx.media3.effect;

public final class R {
    private R() {
    }

    public static final class raw {
        public static int fragment_shader_alpha_scale_es2 = 2131230720;
        public static int fragment_shader_copy_es2 = 2131230721;
        public static int fragment_shader_hdr_to_ultra_hdr_es3 = 2131230722;
        public static int fragment_shader_hsl_es2 = 2131230723;
        public static int fragment_shader_lut_es2 = 2131230724;
        public static int fragment_shader_oetf_es3 = 2131230725;
        public static int fragment_shader_separable_convolution_es2 = 2131230726;
        public static int fragment_shader_transformation_es2 = 2131230727;
        public static int fragment_shader_transformation_external_yuv_es3 = 2131230728;
        public static int fragment_shader_transformation_hdr_internal_es3 = 2131230729;
        public static int fragment_shader_transformation_sdr_external_es2 = 2131230730;
        public static int fragment_shader_transformation_sdr_internal_es2 = 2131230731;
        public static int fragment_shader_transformation_sdr_oetf_es2 = 2131230732;
        public static int fragment_shader_transformation_ultra_hdr_es3 = 2131230733;
        public static int insert_overlay_fragment_shader_methods = 2131230734;
        public static int insert_ultra_hdr = 2131230735;
        public static int vertex_shader_thumbnail_strip_es2 = 2131230736;
        public static int vertex_shader_transformation_es2 = 2131230737;
        public static int vertex_shader_transformation_es3 = 2131230738;

        private raw() {
        }
    }
}
